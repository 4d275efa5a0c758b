/*
 * Sends seven strings given at construction as one UTF-8 URL-encoded form body. The request uses
 * method code 1 on the account, bind_wx path segment, and the reply is a plain ApiObjectResponse.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.util.CircularQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BindWxRequest extends AppBaseRequest<ApiObjectResponse> {

    /**
     * All seven values are kept exactly as passed; nothing here checks them or fills in defaults.
     */
    private String signature, avatar, unionId, openId, displayName, gender, birthdate;

    public BindWxRequest(String signature, String avatar, String unionId,
                         String openId, String displayName, String gender, String birthdate) {
        this.signature = signature;
        this.avatar = avatar;
        this.unionId = unionId;
        this.openId = openId;
        this.displayName = displayName;
        this.gender = gender;
        this.birthdate = birthdate;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("account", "bind_wx"));
    }

    @Override
    protected Object getBody() {
        String body = null;
        try {
            // Keys go out in a fixed order starting with union_id, which differs from the
            // constructor's parameter order. Each value is encoded on its own, so an & or = inside
            // a value cannot split a pair; a display name "A&B" becomes A%26B. If the encoding
            // step throws, the exception is printed and the body stays null.
            body = "union_id=" + URLEncoder.encode(unionId, "UTF-8") +
                    "&signature=" + URLEncoder.encode(signature, "UTF-8") +
                    "&open_id=" + URLEncoder.encode(openId, "UTF-8") +
                    "&display_name=" + URLEncoder.encode(displayName, "UTF-8") +
                    "&gender=" + URLEncoder.encode(gender, "UTF-8") +
                    "&avatar=" + URLEncoder.encode(avatar, "UTF-8") +
                    "&birthdate=" + URLEncoder.encode(birthdate, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }
}
