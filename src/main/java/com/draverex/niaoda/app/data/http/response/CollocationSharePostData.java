package com.draverex.niaoda.app.data.http.response;

/**
 * Data of the reply to sharing a collocation page (post/share with its url). No caller reads a
 * field of it.
 */
public class CollocationSharePostData {
}
