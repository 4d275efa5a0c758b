/*
 * Shows whether the signed-in user has a phone number and a WeChat account bound, and starts
 * either binding. The user is read once from SessionManager in onCreate, and that one object
 * drives both the labels and which click handlers get attached. Phone binding happens in another
 * screen: BindPhoneActivity for a user with no mobile, or ChangeMobile2Activity after a
 * confirmation dialog. An EmptyModel posted on RxBus then flips the phone label here. WeChat
 * binding runs in place as a chain: OAuth through the Umeng social service, then a profile fetch,
 * then SessionManager.bindUnion, with the label updated on success.
 */
package com.draverex.niaoda.app.ui.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.event.EmptyModel;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.app.ui.login.ChangeMobile2Activity;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.util.DigestUtil;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.thridparty.BaseApplication;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class AccountBindActivity extends SwipeBackActivity {

    private RelativeLayout bindPhoneLayout;
    private RelativeLayout bindWeixinLayout;
    private TextView phoneBindText;
    private TextView wxBindText;
    /**
     * Held from onCreate until onDestroy so the bus subscriber, which writes to this activity's
     * views, can be released when the screen goes away.
     */
    private Subscription subscription;

    /**
     * Taken once in onCreate and not reloaded here, so the mobile and unionId checks in the click
     * handlers see the values as they were at creation.
     */
    private UserEntity user;
    private UMSocialService socialService;

    /**
     * These fields are filled from the WeChat profile map just before bindUnion is called; they
     * only carry values into that call.
     */
    private String openId;
    private String headImgUrl;
    private String unionId;
    private String bindSign;
    private String nickname;
    private String sex;
    private String extraInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_bind_activity);
        setTitle(R.string.setting_bind_account);
        // This must be read before initViews and refreshBindState, because both dereference user.
        user = SessionManager.getInstance().getUser();
        this.socialService = UMServiceFactory.getUMSocialService("com.umeng.login");
        initViews();
        refreshBindState(user);
        // 订阅绑定事件
        this.subscribeBindEvent();
        AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "账号绑定界面", "进入账号绑定界面");
    }

    private void subscribeBindEvent() {

        // It reacts to any EmptyModel posted on the bus, not only the one from BindPhoneActivity.
        // Delivery is moved to the main thread because the handler touches views.
        this.subscription = RxBus.getInstance()
                .toObservable(EmptyModel.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new IgnoreErrorSubscriber() {
                    @Override
                    public void onNext(Object event) {
                        onBindEvent((EmptyModel) event);
                    }

                    public void onBindEvent(EmptyModel model) {
                        phoneBindText.setText(R.string.bind_already);
                        // Removing the listener stops a further tap from reopening the phone flow
                        // once the bound label is shown.
                        bindPhoneLayout.setOnClickListener(null);
                    }
                });
    }

    private void unsubscribeBindEvent() {
        RxBus.unsubscribeQuietly(this.subscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing here means events posted after destruction no longer reach these views.
        unsubscribeBindEvent();
        AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "账号绑定界面", "退出账号绑定界面");
    }

    private void initViews() {
        phoneBindText = (TextView) findViewById(R.id.phonebindtxt);
        wxBindText = (TextView) findViewById(R.id.wxbindtxt);
        bindPhoneLayout = (RelativeLayout) findViewById(R.id.bind_phone);
        bindPhoneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The check runs at click time against the creation snapshot. A blank mobile opens
                // BindPhoneActivity directly; otherwise the user must confirm in a dialog before
                // moving on to ChangeMobile2Activity.
                if (StringUtils.isBlank(user.getMobile())) {
                    AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "账号绑定界面", "点击手机号绑定按钮");
                    Intent intent = new Intent(AccountBindActivity.this, BindPhoneActivity.class);
                    startActivity(intent);
                } else {
                    AccountBindActivity.this.showNormalDialog(
                            -1,
                            R.string.bind_phone_change_mobile_prompt,
                            R.string.btn_cancel_text,
                            R.string.login_change_mobile_btn,
                            new DialogCallback.ButtonListener() {
                                // Only the positive button acts; the negative and neutral
                                // callbacks do nothing.
                                @Override
                                public void onPositiveClick(DialogInterface dialog, Object tag) {
                                    Intent intent = new Intent(AccountBindActivity.this, ChangeMobile2Activity.class);
                                    startActivity(intent);
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog, Object tag) {

                                }

                                @Override
                                public void onNeutralClick(DialogInterface dialog, Object tag) {

                                }
                            });
                }
            }
        });
        bindWeixinLayout = (RelativeLayout) findViewById(R.id.bind_weixin);
        // The WeChat row gets a handler only when no unionId is known. A user who is already bound
        // gets no click handler at all.
        if (StringUtils.isBlank(user.getUnionId())) {
            bindWeixinLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "账号绑定界面", "点击微信绑定按钮");
                    bindWeixin();
                }
            });
        }
    }

    /**
     * Each label is set purely from blankness: a blank mobile or unionId shows bind_not_yet, and
     * anything else shows bind_already.
     */
    private void refreshBindState(UserEntity user) {
        if (StringUtils.isBlank(user.getMobile())) {
            phoneBindText.setText(R.string.bind_not_yet);
        } else {
            phoneBindText.setText(R.string.bind_already);
        }
        if (StringUtils.isBlank(user.getUnionId())) {
            wxBindText.setText(R.string.bind_not_yet);
        } else {
            wxBindText.setText(R.string.bind_already);
        }
    }

    /**
     * Three async steps are chained: OAuth via doOauthVerify, the profile fetch via
     * getPlatformInfo, then bindUnion on the server. Every completion, error or cancel of the
     * OAuth step ends in finishAuth, which hides the progress dialog shown at the start.
     */
    private void bindWeixin() {
        IWXAPI iwxAPI = BaseApplication.getInstance().wxApi;
        // A null API object or a missing WeChat app skips the whole flow and only shows a toast.
        if (iwxAPI != null && iwxAPI.isWXAppInstalled()) {
            showProgress(R.string.login_wechat_oauth_start);
            socialService.doOauthVerify(this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
                @Override
                public void onComplete(Bundle value, SHARE_MEDIA platform) {
                    //获取微信信息
                    socialService.getPlatformInfo(AccountBindActivity.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(int status, Map<String, Object> info) {
                            // Progress is hidden before the status check, so a non-200 status or a
                            // null map ends the flow with nothing further shown.
                            finishAuth();
                            if (status == 200 && info != null) {
                                openId = stringOf(info.get("openid"));
                                headImgUrl = stringOf(info.get("headimgurl"));
                                unionId = stringOf(info.get("unionid"));
                                // The signature is the hex digest of unionId followed by
                                // headImgUrl. Because stringOf has already turned missing fields
                                // into empty strings, the input never contains the text "null".
                                bindSign = DigestUtil.hexDigest(unionId + headImgUrl);
                                nickname = stringOf(info.get("nickname"));
                                sex = stringOf(info.get("sex"));
                                extraInfo = "";

                                SessionManager.getInstance().bindUnion(bindSign, headImgUrl, unionId, openId, nickname, sex, extraInfo)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new BaseActivity.HttpCallback<Object>() {
                                            @Override
                                            protected void onSuccess(Object o) {
                                                showToastRes(R.string.bind_success);
                                                wxBindText.setText(R.string.bind_already);
                                                // Clearing the listener prevents a second bind from
                                                // starting for an account that is now bound.
                                                bindWeixinLayout.setOnClickListener(null);
                                            }
                                        });
                            }
                        }
                    });
                }

                @Override
                public void onError(SocializeException e, SHARE_MEDIA platform) {
                    finishAuth();
                }

                @Override
                public void onCancel(SHARE_MEDIA shareMedia) {
                    finishAuth();
                }

                @Override
                public void onStart(SHARE_MEDIA shareMedia) {

                }

                // This is shared by the complete, error and cancel paths. The dismissal is posted
                // 100 ms later through ActivityStack rather than run at once.
                private void finishAuth() {
                    ActivityStack.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AccountBindActivity.this.dismissProgress();
                        }
                    }, 100);
                }
            });
        } else {
            showToastRes(R.string.login_wechat_not_installed);
        }
    }

    /**
     * It maps null to an empty string and anything else to its toString; for example, an Integer 1
     * becomes "1".
     */
    private static String stringOf(Object value) {
        return value == null ? "" : value.toString();
    }
}
