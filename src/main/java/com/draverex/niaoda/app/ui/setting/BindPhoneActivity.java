/*
 * Binds a phone number to the account using an SMS code. The user first requests a code for a
 * valid number, which starts a 60-second countdown on the request button, driven by one reused
 * CountdownTask. Submitting sends the phone and the code to SessionManager.changeMobile. On
 * success the screen sets RESULT_OK, posts an EmptyModel on RxBus so AccountBindActivity marks the
 * phone as bound, and finishes.
 */
package com.draverex.niaoda.app.ui.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.event.EmptyModel;
import com.draverex.niaoda.app.data.http.response.SMSVerifyCodeResponseData;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.StringUtils;

/**
 * 绑定手机界面
 */
public class BindPhoneActivity extends SwipeBackActivity {

    TextView verifyCodeButton;
    EditText codeEdit;
    private EditText phoneEdit;
    private Button submitButton;
    /**
     * One instance is reused for every tick, so the removeCallbacks call in onDestroy, which
     * matches by instance, can cancel whichever tick is pending.
     */
    CountdownTask countdownTask = new CountdownTask();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        setTitle(R.string.bind_phone_title);
        initViews();
        AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "绑定手机界面", "进入绑定手机界面");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, a pending tick would still run after destruction and keep rescheduling
        // itself until the count ran out.
        verifyCodeButton.removeCallbacks(countdownTask);
        AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "绑定手机界面", "退出绑定手机界面");
    }

    protected void initViews() {
        verifyCodeButton = findViewCast(R.id.bind_get_verify_code_btn);
        codeEdit = findViewCast(R.id.verify_code_edt);
        phoneEdit = findViewCast(R.id.bind_phonenum);
        submitButton = (Button) findViewById(R.id.btn_bind_phone);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "绑定手机界面", "点击提交按钮");
                String verifyCode = codeEdit.getText().toString();
                String phone = phoneEdit.getText().toString();
                // The fields are not validated here; the code-field watcher below decides when the
                // button is enabled.
                BindPhoneActivity.this.showProgress(R.string.bind_phone_waiting_msg);
                SessionManager.getInstance().changeMobile(phone, verifyCode)
                        .subscribe(new BaseActivity.HttpCallback<Object>() {
                            @Override
                            protected void onSuccess(Object data) {
                                setResult(RESULT_OK);
                                // This event is what updates the phone row in AccountBindActivity,
                                // which subscribes to EmptyModel.
                                RxBus.getInstance().post(new EmptyModel());
                                showToastRes(R.string.bind_success);
                                finish();
                            }
                        });
            }
        });
        verifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "绑定手机界面", "点击获取验证码按钮");
                String phone = phoneEdit.getText().toString();
                // An invalid number returns before the button is disabled, so the button stays
                // usable.
                if (!StringUtils.isValidPhone(phone)) {
                    showToastRes(R.string.login_error_invalid_phone);
                    return;
                }
                // The button is disabled at once so repeated taps cannot send several requests
                // while one is in flight. The error and offline callbacks re-enable it.
                verifyCodeButton.setEnabled(false);
                verifyCodeButton.setText(R.string.login_phone_getting_verify_code_msg);
                requestVerifyCode(phone, AppUtil.generateSecurityCode());
            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit is enabled only when the code is non-empty and the phone is not blank.
                // Because the watcher is on the code field alone, editing only the phone does not
                // re-evaluate this.
                if (s != null && s.length() > 0 && (!StringUtils.isBlank(phoneEdit.getText().toString()))) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    private void requestVerifyCode(final String phone, String securityCode) {
        SessionManager.getInstance().requestVerifyCode(phone, securityCode).subscribe(new BaseActivity.HttpCallback<SMSVerifyCodeResponseData>() {

            @Override
            protected void onSuccess(SMSVerifyCodeResponseData data) {
                // In test mode the code returned by the server is filled in for the user. That
                // setText also fires the code watcher above.
                if (HostConfig.isTestMode()) {
                    codeEdit.setText(data.getCode());
                }
                verifyCodeButton.setEnabled(false);
                // Worked trace: starting at 60, each tick shows the value and then decrements, so
                // the labels run from 60 down to 0. The tick after 0 sees -1 and restores the
                // button, about 61 seconds after the start.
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
                // Super runs first to keep the base offline handling, and the button is restored
                // afterwards.
                super.onOffline();
                resetVerifyButton();
            }
        });
    }

    final void resetVerifyButton() {
        verifyCodeButton.setEnabled(true);
        verifyCodeButton.setText(R.string.login_phone_get_verify_code_btn);
    }

    /**
     * Each call either ends the countdown when the count is negative, or shows the count,
     * decrements it and schedules countdownTask on the view one second later.
     */
    final void tickCountdown() {
        if (countdownTask.secondsLeft < 0) {
            verifyCodeButton.setEnabled(true);
            verifyCodeButton.setText(R.string.login_phone_get_verify_code_btn);
        } else {
            verifyCodeButton.setText(getString(R.string.login_resend_verify_code_txt, countdownTask.secondsLeft));
            countdownTask.secondsLeft--;
            verifyCodeButton.postDelayed(countdownTask, 1000);
        }
    }

    class CountdownTask implements Runnable {
        int secondsLeft;

        /**
         * Although the constructor is private, the enclosing class's field initializer can still
         * call it because this is an inner class.
         */
        private CountdownTask() {

        }

        @Override
        public void run() {
            tickCountdown();
        }
    }
}
