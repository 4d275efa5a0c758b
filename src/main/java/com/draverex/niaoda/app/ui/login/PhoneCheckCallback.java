/*
 * Handles the server's user after WeChat login: a user without a mobile number is sent to phone
 * binding, and any other user goes to handleLogin on the login activity.
 */
package com.draverex.niaoda.app.ui.login;

import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.util.StringUtils;

class PhoneCheckCallback extends BaseActivity.HttpCallback<UserEntity> {

    final BaseLoginActivity loginActivity;

    PhoneCheckCallback(BaseLoginActivity loginActivity) {
        // BaseActivity.HttpCallback is an inner class, so the qualified super call ties it to the
        // given login activity.
        loginActivity.super();
        this.loginActivity = loginActivity;
    }

    @Override
    protected void onSuccess(UserEntity data) {
        // An empty mobile number opens BindPhoneActivity; its result in onActivityResult either
        // continues the login or hides the session screen.
        if (StringUtils.isEmpty(data.getMobile())) {
            loginActivity.bindPhone();
        }
        else {
            loginActivity.handleLogin(data);
        }
    }
}
