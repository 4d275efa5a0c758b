/*
 * Pass-through parser: decode returns the content string unchanged whatever the Type. encode uses
 * toString, so a null object throws NullPointerException.
 */
package com.draverex.niaoda.common.http.parser;

import java.lang.reflect.Type;

public class TextParser implements ContentParser {

    @Override
    public Object decode(String content, Type type) {
        return readText(content, type);
    }

    public String readText(String content, Type type) {
        return content;
    }

    @Override
    public String encode(Object obj) {
        return obj.toString();
    }
}
