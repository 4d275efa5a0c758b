/*
 * Maps asset URLs onto files in the app's assets folder and returns them as web responses, for a
 * web view client to call when it intercepts a request.
 */
package com.draverex.niaoda.common.tools;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.draverex.niaoda.common.log.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the app's assets to web pages, which reach them under
 * {@code https://appassets.androidplatform.net/assets/PATH} (the host Android keeps for app
 * content, never looked up on the network). Other URLs are left to the network.
 */
public class LocalContentInterceptor {
    private static final String ASSET_URL_PREFIX = "https://appassets.androidplatform.net/assets/";

    /**
     * @return the asset for a URL under the asset address, or null to load the URL as usual
     */
    public WebResourceResponse interceptRequest(WebView view, String url) {
        if (url == null || !url.startsWith(ASSET_URL_PREFIX)) {
            return null;
        }
        String path = Uri.parse(url).getPath().substring("/assets/".length());
        try {
            InputStream content = view.getContext().getAssets().open(path);
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            // An extension MimeTypeMap does not know gives a null MIME type.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return new WebResourceResponse(mimeType, "UTF-8", content);
        } catch (IOException e) {
            Logger.info("No local content for " + url);
            // A missing asset returns null, so the request goes on to the network as a normal
            // load.
            return null;
        }
    }
}
