/*
 * A password-only login screen. onNormalSignIn opens the phone login screen. doLogin logs in with
 * the phone and password, and on a weight-ok result it remembers the phone and opens the
 * dashboard.
 */
package com.draverex.niaoda.app.ui.login;

import android.content.Intent;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;

/**
 * 普通登录界面
 */
public class NormalLoginActivity extends BaseLoginActivity {

  @Override
  protected int applyIntentSettings() { //获取界面布局
    return R.layout.normal_login_activity;
  }

  /**
   * The layout needs no extra listeners here.
   */
  @Override
  protected void setupViews() {

  }

  @Override
  protected void onNormalSignIn() { //切换手机登录
    AppNavigator.showNotification(AppNavigator.TabTitles.loginTab, "登录界面", "切换手机登录");
    //手机登录
    startActivity(new Intent(this, LoginActivity.class)); //跳转到手机登录
  }

  @Override
  protected void doLogin(String phone, String code) {
    AppNavigator.showNotification(AppNavigator.TabTitles.loginTab, "登录界面", "点击登录按钮-普通登录");
    //密码登录
    accountManager.loginByPassword(phone, code).subscribe(new WeightCheckCallback() {
      @Override
      protected void onWeightOk() {
        accountManager.rememberPhone(phone); //记住手机账号
        SessionManager.openDashboard(NormalLoginActivity.this);
      }
    });
  }
}
