/*
 * Untyped response wrapper used by VolleyApiRequest to decode error bodies.
 */
package com.draverex.niaoda.common.http;

public class ApiObjectResponse extends ApiResponse<Object> {
}
