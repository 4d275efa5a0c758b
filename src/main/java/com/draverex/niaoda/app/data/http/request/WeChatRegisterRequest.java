/*
 * Registers a user from WeChat profile data and answers with a UserEntity. The caller's
 * WeChatUserInfo is sent as the body to user/register_wx with method code 1.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.http.ApiRequest;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.Map;

/**
 * WeChat => user register api
 */
public class WeChatRegisterRequest extends ApiRequest<ApiResponse<UserEntity>> {

    /**
     * The caller fills these public fields; the FormKey tags give the body keys display_name,
     * gender, avatar, union_id and signature.
     */
    public static class WeChatUserInfo {

        @FormKey("display_name")
        public String displayName;
        @FormKey("gender")
        public String gender;
        @FormKey("avatar")
        public String avatar;
        @FormKey("union_id")
        public String unionId;
        @FormKey("signature")
        public String signature;

        @Override
        public String toString() {
            // Lists all five fields and prints null ones as null.
            return "WeChatUserInfo{" +
                    "displayName='" + displayName + '\'' +
                    ", gender='" + gender + '\'' +
                    ", avatar='" + avatar + '\'' +
                    ", unionId='" + unionId + '\'' +
                    ", signature='" + signature + '\'' +
                    '}';
        }

    }

    private WeChatUserInfo form;

    public WeChatRegisterRequest(WeChatUserInfo form) {
        // The reference is kept, not copied, so any changes the caller makes to the object before
        // sending show up in the body.
        this.form = form;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue segments) {
        segments.enqueue(PathSegment.of("user", "register_wx"));
    }

    @Override
    protected void addBaseHeaders(Map<String, String> headers) {
        // This only delegates to ApiRequest, so it acts as if the method were not overridden,
        // unlike LoginRequest's empty override.
        super.addBaseHeaders(headers);
    }

    @Override
    protected Object getBody() {
        return form;
    }
}
