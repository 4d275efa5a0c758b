/*
 * Registers a push register id with method code 2 on the jpush path segment, sending it as a
 * single URL-encoded register_id form field.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegisterPushRequest extends AppBaseRequest<ApiObjectResponse> {

    private String registerId;

    public RegisterPushRequest(String registerId) {
        this.registerId = registerId;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("jpush", null));
    }

    @Override
    protected Object getBody() {
        String body = null;
        try {
            // Every Java platform must support UTF-8, so the catch only satisfies the checked
            // exception. If it ever ran, getBody would return null.
            body = "register_id=" + URLEncoder.encode(registerId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }
}
