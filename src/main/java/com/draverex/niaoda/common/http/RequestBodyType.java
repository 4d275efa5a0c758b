/*
 * Serialization formats for request and response bodies, chosen per request.
 */
package com.draverex.niaoda.common.http;

public enum RequestBodyType {
    Json,
    Form,
    XML,
    Text,
    FILE
}
