/*
 * Volley request that encodes a body object and decodes the response into a target Type, using
 * parsers from ParserFactory. On Volley's network thread, parseNetworkResponse reads the body with
 * the charset from the response headers. For JSON responses with a non-zero errCode it throws
 * ApiResponseException, which Volley passes to the error listener inside a VolleyError. Otherwise
 * deliverResponse hands the decoded value to the listener. The headers and response Type are set
 * by BaseRequest.execute.
 */
package com.draverex.niaoda.common.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.draverex.niaoda.common.http.parser.ContentParser;
import com.draverex.niaoda.common.http.parser.ParserFactory;
import com.draverex.niaoda.common.log.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 真正发起请求的Request类
 *
 * @see FileDownloadRequest
 */

public class VolleyApiRequest<T> extends Request<T> {
    private Object body;
    private RequestBodyType requestBodyType;
    private RequestBodyType responseBodyType;
    private Response.Listener<T> listener;
    private Map<String, String> customHeaders;
    private Map<String, String> responseHeaders;
    private ContentParser requestEncoder;
    private ContentParser responseDecoder;
    private Type responseType;

    public VolleyApiRequest(int method, String url, Object requestBody, RequestBodyType requestBodyType, RequestBodyType responseBodyType, Response.Listener<T> listener, Response.ErrorListener errorListener, Type responseType) {
        super(method, url, errorListener);
        this.body = requestBody;
        this.responseBodyType = responseBodyType;
        this.listener = listener;
        this.requestBodyType = requestBodyType;
        this.responseType = responseType;
        // Both parsers are picked once from the body types, and the fields have no setters, so the
        // formats are fixed after construction.
        requestEncoder = ParserFactory.create(this.requestBodyType);
        responseDecoder = ParserFactory.create(this.responseBodyType);
        // Starts with a 30 s timeout; with multiplier 1.0, Volley adds the current timeout to
        // itself on each of the 3 retries: 30, 60, 120, 240 s.
        this.setRetryPolicy(new DefaultRetryPolicy(30000, 3, 1.0f));
    }

    public VolleyApiRequest setHeaders(Map<String, String> headers) {
        customHeaders = headers;
        return this;
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        // Null headers fall back to Volley's default empty map.
        if (customHeaders == null)
            return super.getHeaders();
        return customHeaders;
    }

    @Override
    public String getBodyContentType() {
        String type;
        // Only the Json type appends a charset, from getParamsEncoding().
        switch (requestBodyType) {
            case Json:
                type = "application/json; charset=" + getParamsEncoding();
                break;
            case Form:
                type = "application/x-www-form-urlencoded";
                break;
            case XML:
                type = "text/xml";
                break;
            case Text:
                type = "text/plain";
                break;
            case FILE:
                type = "application/octet-stream";
                break;
            default:
                type = "application/x-www-form-urlencoded";
                break;
        }

        return type;
    }

    @Override
    public byte[] getBody() {
        if (body == null)
            return null;
        String content;
        if (body instanceof String) {
            content = body.toString();
        } else {
            content = requestEncoder.encode(body);
        }
        Logger.info("Request body", content);
        return content.getBytes();
    }

    /**
     * Json responses are checked for errCode first, and Text, XML and Form go through
     * responseDecoder. FILE takes the default branch and casts the raw bytes to T, so T must be
     * byte[] there.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
        this.responseHeaders = networkResponse.headers;
        T parsed;
        switch (responseBodyType) {
            case Json:
                parsed = parseJsonResponse(networkResponse);
                break;
            case Text:
            case XML:
            case Form:
                parsed = parseTextResponse(networkResponse);
                break;
            default:
                parsed = (T) networkResponse.data;
                break;
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    private T parseTextResponse(NetworkResponse networkResponse) {
        return (T) responseDecoder.decode(readResponseBody(networkResponse), responseType);
    }

    @Override
    protected void deliverResponse(T result) {
        if (listener != null)
            listener.onResponse(result);
    }

    private T parseJsonResponse(NetworkResponse networkResponse) {
        String rawResponse = readResponseBody(networkResponse);

        try {
            JSONObject response = new JSONObject(rawResponse);
            int errCode = response.optInt("errCode");
            // A missing errCode reads as 0 through optInt, so such bodies count as success. On
            // error the body is decoded as ApiObjectResponse whatever T is, and thrown for
            // ApiSubscriber to find.
            if (errCode != 0) {
                Logger.error("Error Http Response", rawResponse);
                ApiObjectResponse errorResponse = (ApiObjectResponse) responseDecoder.decode(rawResponse, ApiObjectResponse.class);
                throw new ApiResponseException(errorResponse);
            }
            return (T) responseDecoder.decode(rawResponse, responseType);
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON becomes a plain RuntimeException, which ApiSubscriber's fallback maps
            // to code -1.
            throw new RuntimeException("Error occurred while parse response.");
        }
    }

    private String readResponseBody(NetworkResponse networkResponse) {
        String rawResponse;
        try {
            // The charset comes from the Content-Type header, defaulting to UTF-8; an unknown
            // charset name falls back to the platform default.
            rawResponse = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            rawResponse = new String(networkResponse.data);
        }
        Logger.debug("Http Response", rawResponse);
        return rawResponse;
    }

}
