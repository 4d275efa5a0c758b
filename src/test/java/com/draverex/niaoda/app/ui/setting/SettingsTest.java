/*
 * Exercises the settings area against the stub API server: changing the password by SMS code,
 * binding and changing the phone, binding WeChat, help pages, clearing the cache, update download
 * and install, and the hidden diagnostics entry. Each test starts its own server, usually signs a
 * user in, and reaches screens through the dashboard drawer via settings. The helpers click and
 * then settle, so work queued by a tap has run before the next assertion, and answer waits for a
 * dialog fragment under a tag, checks its message and presses a button. The After hook clears the
 * WeChat profile that bindWeChat installs so it cannot carry into later tests.
 */
package com.draverex.niaoda.app.ui.setting;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.app.AlertDialog;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.request.WeChatRegisterRequest;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.diagnose.DiagnoseActivity;
import com.draverex.niaoda.app.ui.login.ChangeMobile2Activity;
import com.draverex.niaoda.app.ui.login.ChangeMobile3Activity;
import com.draverex.niaoda.app.ui.login.ChangeMobileActivity;
import com.draverex.niaoda.app.ui.login.NewLoginActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.SharedPrefs;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubserver.ApiServer;

import static com.draverex.niaoda.TestSupport.installWeChat;
import static com.draverex.niaoda.TestSupport.next;
import static com.draverex.niaoda.TestSupport.settle;
import static com.draverex.niaoda.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by each test; tests inspect its user store and file host directly.
     */
    private ApiServer server;

    @After
    public void noWeChat() {
        // Clears the WeChat profile given to the share service, whether or not a test set one.
        UMServiceFactory.setPlatformInfo(SHARE_MEDIA.WEIXIN, null);
    }

    @Test
    public void changePasswordWithCodeThenLogInWithIt() {
        server = TestSupport.server();
        Map<String, Object> user = TestSupport.signIn("13800000001", "old-pass", "小明");
        click(settings(), R.id.setting_change_code);
        ChangeCodeActivity screen = next(ChangeCodeActivity.class);
        assertEquals("13800000001", text(screen, R.id.changecode_phonenum));
        type(screen, R.id.new_password, "new-pass");
        // The server rejects "000000", so the first try shows the verify-code error and the stored
        // password stays "old-pass".
        type(screen, R.id.verificationcode_edt, "000000");
        click(screen, R.id.btn_changecode_ok);
        answer(screen, "AlertDialog", DialogInterface.BUTTON_POSITIVE, R.string.http_error_verify_code_error);
        assertEquals("old-pass", user.get("password"));

        // Asks for a real code; in test mode the app fills the field itself, which requestCode
        // waits for.
        requestCode(screen, R.id.get_verifycode, R.id.verificationcode_edt);
        click(screen, R.id.btn_changecode_ok);
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.change_code_success), ShadowToast.getTextOfLatestToast());
        assertEquals("new-pass", user.get("password"));
        // After the change the session key still equals the server record's key, so the user stays
        // signed in.
        assertEquals(user.get("key"), SessionManager.getInstance().getKey());

        // Dropping the session and logging in again shows the server accepts the new password; the
        // display name proves the right account came back.
        SessionManager.getInstance().clearSession();
        // A one-element array lets the subscribe lambda flip a flag that waitFor polls.
        boolean[] done = new boolean[1];
        SessionManager.getInstance().loginByPassword("13800000001", "new-pass").subscribe(r -> done[0] = true);
        waitFor(() -> done[0]);
        assertEquals("小明", SessionManager.getInstance().getDisplayName());
    }

    @Test
    public void accountWithoutPhoneBindsOne() {
        server = TestSupport.server();
        // A WeChat profile with no mobile, so logging in with it creates an account without a
        // phone.
        WeChatRegisterRequest.WeChatUserInfo info = new WeChatRegisterRequest.WeChatUserInfo();
        info.unionId = "union-1";
        info.displayName = "小红";
        info.gender = "2";
        info.avatar = "http://wx.example/a.png";
        info.signature = "s";
        boolean[] done = new boolean[1];
        // updateUser runs only after the login response arrives, so the session holds this user
        // before settings opens.
        SessionManager.getInstance().loginByRequest(info)
                .flatMap(r -> SessionManager.getInstance().updateUser(r.getData()))
                .subscribe(r -> done[0] = true);
        waitFor(() -> done[0]);
        SettingListActivity settings = settings();
        click(settings, R.id.setting_change_code);
        // Without a phone, the password change is refused with a toast instead of opening its
        // screen.
        assertEquals(settings.getString(R.string.need_bind_phone), ShadowToast.getTextOfLatestToast());

        click(settings, R.id.setting_bind_account);
        AccountBindActivity bind = next(AccountBindActivity.class);
        // The account starts with the phone row unbound and the WeChat row bound.
        assertEquals(bind.getString(R.string.bind_not_yet), text(bind, R.id.phonebindtxt));
        assertEquals(bind.getString(R.string.bind_already), text(bind, R.id.wxbindtxt));
        click(bind, R.id.bind_phone);
        BindPhoneActivity phone = next(BindPhoneActivity.class);
        type(phone, R.id.bind_phonenum, "13900000002");
        requestCode(phone, R.id.bind_get_verify_code_btn, R.id.verify_code_edt);
        click(phone, R.id.btn_bind_phone);
        waitFor(phone::isFinishing);
        // The bind screen refreshes its rows after the phone screen finishes, so the test settles
        // before reading them.
        settle();
        assertEquals(bind.getString(R.string.bind_already), text(bind, R.id.phonebindtxt));
        // The server record is found by its union id, since it had no mobile to look it up by.
        assertEquals("13900000002", server.store.userByField("union_id", "union-1").get("mobile"));
        assertEquals("13900000002", SessionManager.getInstance().getMobile());
    }

    @Test
    public void changePhoneWhileLoggedIn() {
        server = TestSupport.server();
        // Another account already owns 13800000009, so the first change attempt must hit the
        // phone-existed error.
        server.store.addUser("13800000009", "x", "别人");
        Map<String, Object> user = TestSupport.signIn("13800000001", "secret", "小明");
        click(settings(), R.id.setting_bind_account);
        AccountBindActivity bind = next(AccountBindActivity.class);
        click(bind, R.id.bind_phone);
        // A user who already has a phone is asked through a NormalDialog to change the mobile
        // instead of binding one.
        answer(bind, "NormalDialog", DialogInterface.BUTTON_POSITIVE, R.string.bind_phone_change_mobile_prompt);
        ChangeMobile2Activity step2 = next(ChangeMobile2Activity.class);
        // The step tips stay hidden in this signed-in flow but are shown in the logged-out card
        // flow below.
        assertEquals(View.GONE, step2.findViewById(R.id.steps_tips).getVisibility());
        type(step2, R.id.login_phone_input, "13800000009");
        type(step2, R.id.login_code_input, "123456");
        click(step2, R.id.bind_phone_button);
        answer(step2, "AlertDialog", DialogInterface.BUTTON_POSITIVE, R.string.login_change_mobile_phone_existed);

        type(step2, R.id.login_phone_input, "13900000003");
        requestCode(step2, R.id.login_get_verify_code_btn, R.id.login_code_input);
        ((TextView) step2.findViewById(R.id.login_phone_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        ChangeMobile3Activity step3 = next(ChangeMobile3Activity.class);
        // The server record already holds the new number when step 3 opens.
        assertEquals("13900000003", user.get("mobile"));
        assertEquals("13900000003", text(step3, R.id.change_mobile_new_view));
        click(step3, R.id.change_mobile_login_button);
        // The login button on step 3 ends the session; once no user is held the login screen opens
        // with the new number filled in.
        waitFor(() -> !SessionManager.getInstance().hasUser());
        settle();
        NewLoginActivity login = next(NewLoginActivity.class);
        assertEquals("13900000003", text(login, R.id.login_phone_input));
        assertTrue(SessionManager.getInstance().needsLogin());
    }

    @Test
    public void changePhoneByMemberCardWhileLoggedOut() {
        server = TestSupport.server();
        // Added to the server only, so the dashboard starts logged out; the record carries a
        // member map with the card code used below.
        Map<String, Object> user = server.store.addUser("13800000001", "secret", "小明");
        DashboardActivity dashboard = TestSupport.dashboard();
        click(dashboard, R.id.member_login_in_btn);
        click(next(NewLoginActivity.class), R.id.change_mobile_label_view);
        ChangeMobileActivity step1 = next(ChangeMobileActivity.class);
        // The server has no member with this card number, so the check fails with the
        // card-not-exist message.
        type(step1, R.id.change_mobile_card_no_input, "800000000000");
        click(step1, R.id.check_card_no_button);
        answer(step1, "AlertDialog", DialogInterface.BUTTON_POSITIVE, R.string.login_change_mobile_card_not_exist);

        String card = (String) ((Map<?, ?>) user.get("member")).get("card_code");
        type(step1, R.id.change_mobile_card_no_input, card);
        ((TextView) step1.findViewById(R.id.change_mobile_card_no_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        ChangeMobile2Activity step2 = next(ChangeMobile2Activity.class);
        assertEquals(View.VISIBLE, step2.findViewById(R.id.steps_tips).getVisibility());
        type(step2, R.id.login_phone_input, "13900000004");
        requestCode(step2, R.id.login_get_verify_code_btn, R.id.login_code_input);
        click(step2, R.id.bind_phone_button);
        ChangeMobile3Activity step3 = next(ChangeMobile3Activity.class);
        // The change reaches the server record that was added at the start.
        assertEquals("13900000004", user.get("mobile"));
        click(step3, R.id.change_mobile_login_button);
        assertEquals("13900000004", text(next(NewLoginActivity.class), R.id.login_phone_input));
    }

    @Test
    public void bindWeChat() throws Exception {
        server = TestSupport.server();
        Map<String, Object> user = TestSupport.signIn("13800000001", "secret", "小明");
        click(settings(), R.id.setting_bind_account);
        AccountBindActivity bind = next(AccountBindActivity.class);
        assertEquals(bind.getString(R.string.bind_not_yet), text(bind, R.id.wxbindtxt));
        click(bind, R.id.bind_weixin);
        // Before WeChat is installed, binding stops at a toast and the row stays unbound.
        assertEquals(bind.getString(R.string.login_wechat_not_installed), ShadowToast.getTextOfLatestToast());

        // installWeChat makes the client appear installed, and the share service then hands back
        // this profile map when the bind is authorised.
        installWeChat();
        Map<String, Object> profile = new HashMap<>();
        profile.put("openid", "open-7");
        profile.put("unionid", "union-7");
        profile.put("nickname", "微信小明");
        profile.put("headimgurl", "http://wx.example/head.png");
        profile.put("sex", 1);
        UMServiceFactory.setPlatformInfo(SHARE_MEDIA.WEIXIN, profile);
        click(bind, R.id.bind_weixin);
        // Binding finishes asynchronously, so the test waits for the WeChat row to change.
        waitFor(() -> bind.getString(R.string.bind_already).equals(text(bind, R.id.wxbindtxt)));
        assertEquals(bind.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());
        // The server stores the profile's unionid and openid keys as union_id and open_id on the
        // signed-in user.
        assertEquals("union-7", user.get("union_id"));
        assertEquals("open-7", user.get("open_id"));
        assertEquals("union-7", SessionManager.getInstance().getUser().getUnionId());
    }

    @Test
    public void settingsPagesVersionAndClearCache() throws Exception {
        server = TestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        File image = new File(FileUtils.getCacheDir(context), "a.jpg");
        File avatar = new File(FileUtils.getAvatarCacheDir(context), "b.jpg");
        // Writes 3000 and 2000 bytes into two separate cache directories; the cache row is
        // expected to show their sum, formatFileSize of 5000.
        Files.write(image.toPath(), new byte[3000]);
        Files.write(avatar.toPath(), new byte[2000]);
        SettingListActivity settings = settings();
        assertEquals("V1.0.0", text(settings, R.id.setting_version));
        // The cache size is worked out asynchronously, so the row is polled until it matches.
        waitFor(() -> Formatter.formatFileSize(context, 5000).equals(text(settings, R.id.setting_cache)));

        click(settings, R.id.setting_common_question);
        // Each help page opens WebViewActivity with the HTML base URL plus the page name and the
        // page's title resource.
        assertPage(settings, HostConfig.getHtmlUrl() + "faq.html", R.string.setting_common_question);
        click(settings, R.id.setting_about_us);
        assertPage(settings, HostConfig.getHtmlUrl() + "about.html", R.string.setting_about_us);

        click(settings, R.id.setting_clear_cache);
        // After confirming, the success toast and settle mean both files are deleted and the row
        // shows the size of 0 bytes.
        answer(settings, "NormalDialog", DialogInterface.BUTTON_POSITIVE, R.string.setting_clear_cache_confirm_msg);
        waitFor(() -> settings.getString(R.string.setting_clear_cache_success_msg).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(image.exists() || avatar.exists());
        assertEquals(Formatter.formatFileSize(context, 0), text(settings, R.id.setting_cache));
    }

    @Test
    public void updateCheckDownloadsAndInstallsNewerVersion() throws Exception {
        server = TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        SettingListActivity settings = settings();
        // A latest version equal to the app's own "1.0.0" gives the up-to-date toast and no
        // dialog.
        server.files.latestVersion = "1.0.0";
        click(settings, R.id.setting_check_update);
        waitFor(() -> "当前为最新版本".equals(ShadowToast.getTextOfLatestToast()));

        server.files.latestVersion = "1.0.1";
        click(settings, R.id.setting_check_update);
        // Passing -1 skips the message check and just accepts the update dialog.
        answer(settings, "NormalDialog", DialogInterface.BUTTON_POSITIVE, -1);
        // The app keeps the download id under this key in the "everlive" preferences; it is read
        // back to find the queued request.
        long id = SharedPrefs.getLong("everlive", "update_download_id");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals(server.hostUrl() + "/download/niaoda-1.0.1.apk", request.getUri().toString());

        // The system's download: the stand-in's file lands where the request asked.
        File apk = new File(request.getDestination().getPath());
        // Fetches the APK from the stub server and writes it to the destination the request named.
        try (InputStream in = new URL(request.getUri().toString()).openStream();
             FileOutputStream out = new FileOutputStream(apk)) {
            out.write(in.readAllBytes());
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The installed package and the downloaded archive are given the same signatures, so they
        // match.
        Signature[] signatures = {new Signature("0102030405")};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        // A completion broadcast for a different id, id + 1, must be ignored and start nothing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The broadcast for the saved id starts the installer for the downloaded file.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(manager.getUriForDownloadedFile(id), install.getData());
        // The installer is granted read access to the content URI of the download.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void diagnosticsOpenOnlyAfterFiveQuickTaps() {
        server = TestSupport.server();
        TestSupport.signIn("13800000001", "secret", "小明");
        SettingListActivity settings = settings();
        Application app = RuntimeEnvironment.getApplication();
        // Four quick taps start a series on the hidden button without reaching five.
        for (int i = 0; i < 4; i++) {
            click(settings, R.id.diagnose_hidden_btn);
        }
        // While a series is under way, a tap on logout is held back.
        click(settings, R.id.exit);
        // No logout confirmation was shown under the NormalDialog tag.
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("NormalDialog"));
        // Idling 1500 ms lets the unfinished series lapse, so the single tap that follows starts a
        // new count and opens nothing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        click(settings, R.id.diagnose_hidden_btn);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Four more quick taps make five in one series, which opens diagnostics showing the API
        // URL.
        for (int i = 0; i < 4; i++) {
            click(settings, R.id.diagnose_hidden_btn);
        }
        DiagnoseActivity diagnose = next(DiagnoseActivity.class);
        assertTrue(text(diagnose, R.id.diagnose_info).contains(HostConfig.getApiUrl()));
    }

    /** The drawer's settings row on the dashboard of a later run. */
    private SettingListActivity settings() {
        // Opens settings from the drawer and returns the SettingListActivity started next.
        DashboardActivity dashboard = TestSupport.dashboard();
        click(dashboard, R.id.home_left_menu_settings);
        return next(SettingListActivity.class);
    }

    /** Taps the button that asks for an SMS code; test mode fills the code in. */
    private static void requestCode(Activity screen, int button, int codeField) {
        // Clearing the field first lets the wait tell a new code from text left over from an
        // earlier attempt.
        type(screen, codeField, "");
        click(screen, button);
        waitFor(() -> !text(screen, codeField).isEmpty());
    }

    /** Presses a button of the dialog shown under the tag, after checking its message. */
    private static void answer(FragmentActivity screen, String tag, int button, int message) {
        // Dialogs appear asynchronously, so both the fragment and its showing dialog are awaited
        // before use.
        waitFor(() -> dialog(screen, tag) != null && dialog(screen, tag).isShowing());
        AlertDialog dialog = dialog(screen, tag);
        // A message of -1 means the dialog's text is not checked.
        if (message != -1) {
            TextView view = dialog.findViewById(android.R.id.message);
            assertEquals(screen.getString(message), view.getText().toString());
        }
        // Presses the dialog's own button and settles so its handler's work finishes before
        // returning.
        dialog.getButton(button).performClick();
        settle();
    }

    private static AlertDialog dialog(FragmentActivity screen, String tag) {
        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // Null while no fragment is under the tag; the fragment's dialog is used as an
        // AlertDialog.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void assertPage(Activity screen, String url, int title) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The URL and title travel as extras of the WebViewActivity intent.
        assertEquals(url, intent.getStringExtra("me.everlive.common.URL"));
        assertEquals(title, intent.getIntExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", 0));
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Every click settles, so the next step sees the UI after the tap.
        settle();
    }

    private static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
