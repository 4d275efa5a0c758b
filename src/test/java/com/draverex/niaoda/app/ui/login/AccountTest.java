/*
 * Drives the login and account screens end to end under Robolectric against a stub API server that
 * each test starts fresh. The tests tap through password, SMS-code, register and WeChat logins,
 * then check two things: the screen that opens next, and what the server recorded in its request
 * log and user store. The helpers at the bottom find an alert dialog by its message, type into
 * fields, confirm the logout prompt and check that a session is gone on both the client and the
 * server. The WeChat test sets a profile on the WeChat platform, and it is cleared after every
 * test.
 */
package com.draverex.niaoda.app.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.setting.BindPhoneActivity;
import com.draverex.niaoda.app.ui.setting.SettingListActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubserver.ApiServer;

import static com.draverex.niaoda.TestSupport.drag;
import static com.draverex.niaoda.TestSupport.installWeChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs after every test, including failing ones, so the profile set in the WeChat test is gone
     * before the next test starts.
     */
    @After
    public void forgetWeChat() {
        UMServiceFactory.setPlatformInfo(SHARE_MEDIA.WEIXIN, null);
    }

    @Test
    public void passwordLoginOpensDashboardWithName() {
        ApiServer server = TestSupport.server();
        // A nonzero weight lets login go straight to the dashboard; the zero-weight test shows
        // that a user without a weight is sent to MemberInfoEditActivity first.
        server.store.addUser("13800000001", "secret1", "小明").put("weight", 60);
        // the screen the guide's last page opens, then its password login
        LoginActivity sms = TestSupport.start(LoginActivity.class, null);
        sms.findViewById(R.id.login_normal_sign_in_btn).performClick();
        NormalLoginActivity login = TestSupport.next(NormalLoginActivity.class);

        type(login, R.id.login_phone_input, "13800000001");
        type(login, R.id.login_code_input, "secret1");
        login.findViewById(R.id.sign_in_button).performClick();

        assertEquals("小明", drawerName(TestSupport.next(DashboardActivity.class)));
        // This proves the password screen used the login endpoint; the SMS paths below go through
        // register instead.
        assertTrue(server.requests.contains("POST /api/login/login"));
    }

    @Test
    public void smsCodeLoginKeepsCountdownAndOpensDashboard() {
        ApiServer server = TestSupport.server();
        // No password is stored for this user, so reaching the dashboard depends on the code path
        // alone.
        server.store.addUser("13800000002", null, "小红").put("weight", 50);
        DashboardActivity dashboard = TestSupport.dashboard();
        dashboard.findViewById(R.id.member_login_in_btn).performClick();
        NewLoginActivity login = TestSupport.next(NewLoginActivity.class);
        login.findViewById(R.id.tab_verify_login).performClick();

        type(login, R.id.login_phone_input, "13800000002");
        TextView codeButton = login.findViewById(R.id.login_get_verify_code_btn);
        codeButton.performClick();
        TextView codeInput = login.findViewById(R.id.login_code_input);
        // Polls until the code field holds six characters; the main looper has not been advanced
        // yet, so the countdown still shows its first value.
        TestSupport.waitFor(() -> codeInput.length() == 6);
        assertFalse(codeButton.isEnabled());
        assertEquals("60秒后重新获取", codeButton.getText().toString());
        // Advancing the paused main looper by exactly one second ticks the countdown once, from 60
        // to 59, while the entered code stays in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后重新获取", codeButton.getText().toString());

        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals("小红", drawerName(TestSupport.next(DashboardActivity.class)));
        assertTrue(server.requests.contains("POST /api/user/register"));
    }

    @Test
    public void failedLoginsShowServerMessageAndStay() {
        ApiServer server = TestSupport.server();
        server.store.addUser("13800000003", "secret3", "小刚");
        NewLoginActivity login = TestSupport.start(NewLoginActivity.class, null);
        type(login, R.id.login_phone_input, "13800000003");
        type(login, R.id.login_code_input, "wrong-password");
        // without the agreement nothing is sent
        login.findViewById(R.id.login_agreement).performClick();
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.login_agreement).performClick();
        login.findViewById(R.id.sign_in_button).performClick();
        TestSupport.waitFor(() -> dialog("手机号或密码错误") != null);
        // Exactly one login POST means the attempt blocked by the agreement sent no request.
        assertEquals(1, server.requests.stream().filter("POST /api/login/login"::equals).count());

        // the guide's SMS screen sends its code as a code
        LoginActivity sms = TestSupport.start(LoginActivity.class, null);
        // The same user who has a password gets the code error here, not the password error,
        // because this screen posts to register.
        type(sms, R.id.login_phone_input, "13800000003");
        type(sms, R.id.login_code_input, "123456");
        sms.findViewById(R.id.sign_in_button).performClick();
        TestSupport.waitFor(() -> dialog("验证码错误") != null);
        assertTrue(server.requests.contains("POST /api/user/register"));

        // Neither failure may start an activity or leave a user in the session.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(SessionManager.getInstance().hasUser());
    }

    @Test
    public void registerThenBodyProfileSavesToServer() {
        ApiServer server = TestSupport.server();
        LoginActivity login = TestSupport.start(LoginActivity.class, null);
        login.findViewById(R.id.register_btn).performClick();
        RegisterActivity register = TestSupport.next(RegisterActivity.class);
        type(register, R.id.register_phone_input, "13800000004");
        register.findViewById(R.id.register_send_code_btn).performClick();
        TextView codeInput = (TextView) register.findViewById(R.id.register_code_input);
        // The code field must be filled before the password is typed and the confirm button
        // tapped.
        TestSupport.waitFor(() -> codeInput.length() == 6);
        type(register, R.id.register_password_input, "secret4");
        register.findViewById(R.id.register_confirm_btn).performClick();

        MemberInfoEditActivity edit = TestSupport.next(MemberInfoEditActivity.class);
        edit.findViewById(R.id.checkBox_male).performClick();
        // Drags are relative offsets; the label and the stored values below show they land on
        // height 175 and weight 62.
        drag(edit.findViewById(R.id.seekBar_height), 10);
        drag(edit.findViewById(R.id.seekBar_weight), 120);
        // Stripping every non-digit makes the check independent of the unit text around the
        // number.
        assertEquals("62", ((TextView) edit.findViewById(R.id.weight_label)).getText().toString().replaceAll("\\D", ""));
        edit.findViewById(R.id.confirm_btn).performClick();
        TestSupport.next(DashboardActivity.class);

        Map<String, Object> user = server.store.userByField("mobile", "13800000004");
        assertEquals(175, user.get("height"));
        assertEquals(62, user.get("weight"));
        // Gender 1 is what ticking the male box stores.
        assertEquals(1, user.get("gender"));
        // The password typed at registration is the one the server keeps.
        assertEquals("secret4", user.get("password"));
    }

    @Test
    public void zeroWeightLoginOpensBodyProfileKeepingBirthday() {
        ApiServer server = TestSupport.server();
        // No weight is set, so login goes to the body profile screen rather than the dashboard.
        Map<String, Object> user = server.store.addUser("13800000009", "secret9", "小芳");
        user.put("birthdate", "1990-05-01");
        NormalLoginActivity login = TestSupport.start(NormalLoginActivity.class, null);
        type(login, R.id.login_phone_input, "13800000009");
        type(login, R.id.login_code_input, "secret9");
        login.findViewById(R.id.sign_in_button).performClick();

        MemberInfoEditActivity edit = TestSupport.next(MemberInfoEditActivity.class);
        // Confirming untouched sends the screen's defaults: the stored birthdate must survive, and
        // weight becomes 50.
        edit.findViewById(R.id.confirm_btn).performClick();
        TestSupport.next(DashboardActivity.class);
        assertEquals("1990-05-01", user.get("birthdate"));
        assertEquals(50, user.get("weight"));
    }

    @Test
    public void birthdayPickerTurnedWithTheScreenClosesOnItsPick() {
        TestSupport.server();
        TestSupport.signIn("13800000001", "secret1", "小明");
        // setup() takes the activity through create, start and resume, so the birthday view is
        // laid out and clickable.
        ActivityController<MemberInfoEditActivity> controller = Robolectric.buildActivity(MemberInfoEditActivity.class).setup();
        TextView birthday = controller.get().findViewById(R.id.birthday_view);
        String shown = birthday.getText().toString();
        birthday.performClick();
        TestSupport.settle();
        // The screen turns with the picker open: the picker comes back and a pick closes it.
        controller.recreate();
        TestSupport.settle();
        // The picker is found again by its tag on the recreated activity's fragment manager; a
        // null result here would fail the cast below.
        DialogFragment picker = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("DateTimePickerDialog");
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // After the positive button, no fragment remains under the tag, and the birthday text is
        // unchanged because nothing was picked.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("DateTimePickerDialog"));
        assertEquals(shown, ((TextView) controller.get().findViewById(R.id.birthday_view)).getText().toString());
    }

    @Test
    public void weChatLoginWithoutMobileBindsPhoneThenBodyProfile() throws Exception {
        ApiServer server = TestSupport.server();
        installWeChat();
        Map<String, Object> profile = new HashMap<>();
        profile.put("openid", "o-1");
        profile.put("unionid", "u-1");
        profile.put("nickname", "微信用户");
        profile.put("headimgurl", "http://img.example/a.png");
        profile.put("sex", "1");
        // The profile has no mobile field, which is what sends the login to the phone-binding
        // screen.
        UMServiceFactory.setPlatformInfo(SHARE_MEDIA.WEIXIN, profile);

        NewLoginActivity login = TestSupport.start(NewLoginActivity.class, null);
        login.findViewById(R.id.login_wechat_login_btn).performClick();
        BindPhoneActivity bind = TestSupport.next(BindPhoneActivity.class);
        // The WeChat login has already created a server user, found by unionid and named after the
        // nickname, before any phone is bound.
        assertEquals("微信用户", server.store.userByField("union_id", "u-1").get("display_name"));

        type(bind, R.id.bind_phonenum, "13800000006");
        bind.findViewById(R.id.bind_get_verify_code_btn).performClick();
        TextView codeInput = (TextView) bind.findViewById(R.id.verify_code_edt);
        TestSupport.waitFor(() -> codeInput.length() == 6);
        bind.findViewById(R.id.btn_bind_phone).performClick();
        // Binding ends by finishing the bind screen, so waiting on isFinishing marks the point
        // where the server has the mobile.
        TestSupport.waitFor(bind::isFinishing);
        assertEquals("13800000006", server.store.userByField("union_id", "u-1").get("mobile"));

        // Robolectric does not return results between activities by itself, so the bind screen's
        // result code is handed to the login screen by hand.
        shadowOf(login).receiveResult(new Intent(login, BindPhoneActivity.class), shadowOf(bind).getResultCode(), null);
        // the new user's weight is 0: the body profile comes first
        TestSupport.next(MemberInfoEditActivity.class);
        assertFalse(SessionManager.getInstance().needsLogin());
    }

    @Test
    public void agreementOpensBundledPage() throws Exception {
        TestSupport.server();
        LoginActivity login = TestSupport.start(LoginActivity.class, null);
        login.findViewById(R.id.login_agreement_text).performClick();
        WebViewActivity page = TestSupport.next(WebViewActivity.class);
        TestSupport.settle();
        WebView web = (WebView) page.findViewById(R.id.can_content_view);
        // The agreement is a bundled asset, not a network page.
        assertEquals("file:///android_asset/declare.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset proves the loaded URL points at a file that exists.
        assertNotNull(page.getAssets().open("declare.html"));
    }

    @Test
    public void logoutFromDrawerAndSettingsEndsSession() {
        ApiServer server = TestSupport.server();
        TestSupport.signIn("13800000005", "secret5", "小刚");
        // The key is read before logout, so that afterwards the server can be checked to no longer
        // map it to a user.
        String key = SessionManager.getInstance().getKey();
        DashboardActivity dashboard = TestSupport.dashboard();
        dashboard.findViewById(R.id.home_left_menu_logout).performClick();
        confirm(dashboard);
        DashboardActivity after = TestSupport.next(DashboardActivity.class);
        assertLoggedOut(server, key);
        // A logged-out dashboard shows its login button again.
        assertEquals(View.VISIBLE, after.findViewById(R.id.member_login_in_btn).getVisibility());

        TestSupport.signIn("13800000007", "secret7", "小丽");
        key = SessionManager.getInstance().getKey();
        after.findViewById(R.id.home_left_menu_settings).performClick();
        SettingListActivity settings = TestSupport.next(SettingListActivity.class);
        // a tap series on the hidden diagnostics button holds the logout tap back
        settings.findViewById(R.id.diagnose_hidden_btn).performClick();
        settings.findViewById(R.id.exit).performClick();
        TestSupport.settle();
        // The first exit tap after a diagnostics tap shows no confirm dialog.
        assertNull(dialog(settings.getString(R.string.setting_logout_confirn_msg)));
        // Under Robolectric this moves the clock on two seconds, so the next exit tap is no longer
        // held back.
        SystemClock.sleep(2000);
        settings.findViewById(R.id.exit).performClick();
        confirm(settings);
        TestSupport.next(DashboardActivity.class);
        assertLoggedOut(server, key);
    }

    @Test
    public void expiredSessionAlertLogsOut() {
        ApiServer server = TestSupport.server();
        TestSupport.signIn("13800000008", "secret8", "小军");
        String key = SessionManager.getInstance().getKey();
        // The server drops the session while the client still holds its key, so the next
        // authenticated request is refused.
        server.store.closeSession(key);
        MemberInfoEditActivity edit = TestSupport.start(MemberInfoEditActivity.class, null);
        edit.findViewById(R.id.confirm_btn).performClick();
        TestSupport.waitFor(() -> dialog("登录已失效，请重新登录") != null);
        // The alert's positive button is what ends the local session and returns to the dashboard.
        dialog("登录已失效，请重新登录").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.next(DashboardActivity.class);
        assertLoggedOut(server, key);
    }

    /**
     * Checks both client flags, then that the server no longer maps the old key to any user.
     */
    private static void assertLoggedOut(ApiServer server, String key) {
        assertFalse(SessionManager.getInstance().hasUser());
        assertTrue(SessionManager.getInstance().needsLogin());
        assertNull(server.store.userOfKey(key));
    }

    /**
     * Settles first so the confirm dialog is showing; otherwise dialog() returns null and the
     * button lookup throws.
     */
    private static void confirm(Activity activity) {
        TestSupport.settle();
        dialog(activity.getString(R.string.setting_logout_confirn_msg)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The dialog on screen with this message, if any (the update check may show one too). */
    private static AlertDialog dialog(String message) {
        // Scans every shown dialog, not only the latest, since another dialog can sit on top;
        // String.valueOf keeps a null message from throwing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static String drawerName(DashboardActivity dashboard) {
        return ((TextView) dashboard.findViewById(R.id.member_name_view)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events; listeners on text changes still run.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
