/*
 * Resets a password with a code. Both strings are held from construction and sent as a URL-encoded
 * form body, with method code 1, to the account, password_reset path segment. The reply is an
 * ApiResponse of UserEntity.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PasswordResetRequest extends AppBaseRequest<ApiResponse<UserEntity>> {
    private String password;
    private String code;

    public PasswordResetRequest(String password, String code) {
        this.password = password;
        this.code = code;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("account", "password_reset"));
    }

    @Override
    protected Object getBody() {
        String body = null;
        try {
            // Encoded as in BindMobileRequest: each value passes through nullToEmpty and then
            // UTF-8 form encoding, so a password "a b&c" is sent as a+b%26c.
            body = "password=" + URLEncoder.encode(StringUtils.nullToEmpty(password), "UTF-8")
                    + "&code=" + URLEncoder.encode(StringUtils.nullToEmpty(code), "UTF-8");
        } catch (UnsupportedEncodingException e){e.printStackTrace();}

        return body;
    }
}
