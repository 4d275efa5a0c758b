/*
 * Converts string bodies into objects of a given Type, and objects back into strings.
 */
package com.draverex.niaoda.common.http.parser;

import java.lang.reflect.Type;

public interface ContentParser {

    Object decode(String content, Type type);

    String encode(Object obj);
}
