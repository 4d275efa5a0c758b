/*
 * Builds a new ContentParser on every call, chosen by the RequestBodyType, so no parser state is
 * shared between callers.
 */
package com.draverex.niaoda.common.http.parser;

import com.draverex.niaoda.common.http.RequestBodyType;

public class ParserFactory {

    public static ContentParser create(RequestBodyType bodyType) {

        ContentParser parser = null;
        switch (bodyType) {
            case Json:
                parser = new GsonParser();
                break;
            case Text:
                parser = new TextParser();
                break;
            case Form:
                parser = new FormParser();
                break;
			case XML:
				parser = new XmlParser();
				break;
            // Any other constant leaves parser null, so callers must handle a null result. A null
            // bodyType throws NullPointerException at the switch.
            default:
                break;
        }
        return parser;
    }
}
