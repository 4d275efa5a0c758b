/*
 * Bridges a web page and native code over a custom URL scheme and JavaScript evaluation.
 * shouldOverrideUrlLoading catches the page's calls, looks up a callback by name, and gives it
 * parsed data plus a JsResponder. The responder and dispatchJsEvent run script back in the same
 * web view through callJs. Callbacks must be added before the page makes its call, and values
 * cross over as JavaScript literals built by toJsValue.
 */
package com.draverex.niaoda.common.tools;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draverex.niaoda.common.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A web view client through which the page calls the app and the app answers.
 * <p>
 * The page calls the app by loading
 * {@code jscallback://NAME?data=JSON&callback=FUNCTION} (values URL-encoded): the callback added
 * under NAME gets the data as a JSONObject or JSONArray (an empty JSONObject when data is left
 * out, the text itself when it is neither). When it responds,
 * the page's global FUNCTION is called with the answer as its one argument; without a callback
 * parameter the answer is dropped. {@link #dispatchJsEvent} fires a CustomEvent named by the key
 * on the page's window, the value in its {@code detail}.
 */
public class CallbackWebViewClient extends WebViewClient {
    private static final String CALL_PREFIX = "jscallback://";

    protected WebView rootView;
    private final JsCallback defaultCallback;
    /**
     * Keyed by call name; adding under an existing key replaces the callback.
     */
    private final Map<String, JsCallback> callbacks = new HashMap<>();

    /**
     * @param jsCallback answers calls whose name has no callback of its own; may be null
     */
    public CallbackWebViewClient(WebView rootView, JsCallback jsCallback) {
        this.rootView = rootView;
        this.defaultCallback = jsCallback;
    }

    public void addJsCallback(String key, JsCallback callback) {
        callbacks.put(key, callback);
    }

    public void callJs(String javaScriptCode) {
        // evaluateJavascript exists from API 19; older versions run the code as a javascript: URL.
        if (Build.VERSION.SDK_INT >= 19) {
            rootView.evaluateJavascript(javaScriptCode, null);
        } else {
            rootView.loadUrl("javascript:" + javaScriptCode);
        }
    }

    public void dispatchJsEvent(String key, Object value) {
        // quote turns the event name into a JavaScript string literal, so quotes in the key cannot
        // break the script.
        callJs("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(key)
                + ", {detail: " + toJsValue(value) + "}));");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view load any other URL normally.
        if (url == null || !url.startsWith(CALL_PREFIX)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        int queryStart = url.indexOf('?');
        String name = Uri.decode(url.substring(CALL_PREFIX.length(), queryStart < 0 ? url.length() : queryStart));
        // containsKey decides, not a null check, so a name added with a null callback is logged as
        // unhandled instead of going to the default.
        JsCallback callback = callbacks.containsKey(name) ? callbacks.get(name) : defaultCallback;
        if (callback == null) {
            Logger.info("No js callback for " + name);
        } else {
            callback.onCallback(parseData(uri.getQueryParameter("data")), new JsResponder(uri.getQueryParameter("callback")));
        }
        // Calls are always consumed, even when unanswered, so the scheme URL never navigates.
        return true;
    }

    private static Object parseData(String data) {
        // An absent or empty data parameter becomes an empty object, so callbacks never receive
        // null.
        if (data == null || data.length() == 0) {
            return new JSONObject();
        }
        try {
            // Only the first character picks the parser, so text such as 42 or true stays a
            // String.
            if (data.startsWith("{")) {
                return new JSONObject(data);
            } else if (data.startsWith("[")) {
                return new JSONArray(data);
            }
        } catch (JSONException e) {
            // Malformed JSON falls through, and the raw text is passed on.
            Logger.info("Js callback data is no JSON: " + data);
        }
        return data;
    }

    private static String toJsValue(Object value) {
        if (value == null) {
            return "null";
        }
        // These types already print as JavaScript literals: 3 stays 3, and a JSONObject becomes
        // its JSON text.
        if (value instanceof JSONObject || value instanceof JSONArray
                || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        // Everything else becomes a quoted string, so ok becomes "ok".
        return JSONObject.quote(value.toString());
    }

    public interface JsCallback {
        void onCallback(Object data, JsResponder responder);
    }

    /**
     * Answers one call of the page.
     */
    public class JsResponder {
        private final String function;

        JsResponder(String function) {
            this.function = function;
        }

        public void respond(Object value) {
            // An empty or missing function name means the page wants no answer.
            if (function != null && function.length() > 0) {
                callJs(function + "(" + toJsValue(value) + ");");
            }
        }
    }
}
