/*
 * Last step of login after the stored user is updated: once WeightCheckCallback finds a positive
 * weight, the dashboard opens from the login activity.
 */
package com.draverex.niaoda.app.ui.login;

import com.draverex.niaoda.app.core.session.SessionManager;

class LoginDoneCallback extends BaseLoginActivity.WeightCheckCallback {

    final BaseLoginActivity loginActivity;

    LoginDoneCallback(BaseLoginActivity loginActivity) {
        // The qualified super call binds the inner superclass to this login activity.
        loginActivity.super();
        this.loginActivity = loginActivity;
    }


    @Override
    protected void onWeightOk() {
        SessionManager.openDashboard(loginActivity);
    }
}
