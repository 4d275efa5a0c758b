/*
 * Requests a code for a mobile number at user/request_mobile_code with method code 1. It sends
 * mobile and security_code as a hand-built URL-encoded body and adds no base headers.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.http.response.SMSVerifyCodeResponseData;
import com.draverex.niaoda.common.http.ApiRequest;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 请求手机验证码
 */
public class SmsCodeRequest extends ApiRequest<ApiResponse<SMSVerifyCodeResponseData>> {

    private String mobile;
    private String securityCode;

    public SmsCodeRequest(String mobile, String securityCode) {
        this.mobile = mobile;
        this.securityCode = securityCode;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    /**
     * The empty override means no base headers are put into the map for this request.
     */
    @Override
    protected void addBaseHeaders(Map<String, String> headers) {
        // no base headers
    }

    @Override
    protected void collectPathSegments(CircularQueue segments) {
        segments.enqueue(PathSegment.of("user", "request_mobile_code"));
    }

    @Override
    protected Object getBody() {
        String body = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Both values must be non-null, since URLEncoder.encode throws NullPointerException on
            // null.
            sb.append("mobile=").append(URLEncoder.encode(mobile, "UTF-8"));
            sb.append("&");
            // For mobile "138 00" and securityCode "ab&c" the body is
            // "mobile=138+00&security_code=ab%26c", so an & inside a value cannot split the pair.
            sb.append("security_code=").append(URLEncoder.encode(securityCode, "UTF-8"));
            body = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }
}
