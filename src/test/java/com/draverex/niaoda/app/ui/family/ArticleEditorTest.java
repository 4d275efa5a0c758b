/*
 * Drives the article editor end to end under Robolectric against a stub API server. Each test
 * signs a user in, opens the dashboard, and works through the editor, the draft list, the preview
 * page and the publisher. It then checks what reached the server's posts and files, or what sits
 * in the local article table. writeArticle is the shared entry: it opens the editor from the
 * dashboard tab and feeds it album images through a simulated activity result, while answer and
 * clickDialogButton take the place of returning from sub-screens and tapping dialogs. Between
 * steps, TestSupport.settle and waitFor let queued and background work finish, so each assertion
 * runs only after the work it depends on.
 */
package com.draverex.niaoda.app.ui.family;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.ui.collocation.CollocationEditorActivity;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.mine.MineDraftActivity;
import com.draverex.niaoda.app.ui.view.ArticleAudioItemView;
import com.draverex.niaoda.app.ui.view.ArticleImageContainer;
import com.draverex.niaoda.app.data.database.dao.ArticleTable;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.widget.mediapicker.entity.Photo;
import com.draverex.niaoda.common.widget.mediapicker.entity.Video;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ArticleEditorTest {

    /**
     * Extra key under which the editor reads the media picker's result; writeArticle and pickVideo
     * put their Photo list or Video under it.
     */
    private static final String PICKED = "me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY";

    /**
     * Stub API server of the current test; assertions read what it received through posts, files,
     * store and hostUrl.
     */
    private ApiServer server;
    /**
     * Signed-in user as the stub stores it; its "key" entry is the session that the refusal test
     * closes on the server.
     */
    private Map<String, Object> user;
    /**
     * Dashboard that every flow starts from; drawer and tab clicks on it open the screens under
     * test.
     */
    private DashboardActivity dashboard;

    /**
     * Each test starts with a fresh server, the same signed-in user (display name 小明, which the
     * preview JSON echoes back) and a dashboard, with storage read access granted for the album
     * path used by writeArticle.
     */
    @Before
    public void setUp() {
        server = TestSupport.server();
        user = TestSupport.signIn("13800000001", "secret1", "小明");
        dashboard = TestSupport.dashboard();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void articleWithTwoAlbumImagesIsSavedAndReopenedFromDrafts() throws IOException {
        ArticleEditorActivity editor = writeArticle("周末", "去公园", "a.png", "b.png");

        // The dialog that back raises is answered with its positive button, after which the draft
        // list must hold exactly one entry.
        editor.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        dashboard.findViewById(R.id.home_left_menu_draft).performClick();
        MineDraftActivity drafts = TestSupport.next(MineDraftActivity.class);
        ListView list = (ListView) drafts.findViewById(R.id.mine_draft_list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the first row reopens the draft in CollocationEditorActivity, not in
        // ArticleEditorActivity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        CollocationEditorActivity reopened = TestSupport.next(CollocationEditorActivity.class);
        assertEquals("周末", ((TextView) reopened.findViewById(R.id.new_article_title)).getText().toString());
        Article article = reopened.article;
        assertEquals(2, article.getImages().size());
        assertEquals(file("b.png"), article.getImages().get(1).getSrc());
        ArticleImageContainer grid = (ArticleImageContainer) ((ViewGroup) reopened.findViewById(R.id.new_article_media_container)).getChildAt(0);
        // Two images give a grid total of three, one more than the image count.
        assertEquals(3, grid.getTotalCount());
    }

    @Test
    public void previewGivesItsPageTheArticleThroughTheBridge() throws Exception {
        ArticleEditorActivity editor = writeArticle("周末", "去公园", "a.png", "b.png");
        shadowOf(editor).clickMenuItem(R.id.new_article_preview_menu);
        WebViewActivity preview = TestSupport.next(WebViewActivity.class);
        WebView web = ((WebViewFragment) preview.getSupportFragmentManager().getFragments().get(0)).getWebView();
        // The preview page is an app asset; waiting for its URL means the fragment has loaded it.
        TestSupport.waitFor(() -> "file:///android_asset/post-preview.html".equals(shadowOf(web).getLastLoadedUrl()));
        String page = new String(readAll(preview.getAssets().open("post-preview.html")), "UTF-8");
        // Checks that the asset really names both bridge methods, so the simulated call below
        // matches what the page's script asks for.
        assertTrue(page.contains("'getAvatarBaseUrl'") && page.contains("'getArticlePreviewJsonData'"));

        // What the page's script does: call the bridge and receive the answer in its function.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jscallback://getArticlePreviewJsonData?callback=onArticle");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onArticle("));
        // The evaluated script has the form onArticle(argument); substring(10, length - 2) drops
        // the ten characters of "onArticle(" and the last two, and wrapping the rest in [ ] lets a
        // quoted string literal parse, so getString(0) yields the article's JSON text.
        JSONObject json = new JSONObject(new JSONArray("[" + js.substring(10, js.length() - 2) + "]").getString(0));
        assertEquals("周末", json.getString("title"));
        assertEquals("去公园", json.getString("content"));
        assertEquals("小明", json.getJSONObject("user").getString("display_name"));
        assertEquals("file://" + file("b.png"), json.getJSONArray("file_image").getJSONObject(1).getString("src"));
    }

    @Test
    public void publishUploadsTheImagesAndPostsTheArticle() throws Exception {
        // Location fed to the location manager before the editor opens; its latitude comes back as
        // the post's "lan" field.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) dashboard.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ArticleEditorActivity editor = writeArticle("周末", "去公园", "a.png", "b.png");

        // Who may see it: friends.
        editor.findViewById(R.id.new_article_permission).performClick();
        ArticlePermissionSelectActivity permission = TestSupport.next(ArticlePermissionSelectActivity.class);
        permission.findViewById(R.id.article_permission_friends).performClick();
        shadowOf(permission).clickMenuItem(R.id.action_menu_done);
        answer(editor, permission);
        // A remark on the first image.
        ArticleImageContainer grid = (ArticleImageContainer) ((ViewGroup) editor.findViewById(R.id.new_article_media_container)).getChildAt(0);
        // Clicking the first grid cell opens the remark screen for the first image; its text 草地
        // ends up as the desc of file_image[0].
        grid.getDragGridView().performItemClick(grid.getDragGridView().getChildAt(0), 0, 0);
        ArticleImageRemarkActivity remark = TestSupport.next(ArticleImageRemarkActivity.class);
        ((EditText) remark.findViewById(R.id.article_image_remark_input)).setText("草地");
        // Back finishes the remark screen with its result, which answer then delivers to the
        // editor.
        remark.onBackPressed();
        answer(editor, remark);

        shadowOf(editor).clickMenuItem(R.id.new_article_preview_menu);
        WebViewActivity preview = TestSupport.next(WebViewActivity.class);
        // settle lets the preview page finish loading before its publish menu is used.
        TestSupport.settle();
        shadowOf(preview).clickMenuItem(R.id.new_article_publish_menu);
        // Publishing first starts an intent with action FINISH_PUBLISH_ARTICLE; the upload and
        // post follow in the background, hence the wait on the server's post list.
        assertEquals("FINISH_PUBLISH_ARTICLE", shadowOf(preview).getNextStartedActivity().getAction());
        TestSupport.waitFor(() -> !server.posts.posts.isEmpty());
        // A second settle lets the success toast from the finished upload be shown.
        TestSupport.settle();

        Map<String, Object> post = server.posts.posts.get(0);
        assertEquals("周末", post.get("title"));
        assertEquals("去公园", post.get("content"));
        assertEquals(2, post.get("status"));
        assertEquals("31.23", post.get("lan"));
        List<Map<String, Object>> images = (List<Map<String, Object>>) post.get("file_image");
        assertEquals(2, images.size());
        assertEquals("草地", images.get(0).get("desc"));
        // Every image src in the post must have been uploaded under the post/ prefix of the stub's
        // file store.
        for (Map<String, Object> image : images) {
            assertTrue(server.files.objects.containsKey("post/" + image.get("src")));
        }
        // file() wrote "picture b.png" into b.png, so this proves the second entry carries b's
        // bytes, uploaded unchanged.
        assertEquals("picture b.png", new String(server.files.objects.get("post/" + images.get(1).get("src")), "UTF-8"));
        assertEquals(preview.getString(R.string.article_publish_success_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedVideoCostsPointsAndIsPublishedWithItsCover() throws Exception {
        String clip = file("clip.mp4");
        // Robolectric's retriever is told the clip lasts 4500 ms and has a 32×24 frame, so the
        // editor can read a length and a cover image from a file that only holds text.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "4500");
        ShadowMediaMetadataRetriever.addFrame(clip, 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // No images and empty content, so the picked video is the only media.
        ArticleEditorActivity editor = writeArticle("视频", "");
        // Five points a second of video: 4 s cost 20.
        SessionManager.getInstance().getUser().setPoint(19);
        pickVideo(editor, clip);
        // One point short of the cost: a toast is shown and no video is attached.
        assertEquals(editor.getString(R.string.points_is_not_enough), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.article.hasVideo());
        SessionManager.getInstance().getUser().setPoint(20);
        pickVideo(editor, clip);
        // With exactly enough points, the toast reports both values as 20.
        assertEquals(editor.getString(R.string.video_list_expend_points, 20, 20), ShadowToast.getTextOfLatestToast());

        shadowOf(editor).clickMenuItem(R.id.new_article_preview_menu);
        WebViewActivity preview = TestSupport.next(WebViewActivity.class);
        TestSupport.settle();
        shadowOf(preview).clickMenuItem(R.id.new_article_publish_menu);
        TestSupport.waitFor(() -> !server.posts.posts.isEmpty());
        // No codec runs here, so the transcode fails and the clip itself is uploaded.
        String media = (String) server.posts.posts.get(0).get("file_media");
        assertEquals("picture clip.mp4", new String(server.files.objects.get("post/" + media), "UTF-8"));
        // The cover is uploaded next to the clip under the same name, ending in .jpg.
        assertTrue(server.files.objects.containsKey("post/" + media.replace(".mp4", ".jpg")));
    }

    @Test
    public void publishWithTheServerUnreachableKeepsTheArticleForTheRetry() throws Exception {
        ArticleEditorActivity editor = writeArticle("周末", "去公园", "a.png", "b.png");
        shadowOf(editor).clickMenuItem(R.id.new_article_preview_menu);
        WebViewActivity preview = TestSupport.next(WebViewActivity.class);
        TestSupport.settle();
        String closedPort;
        // Binding port 0 takes a free port and the try block closes it again, so the URL points at
        // a port nothing listens on and every request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = "http://127.0.0.1:" + socket.getLocalPort();
        }
        TestSupport.pointApiAt(closedPort);
        // The finally block restores the stub's address even if the wait times out, so the retry
        // below and any later step reach the server.
        try {
            shadowOf(preview).clickMenuItem(R.id.new_article_publish_menu);
            // The failed publish shows as exactly one article in state 2 in the local table.
            TestSupport.waitFor(() -> ArticleTable.getInstance().findByState(2).size() == 1);
        } finally {
            TestSupport.pointApiAt(server.hostUrl());
        }
        assertTrue(server.posts.posts.isEmpty());

        // The publisher looks for failed articles once a minute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        // After the retry, the article is found in state 4 and the server holds one post with both
        // images.
        TestSupport.waitFor(() -> ArticleTable.getInstance().findByState(4).size() == 1);
        assertEquals(1, server.posts.posts.size());
        assertEquals(2, ((List<?>) server.posts.posts.get(0).get("file_image")).size());
    }

    @Test
    public void publishRefusedByTheServerReturnsTheArticleToDrafts() throws Exception {
        ArticleEditorActivity editor = writeArticle("周末", "去公园", "a.png");
        shadowOf(editor).clickMenuItem(R.id.new_article_preview_menu);
        WebViewActivity preview = TestSupport.next(WebViewActivity.class);
        TestSupport.settle();
        // Closing the user's session on the server makes it refuse the publish while the app still
        // holds the key.
        server.store.closeSession((String) user.get("key"));
        shadowOf(preview).clickMenuItem(R.id.new_article_publish_menu);
        TestSupport.waitFor(() -> ArticleTable.getInstance().findByState(5).size() == 1);

        assertTrue(server.posts.posts.isEmpty());
        assertEquals(preview.getString(R.string.article_publish_failed_msg, "周末"), ShadowToast.getTextOfLatestToast());
        // The collocation tab's update flag turns visible once the publish is refused.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.tab_collocation_update_flag).getVisibility());
    }

    @Test
    public void bulkDeleteRemovesExactlyTheSelectedDrafts() {
        String[] titles = {"一", "二", "三"};
        // Three drafts with ids -1, -2, -3 and publish dates 1500000000, 1499999999, 1499999998,
        // one second apart.
        for (int i = 0; i < titles.length; i++) {
            Article draft = new Article();
            draft.setId(-(i + 1));
            draft.setTitle(titles[i]);
            draft.setPublishDate(1500000000L - i);
            ArticleTable.getInstance().save(draft);
        }
        dashboard.findViewById(R.id.home_left_menu_draft).performClick();
        MineDraftActivity drafts = TestSupport.next(MineDraftActivity.class);
        ListView list = (ListView) drafts.findViewById(R.id.mine_draft_list);
        // After the edit menu, clicks on rows 0 and 2 mark them for the delete button; a null view
        // is passed with the position.
        shadowOf(drafts).clickMenuItem(R.id.action_menu_edit);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        drafts.findViewById(R.id.mine_draft_delete_btn).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, list.getAdapter().getCount());
        // Both the adapter and the table must drop to one; the remaining draft is looked up by
        // state 5 and must be 二.
        List<Article> left = ArticleTable.getInstance().findByState(5);
        assertEquals(1, left.size());
        assertEquals("二", left.get(0).getTitle());
    }

    @Test
    public void recordedVoiceMemoIsEncodedToMp3() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Counts the samples handed to the recorder; the count also sets the sine phase, so the
        // tone runs on across reads.
        AtomicInteger samples = new AtomicInteger();
        // The microphone: a 440 Hz tone at 8 kHz, in reads that never fill the raw file's buffer.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int count = Math.min(size, 4095);
                for (int i = 0; i < count; i++) {
                    // Sample n is 8000·sin(2π·440·n/8000); for example n = 1 gives
                    // 8000·sin(0.3456) ≈ 2710.
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples.getAndIncrement() / 8000));
                }
                try {
                    // The 20 ms pause limits the source to at most 4095 samples per read every 20
                    // ms.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return count;
            }
        });
        // The player reports 1000 ms for any source once the memo is played back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        dashboard.findViewById(R.id.tab_new_article).performClick();
        ArticleEditorActivity editor = TestSupport.next(ArticleEditorActivity.class);
        editor.findViewById(R.id.new_article_audio).performClick();
        View recordButton = editor.getWindow().getDecorView().findViewById(R.id.audio_record_start_btn);
        recordButton.performClick();
        // More than 8000 samples is over one second at 8 kHz; the second click stops recording.
        TestSupport.waitFor(() -> samples.get() > 8000);
        recordButton.performClick();
        // hashAudio turns true once the encoded memo is attached to the article.
        TestSupport.waitFor(() -> editor.article.hashAudio());

        byte[] mp3 = readAll(new FileInputStream(editor.article.getLocalAudioPath()));
        // An MPEG audio frame header starts with eleven set bits.
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xE0, mp3[1] & 0xE0);
        // Every recorded sample is in it: LAME codes 8 kHz at 64 kbit/s, one byte a sample.
        assertTrue(mp3.length >= samples.get());
    }

    @Test
    public void recorderClosedByBackAndMemoDeletedWhilePlayingLeaveNoTaskBehind() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reports a full read of up to 4095 samples without writing the buffer, so the recording
        // is whatever the buffer already held.
        ShadowAudioRecord.AudioRecordSource quiet = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return Math.min(size, 4095);
            }
        };
        ShadowAudioRecord.setSource(quiet);
        // A 3000 ms memo, longer than the two seconds idled after its deletion below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        dashboard.findViewById(R.id.tab_new_article).performClick();
        ArticleEditorActivity editor = TestSupport.next(ArticleEditorActivity.class);
        editor.findViewById(R.id.new_article_audio).performClick();
        View recordButton = editor.getWindow().getDecorView().findViewById(R.id.audio_record_start_btn);
        recordButton.performClick();
        // settle between the clicks lets recording begin before the stop.
        TestSupport.settle();
        recordButton.performClick();
        TestSupport.waitFor(() -> editor.article.hashAudio());
        // Back within the second the finished recorder stays on screen closes it at once.
        editor.onBackPressed();
        // Idling one second covers the time the finished recorder would otherwise stay shown.
        shadowOf(editor.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, editor.getWindow().getDecorView().findViewById(R.id.audio_record_start_btn));

        editor.findViewById(R.id.article_audion_play_btn).performClick();
        ArticleAudioItemView memo = (ArticleAudioItemView) editor.findViewById(R.id.article_audion_play_btn).getParent();
        // The memo's drawable click raises a dialog; its positive button removes the memo and its
        // play button.
        memo.onDrawableClick(null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, editor.findViewById(R.id.article_audion_play_btn));
        // The countdown of the removed memo does not tick on.
        shadowOf(editor.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(editor.article.hashAudio());

        // A microphone that fails its read is given back as the recorder closes.
        List<AudioRecord> microphones = new ArrayList<>();
        // Every AudioRecord created from here on is captured and given a source whose reads return
        // ERROR_INVALID_OPERATION.
        ShadowAudioRecord.setSourceProvider(microphone -> {
            microphones.add(microphone);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
            };
        });
        editor.findViewById(R.id.new_article_audio).performClick();
        editor.getWindow().getDecorView().findViewById(R.id.audio_record_start_btn).performClick();
        // A released AudioRecord reports STATE_UNINITIALIZED; the wait passes once the first
        // captured microphone reaches it.
        TestSupport.waitFor(() -> !microphones.isEmpty()
                && microphones.get(0).getState() == AudioRecord.STATE_UNINITIALIZED);
        assertEquals(null, editor.getWindow().getDecorView().findViewById(R.id.audio_record_start_btn));

        // A stop tapped before the recorder's thread is under way still stops it, and a button
        // measured too small for its rings keeps one.
        ShadowAudioRecord.setSource(quiet);
        editor.findViewById(R.id.new_article_audio).performClick();
        recordButton = editor.getWindow().getDecorView().findViewById(R.id.audio_record_start_btn);
        // The two clicks follow with no settle between them, so the stop arrives while the start
        // is still pending.
        recordButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        recordButton.performClick();
        recordButton.performClick();
        TestSupport.waitFor(() -> editor.article.hashAudio());
    }

    /** The dashboard's new-article tab, text typed in and images picked from the album. */
    private ArticleEditorActivity writeArticle(String title, String content, String... images) throws IOException {
        dashboard.findViewById(R.id.tab_new_article).performClick();
        ArticleEditorActivity editor = TestSupport.next(ArticleEditorActivity.class);
        ((EditText) editor.findViewById(R.id.new_article_title)).setText(title);
        ((EditText) editor.findViewById(R.id.new_article_content)).setText(content);
        editor.findViewById(R.id.new_article_album).performClick();
        // The album click starts the picker; its intent is answered directly with RESULT_OK and
        // the Photo list under PICKED.
        Intent picker = shadowOf(editor).getNextStartedActivity();
        ArrayList<Photo> photos = new ArrayList<>();
        for (int i = 0; i < images.length; i++) {
            // Photo ids start at 1 and the last argument grows by one per image; each path comes
            // from file().
            photos.add(new Photo(i + 1, file(images[i]), 31.2, 121.5, 1500000000000L + i));
        }
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(PICKED, photos));
        TestSupport.settle();
        return editor;
    }

    /**
     * Same route as the album, for the video button, answering with one Video of id 9 whose 4500
     * matches the clip's metadata.
     */
    private static void pickVideo(ArticleEditorActivity editor, String path) {
        editor.findViewById(R.id.new_article_video).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(PICKED, (Parcelable) new Video(9, path, 4500, null)));
        TestSupport.settle();
    }

    /** A file in the app's cache, as the album would hand it over. */
    private static String file(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Created once with the text "picture <name>", which the upload assertions compare
        // against; an existing file is reused untouched.
        if (!file.exists()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("picture " + name).getBytes("UTF-8"));
            }
        }
        return file.getAbsolutePath();
    }

    /** Hands the result of a screen the editor opened back to the editor. */
    private static void answer(Activity from, Activity screen) {
        // Replays the screen's finishing result code and intent as if they came back for the
        // intent that started it.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.settle();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream even if reading fails.
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static void clickDialogButton(int which) {
        // Settling first lets the dialog show; settling after lets the click's work run.
        TestSupport.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        TestSupport.settle();
    }
}
