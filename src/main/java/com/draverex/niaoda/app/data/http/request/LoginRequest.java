/*
 * Logs in with a username and password. The class extends ApiRequest directly and sends a
 * LoginForm to login/login with method code 1.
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
 * 用户登录
 */
public class LoginRequest extends ApiRequest<ApiResponse<UserEntity>> {

    /**
     * Filled by the constructor and returned unchanged by getBody.
     */
    private LoginForm form = new LoginForm();

    public LoginRequest(String username, String password) {
        form.username = username;
        form.password = password;
    }

    /**
     * The FormKey tags give the body keys username and password.
     */
    public static class LoginForm {

        @FormKey("username")
        public String username;

        @FormKey("password")
        public String password;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    /**
     * The empty override replaces ApiRequest's version, so nothing is put into headers here.
     */
    @Override
    protected void addBaseHeaders(Map<String, String> headers) {
        // no base headers
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("login", "login"));
    }

    @Override
    protected Object getBody() {
        return form;
    }

}
