/*
 * Binds a mobile number. The mobile and code held from construction are turned into a URL-encoded
 * form string, sent with method code 1 to the account, bind_mobile path segment.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BindMobileRequest extends AppBaseRequest<ApiObjectResponse> {

    private String mobile;
    private String code;

    public BindMobileRequest(String mobile, String code) {
        this.mobile = mobile;
        this.code = code;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("account", "bind_mobile"));
    }

    @Override
    protected Object getBody() {
        // Stays null only if the encoding step throws, and that null is what getBody then returns.
        String body = null;
        try {
            // Each value passes through nullToEmpty and then UTF-8 form encoding, so a mobile "+86
            // 138" is sent as mobile=%2B86+138.
            body = "mobile=" + URLEncoder.encode(StringUtils.nullToEmpty(mobile), "UTF-8") +
                    "&code=" + URLEncoder.encode(StringUtils.nullToEmpty(code), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }

}
