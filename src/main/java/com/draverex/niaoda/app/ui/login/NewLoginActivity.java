/*
 * A two-mode login screen in which a tab chooses between password login (index 0) and SMS
 * verify-code login (index 1), and both modes share one code field. Clicking a tab sets the tab
 * index, clears the field and changes its masking. The tab-change listener shows or hides the
 * verify-code button and flag view and swaps the hint. doLogin reads the tab index to pick the
 * login call. The verify-code button requests a code, and on success a countdown runs once a
 * second by countdownTask reposting itself on the button.
 */
package com.draverex.niaoda.app.ui.login;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.response.SMSVerifyCodeResponseData;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.tools.statusbar.StatusBarUtils;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.SubLineTab;

/**
 * 新的登录界面
 */
public class NewLoginActivity extends BaseLoginActivity {

  private SubLineTab loginTypeTab;
  private View flagView;
  /**
   * Shows the "get code" label, the "getting code" message or the remaining countdown seconds, and
   * is disabled while a request or countdown is running.
   */
  TextView verifyCodeButton;
  /**
   * One task instance is reused for every countdown, and remainingSeconds carries the state
   * between ticks.
   */
  LoginCountdownTask countdownTask = new LoginCountdownTask();

  @Override
  protected int applyIntentSettings() {
    return R.layout.activity_new_login; //页面的布局
  }

