/*
 * Second step of changing the account's mobile number: the user enters a new phone, requests an
 * SMS code, then submits both. onCreate wires the views and reads the card number passed on by
 * ChangeMobileActivity. That card number decides in submit whether the change goes through
 * resetMobile or renewCardMobile. Requesting a code disables the button and requestVerifyCode
 * sends the request; on success updateCountdown and CountdownTask re-post each other once a second
 * through the shared secondsLeft counter until the button comes back. A successful submit opens
 * ChangeMobile3Activity with the new number.
 */
package com.draverex.niaoda.app.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.http.response.SMSVerifyCodeResponseData;
import com.draverex.niaoda.common.ToolbarActivity;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.StepView;

public class ChangeMobile2Activity extends ToolbarActivity {
    EditText codeInput;
    EditText phoneInput;
    TextView verifyCodeButton;
    private TextView bindButton;
    private String cardNo;
    /**
     * Created with the activity and reused for every countdown; requestVerifyCode sets secondsLeft
     * before the first tick, and updateCountdown reads and decrements it.
     */
    CountdownTask countdownTask = new CountdownTask();
    private StepView stepView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile2);

        setTitle(R.string.login_change_mobile_title);

        bindButton = (TextView) findViewCast(R.id.bind_phone_button);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        // A signed-in user gets the bind-style button background and anyone else the
        // register-style one; the same hasUser check hides the step indicator further down.
        bindButton.setBackgroundResource(SessionManager.getInstance().hasUser() ? R.drawable.bg_bind_btn_selector : R.drawable.bg_register_btn_selector);

        phoneInput = (EditText) findViewById(R.id.login_phone_input);
        // The Done action submits the form; other IME actions are left to the default handling.
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The bind button is enabled only while the phone field holds text; the code field
                // is checked only when submit runs.
                if (editable.length() > 0) {
                    bindButton.setEnabled(true);
                } else {
                    bindButton.setEnabled(false);
                }
            }
        });

        codeInput = (EditText) findViewCast(R.id.login_code_input);
        verifyCodeButton = (TextView) findViewCast(R.id.login_get_verify_code_btn);
        verifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppNavigator.showNotification(AppNavigator.TabTitles.loginTab, "登录界面", "点击获取验证码按钮");
                final String phone = phoneInput.getText().toString();
                // An invalid number sends no request and shows the error on the field itself; a
                // valid one disables the button first, so repeated taps cannot send a second
                // request while the first is pending.
                if (StringUtils.isValidPhone(phone)) {
                    verifyCodeButton.setEnabled(false);
                    verifyCodeButton.setText(R.string.login_phone_getting_verify_code_msg);
                    requestVerifyCode(phone, AppUtil.generateSecurityCode());
                    codeInput.requestFocus();
                } else {
                    phoneInput.setError(getString(R.string.login_error_invalid_phone));
                }
            }
        });

        stepView = (StepView) findViewCast(R.id.steps_tips);
        stepView.setVisibility(SessionManager.getInstance().hasUser() ? View.GONE : View.VISIBLE);

        // Null or empty when this screen is reached without a card number, which sends submit down
        // the resetMobile path.
        cardNo = getIntent().getStringExtra(ChangeMobileActivity.CARD_NO_INTENT_KEY);
    }

    /**
     * An empty phone or code is rejected with a toast before any request; the phone is not run
     * through isValidPhone here, so any non-empty text is sent.
     */
    private void submit() {
        if (TextUtils.isEmpty(phoneInput.getText())) {
            showToastRes(R.string.login_error_invalid_phone);
        } else if (TextUtils.isEmpty(codeInput.getText())) {
            showToastRes(R.string.login_error_empty_verify_code);
        } else {

            // With no card number the request goes through resetMobile; with one it goes
            // through renewCardMobile. Both take the same phone and code.
            final String key = ChangeMobile3Activity.MOBILE_INTENT_KEY;

            (StringUtils.isEmpty(cardNo) ? ApiClient.resetMobile(phoneInput.getText().toString(), codeInput.getText().toString()) : ApiClient.renewCardMobile(cardNo, phoneInput.getText().toString(), codeInput.getText().toString()))
                    .subscribe(new HttpCallback<Object>() {
                @Override
                public void onStart() {
                    showProgress(-1);
                }

                @Override
                protected void onSuccess(Object o) {
                    Intent intent = new Intent(ChangeMobile2Activity.this, ChangeMobile3Activity.class);
                    intent.putExtra(key, phoneInput.getText().toString());
                    startActivity(intent);
                }

                @Override
                protected void onError(final ApiResponse<Object> errorHolder) {
                    // A null error holder or any code other than 121 falls back to the callback's
                    // default error handling.
                    if (errorHolder != null && errorHolder.getErrorCode() == 121) {
                        showAlert(-1, R.string.login_change_mobile_phone_existed);
                    } else {
                        super.onError(errorHolder);
                    }
                }
            });
        }
    }

    /**
     * Every outcome ends with the button usable again: success starts the countdown, while an
     * error or being offline restores the button at once through resetVerifyButton.
     */
    private void requestVerifyCode(final String phone, String securityCode) {
        SessionManager.getInstance().requestVerifyCode(phone, securityCode)
                .subscribe(new HttpCallback<SMSVerifyCodeResponseData>() {
                    @Override
                    protected void onSuccess(SMSVerifyCodeResponseData smsVerifyCodeResponseData) {
                        // Only in test mode is the code from the response copied into the code
                        // field.
                        if (HostConfig.isTestMode()) {
                            codeInput.setText(smsVerifyCodeResponseData.getCode());
                        }
                        verifyCodeButton.setEnabled(false);
                        // Starts the countdown at 60 and runs the first tick immediately.
                        countdownTask.secondsLeft = 60;
                        updateCountdown();
                    }

                    @Override
                    protected void onError(final ApiResponse<SMSVerifyCodeResponseData> errorHolder) {
                        showToastRes(R.string.login_can_not_get_verify_code_prompt);
                        resetVerifyButton();
                    }

                    @Override
                    protected void onOffline() {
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
     * Each tick shows secondsLeft, decrements it and posts CountdownTask one second later on the
     * button's handler. Starting from 60, the label shows 60, 59 … 0. The tick that shows 0 leaves
     * the counter at -1, so the next tick, about 61 seconds after the first, re-enables the button
     * and restores its label.
     */
    final void updateCountdown() {
        if (countdownTask.secondsLeft < 0) {
            verifyCodeButton.setEnabled(true);
            verifyCodeButton.setText(R.string.login_phone_get_verify_code_btn);
        } else {
            verifyCodeButton.setText(getString(R.string.login_resend_verify_code_txt, countdownTask.secondsLeft));
            countdownTask.secondsLeft--;
            verifyCodeButton.postDelayed(countdownTask, DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * Runnable posted to the button, so each tick runs updateCountdown on the main thread.
     */
    class CountdownTask implements Runnable {
        int secondsLeft;

        @Override
        public void run() {
            updateCountdown();
        }
    }
}
