/*
 * Phone-and-code sign-in screen built on BaseLoginActivity, which supplies the phone and code
 * fields and accountManager, and whose hooks applyIntentSettings, setupViews, doLogin and
 * onNormalSignIn are overridden here. Tapping the code button checks the number and calls
 * startLogin, which requests an SMS code. Success starts a 60-second countdown that openAgreement
 * and CountdownTask advance once a second; failure restores the button through initViews. doLogin
 * signs in with the code and opens the dashboard once the weight check passes.
 */
package com.draverex.niaoda.app.ui.login;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.response.SMSVerifyCodeResponseData;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.StringUtils;

public class LoginActivity extends BaseLoginActivity {
	TextView verifyCodeButton;
	CountdownTask countdownTask = new CountdownTask();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending countdown tick so openAgreement stops running once the screen is
		// gone.
		verifyCodeButton.removeCallbacks(countdownTask);
	}

	@Override
	protected int applyIntentSettings() {
		// Returns the layout resource for this screen.
		return R.layout.activity_login;
	}

	@Override
	protected void setupViews() {
		verifyCodeButton = (TextView) findViewCast(R.id.login_get_verify_code_btn);
        verifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppNavigator.showNotification(AppNavigator.TabTitles.loginTab, "登录界面", "点击获取验证码按钮");
                final String phone = phoneInput.getText().toString();
                // An invalid number gets a field error and no request; a valid one disables the
                // button first, so a second tap cannot send another request.
                if (StringUtils.isValidPhone(phone)) {
                    verifyCodeButton.setEnabled(false);
                    verifyCodeButton.setText(R.string.login_phone_getting_verify_code_msg);
                    startLogin(phone, AppUtil.generateSecurityCode());
                    codeInput.requestFocus();
                } else {
                    phoneInput.setError(getString(R.string.login_error_invalid_phone));
                }
            }
        });
	}

	@Override
	protected void onNormalSignIn() {
        AppNavigator.showNotification(AppNavigator.TabTitles.loginTab, "登录界面", "切换普通登录");
		startActivity(new Intent(this, NormalLoginActivity.class));
	}

    @Override
	protected void doLogin(final String phone, final String password) {
        AppNavigator.showNotification(AppNavigator.TabTitles.loginTab, "登录界面", "点击登录按钮-手机登录");

		accountManager.loginByVerifyCode(phone, password)
				.subscribe(new WeightCheckCallback() {
					@Override
					protected void onWeightOk() {
						// Only after onWeightOk is the phone remembered and the dashboard opened.
						accountManager.rememberPhone(phone);
						SessionManager.openDashboard(LoginActivity.this);
					}
				});
	}

	private void startLogin(String phone, String securityCode) {
		accountManager.requestVerifyCode(phone, securityCode)
				.subscribe(new HttpCallback<SMSVerifyCodeResponseData>() {
					@Override
					protected void onSuccess(SMSVerifyCodeResponseData smsVerifyCodeResponseData) {
						// In test mode the code from the response is filled into the code field.
						if (HostConfig.isTestMode()) {
							codeInput.setText(smsVerifyCodeResponseData.getCode());
						}
						verifyCodeButton.setEnabled(false);
						// Ticks show 60 down to 0, then one more tick re-enables the button, about
						// 61 seconds after this call.
						countdownTask.secondsLeft = 60;
						openAgreement();
					}

					@Override
					protected void onError(final ApiResponse<SMSVerifyCodeResponseData> errorHolder) {
						showToastRes(R.string.login_can_not_get_verify_code_prompt);
						initViews();
					}

					@Override
					protected void onOffline() {
						super.onOffline();
						initViews();
					}
				});
	}

	final void initViews() {
		verifyCodeButton.setEnabled(true);
		verifyCodeButton.setText(R.string.login_phone_get_verify_code_btn);
	}

	final void openAgreement() {
		// Reaching -1 ends the countdown. Any value from 0 up is shown, decremented and re-posted
		// one second later on the button's handler, so the task runs on the main thread.
		if (countdownTask.secondsLeft < 0) {
			verifyCodeButton.setEnabled(true);
			verifyCodeButton.setText(R.string.login_phone_get_verify_code_btn);
		} else {
			verifyCodeButton.setText(getString(R.string.login_resend_verify_code_txt,
					countdownTask.secondsLeft));
			countdownTask.secondsLeft--;
			verifyCodeButton.postDelayed(countdownTask, DateUtils.SECOND_IN_MILLIS);
		}
	}

	class CountdownTask implements Runnable {
		int secondsLeft;

		@Override
		public void run() {
			openAgreement();
		}
	}
}
