/*
 * Shared sign-in screen for phone and code login and for WeChat login; subclasses supply the
 * layout, extra setup and the actual phone login. onCreate sets the layout, binds the common views
 * and then calls the subclass setup hook. WeChat sign-in goes from the Umeng OAuth callbacks to
 * wechatInfoListener and then to SessionManager.loginByRequest. PhoneCheckCallback then sends
 * users without a mobile number to BindPhoneActivity, or passes the user to handleLogin.
 * handleLogin updates the stored user and ends in LoginDoneCallback, which checks the user's
 * weight before the dashboard opens. The WeChat button is disabled while OAuth runs and re-enabled
 * on every outcome.
 */
package com.draverex.niaoda.app.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.EventTracker;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.request.WeChatRegisterRequest;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.app.ui.diagnose.DiagnoseManager;
import com.draverex.niaoda.app.ui.setting.BindPhoneActivity;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.DigestUtil;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.thridparty.BaseApplication;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.List;
import java.util.Map;

/**
 * 登录界面 Activity
 */
public abstract class BaseLoginActivity extends BaseActivity implements SocializeListeners.UMAuthListener {

    /**
     * Assigned last in onCreate and read only from the WeChat button handler, so it is set before
     * any tap.
     */
    private DiagnoseManager diagnoseManager;

    protected SessionManager accountManager;
    protected AutoCompleteTextView phoneInput;
    protected EditText codeInput;

    protected TextView normalSignInButton;
    protected TextView signInButton;
    protected TextView wechatLoginButton;
    private TextView agreementText;
    protected CheckBox agreementCheck;
    protected TextView registerButton;

