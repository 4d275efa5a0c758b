/*
 * Exercises the collocation features from a signed-in dashboard, which setUp builds fresh for
 * every test. The collocation and recommend tabs load web pages carrying the session token. The
 * search screen keeps a history without duplicates. A picked photo gets a free label and a scanned
 * product before it is previewed and published. Pages hand share data to the app through a
 * jscallback URL, which leads to WeChat posters or mini-program cards. Private helpers play the
 * platform's part: permission prompts, QR scans through CaptureActivity, toolbar menu actions,
 * taps, and a PNG listed in the media store; ApiServer's posts, files, home and requests records
 * give back what reached the server.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.adapter.TextTagAdapter;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.dao.SearchHistoryDao;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.family.ArticleEditorActivity;
import com.draverex.niaoda.app.ui.view.marker.ImageMarkerView;
import com.draverex.niaoda.common.ELFragmentActivity;
import com.draverex.niaoda.common.ToolbarActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.tools.qrcodescanner.CaptureActivity;
import com.draverex.niaoda.common.tools.qrcodescanner.QrScanTest;
import com.draverex.niaoda.common.widget.mediapicker.TestMediaStore;
import com.draverex.niaoda.common.widget.tagflowlayout.TagFlowLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer;
import stubserver.CollocationApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class CollocationTest {

    /**
     * Both are replaced in setUp before each test. server records what the app sent, and dashboard
     * is the signed-in home screen the tests start from.
     */
    private ApiServer server;
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.signIn("13800000001", "secret1", "小明");
        dashboard = TestSupport.dashboard();
    }

    @Test
    public void collocationAndRecommendTabsShowTheirPages() {
        // The expected tab URLs embed the session key and member code, so both are read from
        // SessionManager after setUp's sign-in.
        String token = SessionManager.getInstance().getKey();
        String member = SessionManager.getInstance().getMemberCode();
        dashboard.findViewById(R.id.tab_collocation).performClick();
        // tabPage goes through tab(), which settles the looper first, so the fragment switch
        // caused by the click has taken place before the URL is read.
        assertEquals(HostConfig.getHtmlUrl() + "post-search.php?member_code=" + member + "&token=" + token, tabPage());
        // Nothing to share until the page hands the tab share control.
        assertFalse(tab().getToolbar().getMenu().findItem(R.id.menu_share_article).isVisible());
        dashboard.findViewById(R.id.tab_recommend).performClick();
        assertEquals(HostConfig.getHtmlUrl() + "brand.php?member_code=" + member + "&token=" + token, tabPage());
        assertFalse(tab().getToolbar().getMenu().findItem(R.id.menu_share_article).isVisible());
    }

    @Test
    public void aSearchIsKeptOnceInTheHistoryUntilCleared() {
        ELFragmentActivity search = openSearch();
        // The config's keywords are the hot tags.
        TagFlowLayout hot = (TagFlowLayout) search.findViewById(R.id.search_hot_search_layout);
        assertEquals("连衣裙", ((TextTagAdapter) hot.getAdapter()).getItemText(0));
        View tag = hot.getChildAt(0);
        // onTap takes coordinates inside the layout; one pixel in from the first tag's top-left
        // corner lands on that tag.
        hot.onTap(tag.getLeft() + 1, tag.getTop() + 1);
        // ELFragmentActivity adds its fragment under the tag "ELFragmentActivity". The results
        // WebViewFragment is a child of that fragment, not of the activity.
        CollocationSearchFragment fragment = (CollocationSearchFragment) search.getSupportFragmentManager().findFragmentByTag("ELFragmentActivity");
        WebViewFragment results = (WebViewFragment) fragment.getChildFragmentManager().findFragmentById(R.id.common_single_fragment_activity_content);
        // A tag tap searches at once: the results page gets the session key as token and the tag
        // text as k.
        assertEquals(HostConfig.buildApiUrl("post-search.php", "token", SessionManager.getInstance().getKey(), "k", "连衣裙"),
                shadowOf(results.getWebView()).getLastLoadedUrl());
        EditText input = (EditText) search.findViewById(R.id.collocation_search_edit);
        // The same word is searched a second time through the keyboard action. The history count
        // of 1 below shows the repeat did not add a second entry.
        input.setText("连衣裙");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // A new search screen loads its history from the database, so the wait is on the history
        // layout turning visible.
        search = openSearch();
        TagFlowLayout history = (TagFlowLayout) search.findViewById(R.id.search_history_layout);
        TestSupport.waitFor(() -> history.getVisibility() == View.VISIBLE);
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("连衣裙", ((TextTagAdapter) history.getAdapter()).getItemText(0));

        // Tapping the history title asks for confirmation. The positive button hides the shown
        // list and also empties the stored "collocation" history, as checked below.
        search.findViewById(R.id.search_history_title).performClick();
        TestSupport.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(View.GONE, history.getVisibility());
        assertTrue(SearchHistoryDao.getInstance().getSearchHistory("collocation").isEmpty());
    }

    @Test
    public void outfitFromAPickedImageIsTaggedPreviewedAndPublished() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The picker lists what TestMediaStore holds. png writes a blank 300x400 image to the
        // cache, and add registers that path as an external image in the Camera folder with type
        // image/png.
        TestMediaStore.install();
        String photo = png("look.png");
        TestMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "Camera", "image/png", 100);
        Map<String, Object> coat = server.home.products.get(0);

        // The home page's "add an outfit" button asks for storage and camera, then opens the picker.
        dashboard.findViewById(R.id.home_recommend_add_btn).performClick();
        allow(dashboard);
        CollocationImagePickerActivity picker = TestSupport.next(CollocationImagePickerActivity.class);
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.media_picker_grid);
        // The grid shows two items for the one added photo, and the test selects the one at
        // adapter position 1 before Done.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.media_picker_item_check).performClick();
        menu(picker, R.id.photo_picker_action_done);
        // The image editor hands the image on to the tagging screen.
        ELFragmentActivity tagging = TestSupport.next(ELFragmentActivity.class);
        // Done on the picker passes the image on and finishes the picker.
        assertTrue(picker.isFinishing());
        ImageMarkerView image = (ImageMarkerView) tagging.findViewById(R.id.collocation_image_marker_view);
        TestSupport.waitFor(() -> ((ImageView) image.getChildAt(0)).getDrawable() != null);
        // Draws the marker view once into an off-screen bitmap of its own size, as a screen frame
        // would, before taps are placed on it.
        image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));

        // A label of its own.
        tap(image, image.getWidth() / 2, image.getHeight() / 2 - 20);
        ((TextView) tagging.findViewById(R.id.collocation_image_marker_input)).setText("围巾");
        // Done stays hidden after a marker with only a label. It shows only once the product
        // marker below is finished.
        tagging.findViewById(R.id.collocation_image_marker_finish_btn).performClick();
        assertFalse(doneItem(tagging).isVisible());
        // A product by its QR code (the camera is asked for again); a code of no product finds none.
        tap(image, image.getWidth() / 2, image.getHeight() / 2 + 40);
        // Revoking the camera makes the scan button request it again, and allow answers that
        // request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Silent, so the scanner plays no beep.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        tagging.findViewById(R.id.collocation_image_marker_scan_btn).performClick();
        allow(tagging);
        // A code that matches no product ends with the no-result toast. The next press of the scan
        // button opens a fresh capture screen for the coat's SKU.
        scan(tagging, "ND00");
        TestSupport.waitFor(() -> tagging.getString(R.string.collocation_product_search_no_result).equals(ShadowToast.getTextOfLatestToast()));
        tagging.findViewById(R.id.collocation_image_marker_scan_btn).performClick();
        scan(tagging, (String) coat.get("sku"));
        // The product's page binds it.
        WebViewActivity product = TestSupport.next(WebViewActivity.class);
        // Confirming on the product page sets its result. receiveResult passes that result to the
        // tagging screen by hand, which binds the product name into the marker input.
        shadowOf(product).clickMenuItem(R.id.action_menu_ok);
        shadowOf(tagging).receiveResult(product.getIntent(), shadowOf(product).getResultCode(), shadowOf(product).getResultIntent());
        assertEquals("羊毛大衣", ((TextView) tagging.findViewById(R.id.collocation_image_marker_input)).getText().toString());
        tagging.findViewById(R.id.collocation_image_marker_finish_btn).performClick();
        assertTrue(doneItem(tagging).isVisible());
        menu(tagging, R.id.photo_picker_action_done);

        // The editor is held as ArticleEditorActivity, its base type, while next checks that the
        // started activity is CollocationEditorActivity.
        ArticleEditorActivity editor = TestSupport.next(CollocationEditorActivity.class);
        ((TextView) editor.findViewById(R.id.new_article_title)).setText("冬日");
        menu(editor, R.id.new_article_preview_menu);
        WebViewActivity preview = TestSupport.next(WebViewActivity.class);
        TestSupport.settle();
        // Publishing is done from the preview page's menu. The post reaches the server
        // asynchronously, hence the wait on the posts list.
        shadowOf(preview).clickMenuItem(R.id.new_article_publish_menu);
        TestSupport.waitFor(() -> !server.posts.posts.isEmpty());

        Map<String, Object> post = server.posts.posts.get(0);
        assertEquals("冬日", post.get("title"));
        List<Map<String, Object>> images = (List<Map<String, Object>>) post.get("file_image");
        // The post's first image src must exist in the file store under the "post/" prefix, so the
        // photo was uploaded and the post refers to its key.
        assertTrue(server.files.objects.containsKey("post/" + images.get(0).get("src")));
        List<Map<String, Object>> markers = (List<Map<String, Object>>) post.get("anno");
        // Markers keep the order they were made: the free label first, then the product marker,
        // whose product_id is the coat's id as a string.
        assertEquals(2, markers.size());
        assertEquals("围巾", markers.get(0).get("t"));
        assertEquals("羊毛大衣", markers.get(1).get("t"));
        assertEquals(String.valueOf(coat.get("id")), markers.get(1).get("product_id"));
        List<Map<String, Object>> products = (List<Map<String, Object>>) post.get("product");
        assertEquals(coat.get("sku"), products.get(0).get("sku"));
    }

    /**
     * NATIVE graphics mode makes bitmap decoding and pixel reads real, which the colour comparison
     * at the end needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPageSharedAsAPosterSendsWeChatTheStandInsPoster() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With WeChat installed for the test, the share goes out as an intent to WeChat's package,
        // which is checked below.
        TestSupport.installWeChat();
        dashboard.findViewById(R.id.tab_collocation).performClick();
        String path = "pages/post/post?k=look1";
        // The page hands the app what to share.
        PopupWindow popup = share(tab().getWebView(), "{\"wx_title\":\"周末\",\"wx_content\":\"一套\",\"wx_img\":\"" + server.hostUrl()
                + "/niaoda/post/look1.png\",\"wx_url\":\"" + HostConfig.getHtmlUrl() + "post-social.php?k=look1\",\"wx_url2\":\"" + path + "\"}");
        // Picking share_layout3 must send an image to a WeChat chat session, as the scene and
        // image checks below require.
        popup.getContentView().findViewById(R.id.share_layout3).performClick();

        Intent[] sent = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the one-element array keeps
        // the intent the wait found for the checks after it.
        TestSupport.waitFor(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
        // Req rebuilds the WeChat request from the intent's extras, which exposes the scene and
        // the image bytes.
        SendMessageToWX.Req request = new SendMessageToWX.Req(sent[0].getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, request.scene);
        Bitmap image = BitmapFactory.decodeByteArray(((WXImageObject) request.message.mediaObject).imageData, 0,
                ((WXImageObject) request.message.mediaObject).imageData.length);
        int shown = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        // posterColor gives the colour the server paints for the poster of a given path. Passing
        // wx_url2 with the member code appended means the app must have asked for exactly that
        // path.
        int poster = CollocationApi.posterColor(path + "&member_code=" + SessionManager.getInstance().getMemberCode()).getRGB();
        // Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 8, and ignores
        // alpha. For example, expected 0x336699 against shown 0x34659A differs by 1 in each byte
        // and passes.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals((poster >> shift) & 255, (shown >> shift) & 255, 8);
        }
    }

    @Test
    public void miniProgramCardCarriesThePageAndAPageWithoutAPathGetsNoPoster() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.installWeChat();
        dashboard.findViewById(R.id.tab_recommend).performClick();
        String page = HostConfig.getHtmlUrl() + "brand.php?id=3";
        // share_layout1 sends the mini-program card built from this share data.
        share(tab().getWebView(), "{\"wx_title\":\"品牌\",\"wx_img\":\"" + server.hostUrl()
                + "/niaoda/post/look2.png\",\"wx_url\":\"" + page + "\",\"wx_url2\":\"pages/brand/brand?id=3\"}")
                .getContentView().findViewById(R.id.share_layout1).performClick();
        Intent[] sent = new Intent[1];
        TestSupport.waitFor(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The served SDK sends the card with the page's mini program path and its web address.
        assertEquals("pages/brand/brand?id=3&member_code=" + SessionManager.getInstance().getMemberCode(),
                sent[0].getStringExtra("_wxminiprogram_path"));
        assertEquals("gh_000000000000", sent[0].getStringExtra("_wxminiprogram_username"));
        // Sharing also reports the web address to the server, with the member code appended to
        // wx_url as it was to the path.
        TestSupport.waitFor(() -> !server.home.sharedUrls.isEmpty());
        assertEquals(page + "&member_code=" + SessionManager.getInstance().getMemberCode(), server.home.sharedUrls.get(0));

        // A page with no mini program path gets no poster: the server refuses it.
        share(tab().getWebView(), "{\"wx_title\":\"品牌\",\"wx_img\":\"" + server.hostUrl() + "/niaoda/post/look2.png\"}")
                .getContentView().findViewById(R.id.share_layout4).performClick();
        // share_layout4 asks the server for a poster. Without wx_url2 the server refuses, the app
        // shows its failure toast, and no activity is started.
        TestSupport.waitFor(() -> "失败".equals(ShadowToast.getTextOfLatestToast()));
        // server.requests records method and path, so this shows the poster request did go out
        // before the refusal.
        assertTrue(server.requests.contains("GET /api/WxPoster/poster"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The URL the current tab's WebView loaded last, read after tab() has settled the looper.
     */
    private String tabPage() {
        return shadowOf(tab().getWebView()).getLastLoadedUrl();
    }

    /**
     * Settles the main looper first, because a tab click replaces the fragment in
     * fragment_container through a transaction that runs later.
     */
    private WebViewFragment tab() {
        TestSupport.settle();
        return (WebViewFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The page calls the app's share bridge; the app fetches the share image and shows its menu. */
    private static PopupWindow share(WebView page, String json) {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // The previous popup is kept by reference, so the wait ends only on a new popup, even when
        // a test shares twice.
        PopupWindow before = app.getLatestPopupWindow();
        // The JSON is URL-encoded into the data parameter. Calling the WebViewClient directly
        // plays the navigation the page's bridge would make.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jscallback://webviewShareCallback?data=" + Uri.encode(json));
        TestSupport.waitFor(() -> app.getLatestPopupWindow() != before);
        assertTrue(app.getLatestPopupWindow().isShowing());
        return app.getLatestPopupWindow();
    }

    /** The search screen as the drawer opens it. */
    private ELFragmentActivity openSearch() {
        dashboard.findViewById(R.id.home_left_menu_collocation_search).performClick();
        ELFragmentActivity search = TestSupport.next(ELFragmentActivity.class);
        // Settles so the search fragment and its hot tags and history are in place before the
        // caller reads them.
        TestSupport.settle();
        return search;
    }

    /** The system's permission prompt, answered yes. */
    private static void allow(Activity activity) {
        Application app = RuntimeEnvironment.getApplication();
        // The request first appears as a started activity with the request-permissions action.
        // Reading it here also clears it, so later getNextStartedActivity calls see only new
        // starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every requested
        // permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    }

    /** The capture screen the tagging opened reads a QR code of the text. */
    private static void scan(Activity tagging, String text) throws Exception {
        CaptureActivity capture = TestSupport.next(CaptureActivity.class);
        // Encodes the text as a 150x150 QR matrix with UTF-8 characters. QrScanTest.scan feeds it
        // to the capture screen and returns the result intent, which goes back to the tagging
        // screen as RESULT_OK.
        Intent scanned = QrScanTest.scan(capture, new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")));
        shadowOf(tagging).receiveResult(capture.getIntent(), Activity.RESULT_OK, scanned);
    }

    private static MenuItem doneItem(ToolbarActivity activity) {
        return activity.getToolbar().getMenu().findItem(R.id.photo_picker_action_done);
    }

    /**
     * Settles before, so the toolbar menu is inflated when the action runs, and after, so the
     * activities or fragments the action starts are in place when this returns.
     */
    private static void menu(ToolbarActivity activity, int id) {
        TestSupport.settle();
        activity.getToolbar().getMenu().performIdentifierAction(id, 0);
        TestSupport.settle();
    }

    /**
     * A down and an up 50 ms later at the same point make one tap; x and y are relative to the
     * view.
     */
    private static void tap(View view, int x, int y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.settle();
    }

    /** A photo in the camera folder, as the media store lists it. */
    private static String png(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 300x400 ARGB bitmap. PNG is lossless, so the quality of 100 has no effect.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