  @Override
  protected void setupViews() {
    setTitle("");
    Toolbar toolbar = (Toolbar) findViewCast(R.id.toolbar); //Toolbar
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.mipmap.action_login_back); //标题栏的回退图标
    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.action_login_back); //回退图标
    loginTypeTab = (SubLineTab) findViewById(R.id.login_type_tab);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onBackPressed();
      }
    });
    StatusBarUtils.setStatusBarDarkMode(this, false);

    //添加监听事件
    flagView = findViewCast(R.id.flag_view);
    findViewCast(R.id.tab_verify_login).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Index 1 is the verify-code mode that doLogin checks.
        loginTypeTab.setIndex(1);
        // Clearing the shared field keeps text typed for one mode from being submitted in the
        // other.
        codeInput.setText(null);
        // A verify code is shown as plain text, while password mode masks it.
        codeInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      }
    });
    findViewCast(R.id.tab_normal_login).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loginTypeTab.setIndex(0);
        codeInput.setText(null);
        codeInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
      }
    });
    loginTypeTab.setOnTabChangeListener(new SubLineTab.OnTabChangeListener() {
      @Override
      public void onTabChanged(int index) {
        // Password mode needs no SMS code, so the code button and flag view are hidden.
        if (index == 0) {
          flagView.setVisibility(View.GONE);
          verifyCodeButton.setVisibility(View.GONE);
          codeInput.setHint(R.string.login_password_hint);
        } else {
          flagView.setVisibility(View.VISIBLE);
          verifyCodeButton.setVisibility(View.VISIBLE);
          codeInput.setHint(R.string.login_phone_verify_code_prompt);
        }
      }
    });

    verifyCodeButton = (TextView) findViewCast(R.id.login_get_verify_code_btn);
    verifyCodeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppNavigator.showNotification(AppNavigator.TabTitles.loginTab, "登录界面", "点击获取验证码按钮");
        String phone = phoneInput.getText().toString();

        // An invalid phone sends no request and only marks the field with an error.
        if (!StringUtils.isValidPhone(phone)) {  // 无效手机号
          phoneInput.setError(getString(R.string.login_error_invalid_phone));
        } else { // 获取验证码
          // The button is disabled before the request so repeated taps do not fire more requests.
          // onError and onOffline re-enable it, and onSuccess keeps it disabled for the countdown.
          verifyCodeButton.setEnabled(false);
          verifyCodeButton.setText(R.string.login_phone_getting_verify_code_msg);
          // A new security code from AppUtil is sent with each request.
          requestVerifyCode(phone, AppUtil.generateSecurityCode());
          // Focus moves to the code field so the user can type the code as soon as it arrives.
          codeInput.requestFocus();
        }
      }
    });

    findViewById(R.id.change_mobile_label_view).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //切换手机账号
        Intent intent = new Intent(NewLoginActivity.this, ChangeMobileActivity.class);
        // The current login screen stays on the back stack under the change-mobile screen.
        startActivity(intent);

      }
    });
  }

  /**
   * This screen has no separate normal sign-in action, so the hook does nothing.
   */
  @Override
  protected void onNormalSignIn() {
  }

  @Override
  protected void doLogin(String phone, String code) {
    //登录的具体逻辑
    AppNavigator.showNotification(AppNavigator.TabTitles.loginTab, "登录界面", "点击登录按钮");

    //登录方式 0: 密码登录 1:验证码登录
    if (loginTypeTab.getIndex() == 0) {
      //密码登录
      accountManager.loginByPassword(phone, code).subscribe(new WeightCheckCallback() {
        // On a weight-ok result the phone is remembered before the dashboard opens, and code login
        // below does the same.
        @Override
        protected void onWeightOk() {
          accountManager.rememberPhone(phone);
          SessionManager.openDashboard(NewLoginActivity.this);
        }
      });
    } else {
      //验证码登录
      accountManager.loginByVerifyCode(phone, code).subscribe(new WeightCheckCallback() {
        @Override
        protected void onWeightOk() {
          accountManager.rememberPhone(phone);
          SessionManager.openDashboard(NewLoginActivity.this);
        }
      });
    }
  }


  private void requestVerifyCode(String phone, String securityCode) {
    accountManager.requestVerifyCode(phone, securityCode).subscribe(new HttpCallback<SMSVerifyCodeResponseData>() {
      @Override
      protected void onSuccess(SMSVerifyCodeResponseData data) { //获取验证码成功
        //如果在测试环境那么填入验证码
        if (HostConfig.isTestMode()) {
          // In test mode the code returned by the server is filled in, so no SMS is needed.
          codeInput.setText(data.getCode());
        }
        verifyCodeButton.setEnabled(false);
        // Starting at 60, the ticks show 60 down to 0 and the button is re-enabled on the 62nd
        // call, about 61 seconds after the first.
        countdownTask.remainingSeconds = 60;
        updateCountdown();
      }

      @Override
      protected void onError(ApiResponse<SMSVerifyCodeResponseData> response) {
        showToastRes(R.string.login_can_not_get_verify_code_prompt);
        // A failed request restores the enabled button and its label, so the user can try again.
        resetVerifyCodeButton();  //重置验证码按钮
      }

      @Override
      protected void onOffline() {
        super.onOffline();
        resetVerifyCodeButton();
      }
    });
  }

  final void resetVerifyCodeButton() {
    verifyCodeButton.setEnabled(true);
    verifyCodeButton.setText(R.string.login_phone_get_verify_code_btn);
  }

  //更新验证码倒计时的方法
  final void updateCountdown() {
    // A negative count ends the chain: no further post is made and the button becomes usable.
    if (countdownTask.remainingSeconds < 0) {  //倒计时结束
      verifyCodeButton.setEnabled(true);
      verifyCodeButton.setText(R.string.login_phone_get_verify_code_btn);
    } else {  //倒计时开始
      verifyCodeButton.setText(getString(R.string.login_resend_verify_code_txt, countdownTask.remainingSeconds));
      countdownTask.remainingSeconds--;
      // View.postDelayed runs the task on the UI thread after one second, and the task calls back
      // into updateCountdown.
      verifyCodeButton.postDelayed(countdownTask, 1000);
    }
  }


  //处理验证码的倒计时
  class LoginCountdownTask implements Runnable {
    /**
     * The next value to display. It is decremented after each display and falls to -1 when the
     * countdown is over.
     */
    int remainingSeconds; //剩余的秒数

    private LoginCountdownTask() {
    }

    @Override
    public void run() {
      updateCountdown();
    }
  }
}
