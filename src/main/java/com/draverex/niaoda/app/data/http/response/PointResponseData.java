package com.draverex.niaoda.app.data.http.response;

/**
 * Data of the reply to sharing a post (post/share). No caller reads a field of it.
 */
public class PointResponseData {
}
