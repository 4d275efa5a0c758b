/*
 * A registration screen in which the user enters a phone number, requests an SMS code and then
 * submits phone, code and password. A successful code request starts a one-second countdown on the
 * send button through countdownTask. Successful registration opens member info editing. The
 * countdown stops when it passes zero or the activity is finishing, and onDestroy removes any tick
 * still pending.
 */
package com.draverex.niaoda.app.ui.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.response.SMSVerifyCodeResponseData;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.StringUtils;

/**
 * 注册界面
 */
public class RegisterActivity extends SwipeBackActivity {
  private EditText phoneInput; //电话号码
  EditText codeInput; //验证码
  private EditText passwordInput;
  TextView sendCodeButton; //发送按钮
  private TextView confirmButton; //确认按钮
  /**
   * The same instance is posted on each tick, so removeCallbacks in onDestroy can cancel it.
   */
  RegisterCountdownTask countdownTask = new RegisterCountdownTask(); //倒计时器

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register_activity);

    phoneInput = (EditText) findViewCast(R.id.register_phone_input);
    codeInput = (EditText) findViewCast(R.id.register_code_input);
    passwordInput = (EditText) findViewCast(R.id.register_password_input);
    sendCodeButton = (TextView) findViewCast(R.id.register_send_code_btn); //发送验证码按钮
    sendCodeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestVerifyCode(); //发送验证码
      }
    });

    confirmButton = (TextView) findViewCast(R.id.register_confirm_btn); //确认按钮
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitRegistration(); //发出注册请求
      }
    });
    setTitle(R.string.login_register_btn); //设置标题
  }


  @Override
  protected void onDestroy() {
    // Removing the pending tick before super.onDestroy keeps updateCountdown from touching the
    // button after the screen is gone.
    sendCodeButton.removeCallbacks(countdownTask);  //退出页面的时候移除倒计时
    super.onDestroy();
  }


  private void requestVerifyCode() {
    // Clearing any old error first means only the result of this check is shown.
    phoneInput.setError(null);

    String phone = phoneInput.getText().toString();
    if (StringUtils.isEmpty(phone)) {
      phoneInput.setError(getString(R.string.login_phone_required));
    } else if (!StringUtils.isValidPhone(phone)) {
      phoneInput.setError(getString(R.string.login_error_invalid_phone));
    } else {
      SessionManager.getInstance().requestVerifyCode(phone, AppUtil.generateSecurityCode()).subscribe(new HttpCallback<SMSVerifyCodeResponseData>() {
        @Override
        protected void onSuccess(SMSVerifyCodeResponseData data) {
          // Only a non-empty code is filled in, so an empty reply leaves the field as it is.
          if (HostConfig.isTestMode() && !StringUtils.isEmpty(data.getCode())) {
            codeInput.setText(data.getCode());
          }
          // Until this success the button stays enabled. Here it is disabled and a 60-second
          // countdown starts, showing 60 down to 0 before re-enabling.
          sendCodeButton.setEnabled(false);
          countdownTask.remainingSeconds = 60;  //60秒倒计时
          updateCountdown();  //开始倒计时
        }
      });
    }
  }

  private void submitRegistration() {
    phoneInput.setError(null);

    String phone = phoneInput.getText().toString();
    String verifyCode = codeInput.getText().toString();

    // Only phone and code are checked for emptiness. The password is passed to register exactly as
    // typed.
    if (StringUtils.isEmpty(phone)) {
      phoneInput.setError(getString(R.string.login_phone_required));
    } else if (StringUtils.isEmpty(verifyCode)) {
      showToastRes(R.string.login_no_verify_code);
    } else {
      register(phone, verifyCode);
    }
  }

  //注册方法
  private void register(String phone, String verifyCode) {
    SessionManager.getInstance().register(phone, verifyCode, passwordInput.getText().toString()).subscribe(new HttpCallback<Object>() {
      @Override
      public void onStart() {
        super.onStart();
        // The progress message appears when the request starts.
        showProgress(R.string.register_waiting_msg); //等待
      }

      @Override
      protected void onSuccess(Object object) {
        //注册成功后设置账号信息
        SessionManager.openMemberInfoEdit(RegisterActivity.this);
      }
    });
  }


  //更新验证码倒计时
  final void updateCountdown() {
    // isFinishing also ends the chain, so no new tick is posted while the activity is closing.
    if (countdownTask.remainingSeconds < 0 || this.isFinishing()) {
      sendCodeButton.setEnabled(true);
      sendCodeButton.setText(R.string.login_phone_get_verify_code_btn);
    } else {
      sendCodeButton.setText(getString(R.string.login_resend_verify_code_txt, countdownTask.remainingSeconds));
      countdownTask.remainingSeconds--;
      // Each tick reposts the same task one second later on the button's handler.
      sendCodeButton.postDelayed(countdownTask, 1000);
    }
  }


  //倒计时器类
  class RegisterCountdownTask implements Runnable {
    int remainingSeconds;

    private RegisterCountdownTask() {
    }

    @Override
    public void run() {
      updateCountdown();
    }
  }
}
