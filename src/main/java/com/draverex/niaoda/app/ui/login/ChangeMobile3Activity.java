/*
 * Final step of the mobile change: shows the new number and, from its button or from back
 * navigation, sends the user on to sign in with it. onCreate reads the number from
 * MOBILE_INTENT_KEY and styles the button, the label and the step indicator by whether a user is
 * signed in. goToDashboard opens the dashboard and then opens login prefilled with the number; for
 * a signed-in user it runs prepareLogout first.
 */
package com.draverex.niaoda.app.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.common.ToolbarActivity;
import com.draverex.niaoda.common.http.ApiResponse;

public class ChangeMobile3Activity extends ToolbarActivity {

    /**
     * Extra key under which ChangeMobile2Activity passes the new number.
     */
    public static final String MOBILE_INTENT_KEY = "ChangeMobile3Activity.MOBILE_INTENT_KEY";

    String mobile;
    private TextView newMobileView;
    private View stepsTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile3);
        TextView loginButton = (TextView) findViewCast(R.id.change_mobile_login_button);
        loginButton.setBackgroundResource(SessionManager.getInstance().hasUser() ? R.drawable.bg_bind_btn_selector : R.drawable.bg_register_btn_selector);
        // A signed-in user is asked to sign in again, since goToDashboard logs them out; others
        // are asked to sign in right away.
        loginButton.setText(SessionManager.getInstance().hasUser() ? R.string.login_sign_in_re_sign_in_btn : R.string.login_sign_in_immediately_btn);

        mobile = getIntent().getStringExtra(MOBILE_INTENT_KEY);
        newMobileView = (TextView) findViewCast(R.id.change_mobile_new_view);
        newMobileView.setText(mobile);

        findViewById(R.id.change_mobile_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToDashboard();
            }
        });

        setTitle(R.string.login_change_mobile_title);

        stepsTips = findViewCast(R.id.steps_tips);
        stepsTips.setVisibility(SessionManager.getInstance().hasUser() ? View.GONE : View.VISIBLE);

        TextView newMibileLabel = (TextView) findViewCast(R.id.change_mobile_new_label);
        // Only a signed-in user gets the done icon above the label; 0 leaves that slot empty.
        newMibileLabel.setCompoundDrawablesWithIntrinsicBounds(0, SessionManager.getInstance().hasUser() ? R.drawable.bg_bind_phone_done : 0, 0, 0);
    }

    @Override
    protected void navigateBack() {
        super.navigateBack();
        goToDashboard();
    }

    private void goToDashboard() {
        startActivity(new Intent(this, DashboardActivity.class));

        // The login screen opens only after the logout call returns, whether it succeeded or
        // failed; without a user it opens straight away.
        if (SessionManager.getInstance().hasUser()) {
            SessionManager.getInstance().prepareLogout().subscribe(new HttpCallback<Object>() {
                @Override
                public void onStart() {
                    showProgress(-1);
                }

                @Override
                protected void onError(ApiResponse<Object> errorHolder) {
                    // If logout fails, the session is still cleared and login opens with the new
                    // number.
                    SessionManager.getInstance().clearSession();
                    onSuccess((Object) null);
                }

                @Override
                protected void onSuccess(Object o) {
                    SessionManager.getInstance().openLoginWithPhone(mobile);
                }
            });
        } else {
            SessionManager.getInstance().openLoginWithPhone(mobile);
        }
    }

}
