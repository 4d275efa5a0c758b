/*
 * Adapts FormEncoder to the ContentParser contract so objects can be sent as URL-encoded form
 * bodies.
 */
package com.draverex.niaoda.common.http.parser;

import com.draverex.niaoda.common.http.parser.form.FormEncoder;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class FormParser implements ContentParser {

    private FormEncoder encoder = new FormEncoder();

    @Override
    public Object decode(String content, Type type) {
        return encoder.decode(content, null);
    }

    @Override
    public String encode(Object obj) {
        String result;
        // FormEncoder declares UnsupportedEncodingException for its UTF-8 URL encoding. Here it is
        // logged and turned into an empty string, so callers never handle a checked exception. A
        // null obj still yields null.
        try {
            result = encoder.encode(obj);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = StringUtils.EMPTY;
        }
        return result;
    }
}
