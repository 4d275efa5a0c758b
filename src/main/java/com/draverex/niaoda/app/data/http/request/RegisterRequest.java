package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.http.ApiRequest;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 *  用户注册
 */
public class RegisterRequest extends ApiRequest<ApiResponse<UserEntity>> {

    /**
     * Extends ApiRequest directly and empties addBaseHeaders, so no base headers are attached.
     */
    private String mobile;
    private String code;

    public RegisterRequest(String mobile, String code) {
        this.mobile = mobile;
        this.code = code;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void addBaseHeaders(Map<String, String> headers) {
        // no base headers
    }

    @Override
    protected void collectPathSegments(CircularQueue segments) {
        segments.enqueue(PathSegment.of("user", "register"));
    }

    /**
     * Body is "mobile=...&code=...", with both values URL-encoded, e.g. code "12 3" gives
     * "code=12+3". Both values must be non-null, because URLEncoder.encode throws
     * NullPointerException on null.
     */
    @Override
    protected Object getBody() {
        String body = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("mobile=").append(URLEncoder.encode(mobile, "UTF-8"));
            sb.append("&");
            sb.append("code=").append(URLEncoder.encode(code, "UTF-8"));
            body = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }
}