    private UMSocialService umSocialService;

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The subclass hook returns the layout resource ID used for the whole screen.
        setContentView(applyIntentSettings());
        initViews();
        setupViews();
        diagnoseManager = DiagnoseManager.getInstance();
    }

    protected abstract int applyIntentSettings();

    protected abstract void setupViews();

    private void initViews() {
        accountManager = SessionManager.getInstance();
        umSocialService = UMServiceFactory.getUMSocialService("com.umeng.login");

        phoneInput = (AutoCompleteTextView) findViewById(R.id.login_phone_input);
        // Prefills the phone from the DEFAULT_PHONE intent extra; with no extra the field gets
        // null text.
        phoneInput.setText(getIntent().getStringExtra("com.draverex.niaoda.app.ui.login.DEFAULT_PHONE"));
        loadPhoneHistory();

        codeInput = (EditText) findViewById(R.id.login_code_input);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    submitLogin();
                    return true;
                }
                return false;
            }
        });
        // The sign-in button is enabled only while the code has at least 4 characters, the same
        // limit isPasswordValid checks. For example, "123" leaves it disabled and "1234" enables
        // it.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 4) {
                    signInButton.setEnabled(true);
                }
                else {
                    signInButton.setEnabled(false);
                }
            }
        });
        signInButton = (TextView) findViewCast(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                submitLogin();
            }
        });

        agreementCheck = (CheckBox) findViewCast(R.id.login_agreement);

        normalSignInButton = (TextView) findViewCast(R.id.login_normal_sign_in_btn);
        // The normal sign-in and register buttons are optional in the layout; the WeChat,
        // agreement and sign-in views are used without null checks, so every layout must include
        // them.
        if (normalSignInButton != null) {
            normalSignInButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onNormalSignIn();
                }
            });
        }

        wechatLoginButton = (TextView) findViewCast(R.id.login_wechat_login_btn);
        wechatLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.trackEvent(EventTracker.EventType.CLICK, "登录界面", "点击微信登录按钮");
                loginWithWeChat();
            }
        });

        agreementText = (TextView) findViewCast(R.id.login_agreement_text);
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent(EventTracker.EventType.CLICK, "登录界面", "点击用户协议按钮");
                openAgreement();
            }
        });

        registerButton = (TextView) findViewCast(R.id.register_btn);
        if(registerButton != null) {
            registerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openRegister();
                }
            });
        }
    }

    protected abstract void onNormalSignIn();

    /**
     * 展现用户协议
     */
    private void openAgreement() {
        Intent declareIntent = new Intent(this, WebViewActivity.class);
        declareIntent.putExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", R.string.login_agreement_label);
        declareIntent.putExtra("me.everlive.common.URL", "file:///android_asset/declare.html");
        startActivity(declareIntent);
    }

    private void loadPhoneHistory() {
        List<String> history = accountManager.getRecentPhones();
        showPhoneHistory(history);
    }

    private void openRegister() {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerIntent);
    }

    /**
     * The code is checked before the phone, so when both are wrong both errors are shown and focus
     * ends on the phone field. The agreement check is only reached when the phone is valid. With a
     * bad code, a valid phone and the box unticked, the code error is shown together with the
     * toast and focus is not moved.
     */
    private void submitLogin() {
        phoneInput.setError(null);
        codeInput.setError(null);

        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(code)) {
            codeInput.setError(getString(R.string.login_error_empty_password));
            focusView = codeInput;
            cancel = true;
        } else if (!isPasswordValid(code)) {
            codeInput.setError(getString(R.string.login_error_invalid_password));
            focusView = codeInput;
            cancel = true;
        }

        if (TextUtils.isEmpty(phone)) {
            phoneInput.setError(getString(R.string.login_phone_required));
            focusView = phoneInput;
            cancel = true;
        } else if (!isPhoneValid(phone)) {
            phoneInput.setError(getString(R.string.login_error_invalid_phone));
            focusView = phoneInput;
            cancel = true;
        } else if (!agreementCheck.isChecked()) {
            showToastRes(R.string.login_not_check_agreement);
            return;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            startLogin(phone, code);
        }
    }

    private void startLogin(String phone, String code) {
        // The progress indicator is shown before the subclass login starts; dismissing it is left
        // to the subclass and the callbacks.
        showProgress(R.string.login_waiting_msg);
        doLogin(phone, code);
    }

    protected abstract void doLogin(String phone, String code);

    private boolean isPhoneValid(String phone) {
        return StringUtils.isValidPhone(phone);
    }

    private boolean isPasswordValid(String password) {
        // Only the length is checked, so any 4 or more characters pass.
        return password.length() >= 4;
    }

    private void showPhoneHistory(List<String> history) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, history);
        if(phoneInput != null) {
            phoneInput.setAdapter(adapter);
        }
    }

    private void loginWithWeChat() {
        // A block reported by the diagnose manager for the value 2 ends the tap silently, with no
        // toast.
        if(diagnoseManager.isBlocked(2)) {
            return;
        }

        if (!agreementCheck.isChecked()) {
            showToastRes(R.string.login_not_check_agreement);
            return;
        }

        // Disabled to stop repeated OAuth requests. Every later outcome (not installed, complete,
        // error, cancel or an empty profile) enables it again.
        wechatLoginButton.setEnabled(false);
        IWXAPI api = BaseApplication.getInstance().wxApi;
        if (api != null && api.isWXAppInstalled()) {
            umSocialService.doOauthVerify(this, SHARE_MEDIA.WEIXIN, this);
        } else {
            showToastRes(R.string.login_wechat_not_installed);
            wechatLoginButton.setEnabled(true);
        }
    }

    private void handleWeChatUser(WeChatRegisterRequest.WeChatUserInfo data) {
        // A null profile is handled the same way as the user cancelling WeChat OAuth.
        if (data == null) {
            onCancel(SHARE_MEDIA.WEIXIN);
        } else {
            accountManager.loginByRequest(data).subscribe(new PhoneCheckCallback(this));
        }
    }

    void handleLogin(UserEntity data) {
        showProgress(R.string.login_waiting_msg);
        // The stored user is updated first; LoginDoneCallback then decides between the member-info
        // editor and the dashboard.
        accountManager.updateUser(data).subscribe(new LoginDoneCallback(this));
    }

    final void bindPhone() {
        Intent intent = new Intent(this, BindPhoneActivity.class);
        // Request code 1 identifies the phone-binding screen in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                // Binding succeeded, so login continues with the session's current user rather
                // than anything from the result intent.
                handleLogin(SessionManager.getInstance().getUser());
            }
            else {
                SessionManager.getInstance().onHidden();
            }
        }
        else {
            // Other request codes go to BaseActivity untouched.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
        showToastRes(R.string.login_wechat_oauth_start);
    }

    @Override
    public void onComplete(Bundle bundle, SHARE_MEDIA share_media) {
        showProgress(R.string.login_waiting_msg);
        wechatLoginButton.setEnabled(true);
        // OAuth only authorises; the profile fields come from this second call, which reports to
        // wechatInfoListener.
        umSocialService.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, wechatInfoListener);
    }

    @Override
    public void onError(SocializeException e, SHARE_MEDIA share_media) {
        showToastRes(R.string.login_wechat_oauth_failed);
        wechatLoginButton.setEnabled(true);
        Logger.error("WeChat login error(" + e.getErrorCode() + ")", e);
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
        showToastRes(R.string.login_cancel_wechat_oauth);
        wechatLoginButton.setEnabled(true);
    }
    
    private SocializeListeners.UMDataListener wechatInfoListener = new SocializeListeners.UMDataListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(int status, Map<String, Object> info) {
            // Only status 200 with a non-empty map builds a profile. A non-200 status goes through
            // onError with that status, and 200 with an empty map shows the no-connection toast.
            if (status == 200 && info != null && info.size() > 0) {
                WeChatRegisterRequest.WeChatUserInfo data = new WeChatRegisterRequest.WeChatUserInfo();

                // Fields missing from the map stay unset on the request object.
                Object avatar = info.get("headimgurl");
                if(avatar != null) {
                    data.avatar = avatar.toString();
                }
                Object name = info.get("nickname");
                if(name != null) {
                    data.displayName = name.toString();
                }
                Object sex = info.get("sex");
                if(sex != null) {
                    data.gender = sex.toString();
                }

                Object unionId = info.get("unionid");
                if(unionId != null) {
                    data.unionId = unionId.toString();
                }

                // The digest is taken over unionId followed by avatar. If either is missing, Java
                // string concatenation inserts the text "null" in its place.
                data.signature = DigestUtil.hexDigest(data.unionId + data.avatar);
                handleWeChatUser(data);

            }
            else if (status != 200) {
                onError(new SocializeException(status, "WeChat login error (" + status + ")"),
                        SHARE_MEDIA.WEIXIN);
            }
            else {
                showToastRes(R.string.http_error_cannot_connect_internet);
                wechatLoginButton.setEnabled(true);
            }
        }
    };

    /**
     * Inner, not static, so each instance needs an enclosing BaseLoginActivity. A user with a
     * weight of zero or less is sent to the member-info editor; only a positive weight reaches
     * onWeightOk.
     */
    public abstract class WeightCheckCallback extends HttpCallback<Object> {

        @Override
        protected final void onSuccess(Object data) {
            if (SessionManager.getInstance().getUser().getWeight() <= 0) {
                SessionManager.openMemberInfoEdit(BaseLoginActivity.this);
            }
            else {
                onWeightOk();
            }
        }

        protected abstract void onWeightOk();
    }
}
