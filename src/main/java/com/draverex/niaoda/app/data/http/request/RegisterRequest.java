package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.http.ApiRequest;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;
import com.draverex.niaoda.common.util.StringUtils;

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
    private String password;

    public RegisterRequest(String mobile, String code, String password) {
        this.mobile = mobile;
        this.code = code;
        this.password = password;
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
     * Body is "mobile=...&code=..." (plus "&password=..." when one is given), with the values
     * URL-encoded, e.g. code "12 3" gives
     * "code=12+3". Mobile and code must be non-null, because URLEncoder.encode throws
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
            // Only a registration sends a password; a login by code has none.
            if (!StringUtils.isEmpty(password)) {
                sb.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
            }
            body = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }
}
