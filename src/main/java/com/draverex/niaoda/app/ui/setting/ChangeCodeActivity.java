/*
 * Resets the password using an SMS code. The phone field is prefilled with the session's mobile
 * and is used only to request the code. That request starts a 60-second countdown on the request
 * text, driven by a reused CountdownTask. Confirming checks that the code and the new password are
 * non-blank, then calls SessionManager.resetPassword with just those two values, and shows a toast
 * and finishes on success.
 */
package com.draverex.niaoda.app.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.response.SMSVerifyCodeResponseData;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.ToolbarActivity;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.StringUtils;

import rx.android.schedulers.AndroidSchedulers;

public class ChangeCodeActivity extends ToolbarActivity {

    private Button confirmButton;
    private EditText phoneEdit;
    EditText codeEdit;
    private EditText passwordEdit;
    TextView  verifyCodeText;

    /**
     * These are written by the click handlers right before use, so they hold the last values read
     * from the fields, not live input.
     */
    private String phone;
    private String newPassword;
    /**
     * This is also written in test mode with the server's code, but the confirm handler rereads
     * the field before submitting.
     */
    String verifyCode;

    CountdownTask countdownTask = new CountdownTask();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_change_code_activity);
        setTitle(R.string.setting_change_code);
        initViews();
        AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "密码修改页面", "进入密码修改页面");
    }

    private void initViews() {
        phoneEdit = (EditText) findViewById(R.id.changecode_phonenum);
        // The field is prefilled but still editable; whatever it holds when the code is requested
        // is the number that gets used.
        phoneEdit.setText(SessionManager.getInstance().getMobile());
        codeEdit = (EditText) findViewById(R.id.verificationcode_edt);
        passwordEdit = (EditText) findViewById(R.id.new_password);
        confirmButton = (Button) findViewById(R.id.btn_changecode_ok);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "密码修改页面", "点击确定按钮");
                newPassword = passwordEdit.getText().toString();
                verifyCode = codeEdit.getText().toString();
                // The code is checked before the password, so when both are blank only the code
                // hint is shown.
                if (StringUtils.isBlank(verifyCode)) {
                    showToastRes(R.string.register_code_hint);
                    return;
                }
                if (StringUtils.isBlank(newPassword)) {
                    showToastRes(R.string.login_error_empty_password);
                    return;
                }

                // The phone number is not part of this call; only the code and the new password
                // are sent.
                SessionManager.getInstance().resetPassword(verifyCode, newPassword)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseActivity.HttpCallback<UserEntity>() {

                            @Override
                            protected void onSuccess(UserEntity data) {
                                showToastRes(R.string.change_code_success);
                                finish();

                            }
                        });
            }
        });
        verifyCodeText = (TextView) findViewById(R.id.get_verifycode);
        verifyCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "密码修改页面", "点击获取验证码按钮");
                phone = phoneEdit.getText().toString();
                if (!StringUtils.isValidPhone(phone)) {
                    showToastRes(R.string.login_error_invalid_phone);
                    return;
                }
                // The text is disabled before the request goes out so repeated taps cannot stack
                // requests. It is re-enabled by the error and offline callbacks, or when the
                // countdown ends.
                verifyCodeText.setEnabled(false);
                verifyCodeText.setText(R.string.login_phone_getting_verify_code_msg);
                requestVerifyCode(phone, AppUtil.generateSecurityCode());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This cancels the pending countdown tick by instance, so it does not keep posting to a
        // destroyed view.
        verifyCodeText.removeCallbacks(countdownTask);
        AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "密码修改页面", "退出密码修改页面");
    }

    private void requestVerifyCode(final String phone, String securityCode) {
        SessionManager.getInstance().requestVerifyCode(phone, securityCode).subscribe(new BaseActivity.HttpCallback<SMSVerifyCodeResponseData>() {

            @Override
            protected void onSuccess(SMSVerifyCodeResponseData data) {
                if (HostConfig.isTestMode()) {
                    verifyCode = data.getCode();
                    codeEdit.setText(verifyCode);
                }

                verifyCodeText.setEnabled(false);
                // Worked trace: labels show 60 down to 0, one per second, and the next tick sees
                // -1 and makes the text clickable again.
                countdownTask.secondsLeft = 60;
                tickCountdown();
            }

            @Override
            protected void onError(ApiResponse<SMSVerifyCodeResponseData> errorResponse) {
                showToastRes(R.string.login_can_not_get_verify_code_prompt);
                resetVerifyButton();
            }

            @Override
            protected void onOffline() {
                // Super runs first to keep the base offline handling, and the request text is
                // restored afterwards.
                super.onOffline();
                resetVerifyButton();
            }
        });
    }

    final void resetVerifyButton() {
        verifyCodeText.setEnabled(true);
        verifyCodeText.setText(R.string.login_phone_get_verify_code_btn);
    }

    /**
     * Each call either ends the countdown when the count is negative, or shows the count,
     * decrements it and reposts itself after 1000 ms.
     */
    final void tickCountdown() {
        if (countdownTask.secondsLeft < 0) {
            verifyCodeText.setEnabled(true);
            verifyCodeText.setText(R.string.login_phone_get_verify_code_btn);
        } else {
            verifyCodeText.setText(getString(R.string.login_resend_verify_code_txt, countdownTask.secondsLeft));
            countdownTask.secondsLeft--;
            verifyCodeText.postDelayed(countdownTask, 1000);
        }
    }

    /**
     * Ticks are posted through the view's postDelayed, so run executes on the main thread and can
     * update the view directly.
     */
    class CountdownTask implements Runnable {
        int secondsLeft;

        private CountdownTask() {

        }

        @Override
        public void run() {
            tickCountdown();
        }
    }

}
