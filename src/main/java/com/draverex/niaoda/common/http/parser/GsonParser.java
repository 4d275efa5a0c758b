/*
 * JSON parser backed by Gson. The Gson instance is built from the stored GsonBuilder on first use
 * by either method and then reused. Empty content decodes to null and a null object encodes to
 * null, so neither case reaches Gson.
 */
package com.draverex.niaoda.common.http.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draverex.niaoda.common.util.StringUtils;

import java.lang.reflect.Type;

public class GsonParser implements ContentParser {

    private Gson         gson;
    private GsonBuilder  gsonBuilder;

    public GsonParser() {
        gsonBuilder = new GsonBuilder();
    }

    @Override
    public Object decode(String content, Type type) {
        Object result;
        if (StringUtils.isEmpty(content)) {
            result = null;
        } else {
            // Whichever of decode or encode runs first creates the instance, and the other then
            // reuses it.
            if (gson == null) {
                gson = gsonBuilder.create();
            }
            result = gson.fromJson(content, type);
        }
        return result;
    }

    @Override
    public String encode(Object obj) {
        String result;
        if (obj == null) {
            result = null;
        } else {
            if (gson == null) {
                gson = gsonBuilder.create();
            }
            result = gson.toJson(obj);
        }
        return result;
    }
}
