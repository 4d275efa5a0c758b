/*
 * Drives the profile screen under Robolectric against a local stub API server and checks that
 * edits to the name, intro, height and avatar reach both the server's user record and the session.
 * Each test begins with openProfile, which starts the server, signs a user in and opens the
 * profile from the dashboard drawer. The user map it keeps is the record the server updates, so
 * waits and assertions read it directly. Child screens do not deliver results on their own here,
 * so answer hands a finished screen's result code and intent back to the profile and settles
 * before the test looks again.
 */
package com.draverex.niaoda.app.ui.mine;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.ELFragmentActivity;
import com.draverex.niaoda.common.MediaPickerActivity;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.widget.mediapicker.entity.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;

import stubserver.ApiServer;

import static com.draverex.niaoda.TestSupport.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

    /**
     * Extra key under which the single-text edit screen returns its value; editText checks the
     * edit screen's result intent for it before handing that result on.
     */
    private static final String TEXT_RESULT = "com.perkinelmer.pivot.ui.details:SINGLE_TEXT_EDIT_RESULT_KEY";

    /**
     * Replaced by every openProfile call; tests read its file store and host URL.
     */
    private ApiServer server;
    /**
     * Server-side record of the signed-in user, updated as requests arrive, which is why tests can
     * poll it with waitFor.
     */
    private Map<String, Object> user;

    @Test
    public void nameIntroAndHeightReachTheServerAndSurviveARestart() {
        PersonalInfoActivity profile = openProfile();
        editText(profile, R.id.person_name, "明明");
        editText(profile, R.id.person_sign, "爱看荷花");
        // The intro is saved asynchronously, so the test polls the server record instead of
        // asserting at once; the name is only checked later, after the height round trip.
        TestSupport.waitFor(() -> "爱看荷花".equals(user.get("intro")));

        profile.findViewById(R.id.person_height).performClick();
        ELFragmentActivity body = TestSupport.next(ELFragmentActivity.class);
        // Moves the height seek bar by 10 steps; the assertions below expect this to land on 180.
        drag(body.findViewById(R.id.seekBar_height), 10);
        assertTrue(shadowOf(body).clickMenuItem(R.id.action_menu_done));
        // The body screen's result is only set once its done item has been handled, so the test
        // waits for it to finish before passing the result back.
        TestSupport.waitFor(body::isFinishing);
        answer(profile, body);
        assertEquals(180, user.get("height"));
        assertEquals("明明", user.get("display_name"));
        // The profile row shows the saved height with a "cm" suffix, so 180 becomes "180cm".
        assertEquals("180cm", text(profile, R.id.personal_height_txt));

        // A new start reads the user the app kept.
        SessionManager.getInstance().onShown();
        // The session's user must carry all three saved values, showing they were kept on the
        // device and not only sent to the server.
        UserEntity kept = SessionManager.getInstance().getUser();
        assertEquals("明明", kept.getDisplayName());
        assertEquals("爱看荷花", kept.getIntro());
        assertEquals(180, kept.getHeight());
        // Reopens the profile without signing in again, so these rows can only come from the kept
        // user.
        profile = openProfile2();
        assertEquals("明明", text(profile, R.id.personal_name_txt));
        assertEquals("爱看荷花", text(profile, R.id.personal_intro_txt));
    }

    @Test
    public void avatarFromTheAlbumIsCroppedAndUploadedThroughOss() {
        PersonalInfoActivity profile = openProfile();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Row 1 of the avatar sheet is the album, so the profile is expected to start the media
        // picker next.
        pickAvatarSource(profile, 1);
        Intent picker = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());
        // Returns one picked photo under the picker's result key; the profile then starts
        // cropping, which crop handles.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(
                "me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY", (Parcelable) new Photo(1, "/sdcard/me.jpg", 0, 0, 0)));
        crop(profile);

        // The avatar name is empty until the upload and profile update both finish, so the test
        // polls for any non-empty value.
        TestSupport.waitFor(() -> !"".equals(SessionManager.getInstance().getUser().getAvatar()));
        String avatar = SessionManager.getInstance().getUser().getAvatar();
        assertEquals(avatar, user.get("avatar"));
        // Uploaded objects are keyed "user/" plus the avatar name, and the session builds the
        // public URL from the host; a name "a.jpg" gives key "user/a.jpg" and URL host +
        // "/niaoda/user/a.jpg".
        assertTrue(server.files.objects.containsKey("user/" + avatar));
        assertEquals(server.hostUrl() + "/niaoda/user/" + avatar, SessionManager.getInstance().getAvatarUrl());
        // A later edit sends the avatar's name along unchanged.
        editText(profile, R.id.person_sign, "换了头像");
        TestSupport.waitFor(() -> "换了头像".equals(user.get("intro")));
        // The intro update must resend the same avatar name rather than clearing it.
        assertEquals(avatar, user.get("avatar"));
    }

    @Test
    public void cameraAvatarWithTheStoreUnreachableWarnsAndKeepsTheOldOne() throws Exception {
        PersonalInfoActivity profile = openProfile();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 of the avatar sheet is the camera, which needs the two permissions granted above.
        pickAvatarSource(profile, 0);
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A null result intent is enough for the profile to go on to the crop request that crop
        // expects.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        String closed;
        // Binding port 0 takes a free port; closing the socket at once leaves nothing listening
        // there, so requests to this URL are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        pointApiAt(closed);
        try {
            crop(profile);
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            pointApiAt(server.hostUrl());
        }
        assertEquals(profile.getString(R.string.upload_avatar_2_oss_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The failed upload leaves the server's avatar empty and stores nothing under "user/".
        assertEquals("", user.get("avatar"));
        assertTrue(server.files.objects.keySet().stream().noneMatch(key -> key.startsWith("user/")));
    }

    /** The drawer's name opens the profile of a signed-in user. */
    private PersonalInfoActivity openProfile() {
        // Must come before openProfile2, because the profile opened from the drawer needs a
        // signed-in user.
        server = TestSupport.server();
        user = TestSupport.signIn("13800000001", "secret1", "小明");
        return openProfile2();
    }

    private static PersonalInfoActivity openProfile2() {
        // Tapping the drawer's member name opens the profile; after a restart the current session
        // decides what it shows.
        TestSupport.dashboard().findViewById(R.id.member_name_view).performClick();
        return TestSupport.next(PersonalInfoActivity.class);
    }

    private static void editText(PersonalInfoActivity profile, int row, String value) {
        // Taps a profile row, fills the edit screen that opens, confirms with the done item and
        // checks the returned value before delivering it to the profile.
        profile.findViewById(row).performClick();
        ELFragmentActivity edit = TestSupport.next(ELFragmentActivity.class);
        ((EditText) edit.findViewById(R.id.single_text_edit_input_view)).setText(value);
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_menu_done));
        assertEquals(value, shadowOf(edit).getResultIntent().getStringExtra(TEXT_RESULT));
        answer(profile, edit);
    }

    /** The avatar sheet's rows: 0 camera, 1 album. */
    private static void pickAvatarSource(PersonalInfoActivity profile, int row) {
        profile.findViewById(R.id.head_select).performClick();
        // The sheet is the latest dialog, and its rows are the children of this layout in display
        // order.
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
        rows.getChildAt(row).performClick();
    }

    /** The crop screen the profile opened hands back its square picture. */
    private static void crop(PersonalInfoActivity profile) {
        // Takes the next started activity, so it must run right after the step that starts
        // cropping; any other started intent in between would be taken instead.
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // A 300x300 bitmap filled with blue is returned under "data" as the cropped picture.
        Bitmap square = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square));
    }

    private static void answer(Activity from, Activity screen) {
        // The child's own starting intent identifies the request that receiveResult answers;
        // settle lets the work the result triggers run before the caller asserts.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The app's API host, as HostConfig read it from hosts.xml. */
    private static void pointApiAt(String host) throws ReflectiveOperationException {
        for (String[] value : new String[][]{{"apiHost", host}, {"apiUrl", host + "/api"}}) {
            Field field = HostConfig.class.getDeclaredField(value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
    }
}
