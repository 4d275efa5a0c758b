/*
 * Installs a process-wide cookie store so that HTTP requests keep session cookies.
 */
package com.draverex.niaoda.common.http;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * One-time set-up of the HTTP layer, run when BaseRequest is first loaded.
 */
public class RequestInitializer {

    /**
     * Volley's HurlStack sends through HttpURLConnection, which keeps and returns the API host's
     * cookies only when a default CookieHandler is installed.
     */
    public static void init() {
        // An existing default handler is kept, so a second call changes nothing. The null store
        // makes CookieManager keep cookies in memory.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
    }
}
