/*
 * Exercises the dashboard's home tab and the scan screen under Robolectric against a local API
 * server. Tests sign in, open the dashboard and act on its rows, then check the web page the app
 * opens through the URL extra, or what the server recorded. The scan tests open ScanActivity,
 * bring its preview surface up and hand the camera a frame that holds a QR code drawn in by
 * showCamera. startedIntent waits for the app's next started activity, so each tap that opens a
 * page must be followed by exactly one read of it.
 */
package com.draverex.niaoda.app.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.ui.QrCodeScanFragment;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.login.NewLoginActivity;
import com.draverex.niaoda.common.widget.mediapicker.entity.Photo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * Intent extra key that carries a web page's address; openedUrl reads it from the next started
     * activity.
     */
    private static final String URL = "me.everlive.common.URL";

    @Test
    public void likeFavouriteAndOpenARecommendation() {
        ApiServer server = TestSupport.server();
        long userId = ((Number) TestSupport.signIn("13800000001", "secret1", "小明").get("id")).longValue();
        // Look1 already has a like from user 99, so the like count starts at "1" and reaches 2
        // only when this user's like arrives.
        server.home.likes.put("look1", new HashSet<>(List.of(99L)));
        DashboardActivity dashboard = TestSupport.dashboard();
        TextView like = dashboard.findViewById(R.id.recommend_like_cnt);
        TextView favourite = dashboard.findViewById(R.id.recommend_fav_cnt);
        assertEquals("1", like.getText().toString());

        like.performClick();
        favourite.performClick();
        // The counts rise at once; the stand-in has them once the requests are through.
        assertEquals("2", like.getText().toString());
        assertEquals("1", favourite.getText().toString());
        // Waiting for both the favourite and the second like shows both requests were sent, not
        // just the counts raised on screen.
        TestSupport.waitFor(() -> server.home.favorites.containsKey("look1") && server.home.likes.get("look1").size() == 2);
        assertTrue(server.home.likes.get("look1").contains(userId));
        assertEquals(List.of(userId), List.copyOf(server.home.favorites.get("look1")));
        // A second tap on like must not send another request: only one like request is counted.
        like.performClick();
        TestSupport.settle();
        assertEquals(1, server.requests.stream().filter("PUT /api/post/like"::equals).count());

        ((View) like.getParent().getParent()).performClick();
        String page = openedUrl();
        assertTrue(page, page.contains("post-detail.php?") && page.endsWith("&k=look1"));
    }

    @Test
    public void signedOutLikeOpensLogin() {
        ApiServer server = TestSupport.server();
        DashboardActivity dashboard = TestSupport.dashboard();
        dashboard.findViewById(R.id.recommend_like_cnt).performClick();
        TestSupport.next(NewLoginActivity.class);
        assertTrue(server.home.likes.isEmpty());
    }

    @Test
    public void vipCardDrawsBarCodeAndQrCodeOfTheCardNumber() throws Exception {
        ApiServer server = TestSupport.server();
        TestSupport.signIn("13800000001", "secret1", "小明");
        DashboardActivity dashboard = TestSupport.dashboard();
        dashboard.findViewById(R.id.vip_btn).performClick();
        VipCardActivity card = TestSupport.next(VipCardActivity.class);
        // The card fills in when the shared element has arrived: play the enter transition out.
        ReflectionHelpers.callInstanceMethod(card.getWindow().getSharedElementEnterTransition(), "start");
        ReflectionHelpers.callInstanceMethod(card.getWindow().getSharedElementEnterTransition(), "end");

        String cardNo = (String) ((Map<?, ?>) server.store.users.get(0).get("member")).get("card_code");
        assertEquals(cardNo, ((TextView) card.findViewById(R.id.vip_card_member_code)).getText().toString());
        // Both images are decoded from their pixels, so the check covers what was drawn rather
        // than the text beside it.
        assertEquals(cardNo, decode((ImageView) card.findViewById(R.id.vip_card_barcode)));
        assertEquals(cardNo, decode((ImageView) card.findViewById(R.id.vip_card_qrcode)));
    }

    @Test
    public void memberPagesOpenWithTheToken() {
        ApiServer server = TestSupport.server();
        Map<String, Object> user = TestSupport.signIn("13800000001", "secret1", "小明");
        Map<String, Object> member = (Map<String, Object>) user.get("member");
        member.put("can_change_stars", 7);
        member.put("level_point_amount", 2500);
        // Orders and coupons are keyed by member_code, and the same code goes into the member
        // pages' query strings.
        String code = (String) member.get("member_code");
        server.home.addOrder(code, "武林银泰店", 599, "a.jpg", "b.jpg");
        server.home.addCoupon(code, "满减券", "满500减50", "2019-12-31");
        DashboardActivity dashboard = TestSupport.dashboard();
        String key = SessionManager.getInstance().getKey();
        String token = "member_code=" + code + "&token=" + key;

        // The member row shows can_change_stars, while the rules page below is opened with
        // stars_number=25.
        assertEquals("7", ((TextView) TestSupport.homeRow(dashboard, 1).findViewById(R.id.member_point)).getText().toString());
        TestSupport.homeRow(dashboard, 1).performClick();
        assertTrue(openedUrl().endsWith("member_rules2/membership.html?member_code=" + code + "&stars_number=25&token=" + key));
        dashboard.findViewById(R.id.member_shopping_record).performClick();
        assertTrue(openedUrl().endsWith("crm/order-list.html?" + token));
        dashboard.findViewById(R.id.member_coupon).performClick();
        assertTrue(openedUrl().endsWith("crm/coupon-list.html?" + token));

        assertEquals("武林银泰店", ((TextView) TestSupport.homeRow(dashboard, 3).findViewById(R.id.home_shopping_order_from)).getText().toString());
        TestSupport.homeRow(dashboard, 3).findViewById(R.id.shopping_line_container).performClick();
        assertTrue(openedUrl().endsWith("crm/order-list.html?" + token));
        assertEquals("满500减50", ((TextView) TestSupport.homeRow(dashboard, 4).findViewById(R.id.coupon_name)).getText().toString());
        // The digest's fixed address reaches the stand-in; its look's image then fills the row.
        ImageView hotLook = (ImageView) TestSupport.homeRow(dashboard, 5).findViewById(R.id.home_hot_looks_img);
        TestSupport.waitFor(() -> hotLook.getDrawable() instanceof GlideBitmapDrawable);
        int digest = server.requests.indexOf("GET //cache/common/digest.json");
        // The digest must be requested before the hot look's image is fetched, since the image
        // comes from the digest.
        assertTrue(digest >= 0 && server.requests.indexOf("GET /niaoda/look/hot1.png") > digest);
        hotLook.performClick();
        assertTrue(openedUrl().endsWith("digest.php?" + token));
    }

    @Test
    public void scanningAProductQrCodeOpensItsPage() throws Exception {
        ApiServer server = TestSupport.server();
        TestSupport.signIn("13800000001", "secret1", "小明");
        // Its code holds a space and a colour name: the search must send it encoded.
        Map<String, Object> product = server.home.products.get(1);
        ScanActivity scan = openScanner();
        showCamera(scan, (String) product.get("sku"));

        Intent page = startedIntent();
        // The title extra names the product found for the scanned code.
        assertEquals(product.get("name"), page.getStringExtra("com.perkinelmer.pivot.BaseActivity.TITLE_INTENT_KEY"));
        // The search page must end with the product's id, so the encoded code was matched to the
        // right product.
        assertTrue(page.getStringExtra(URL).contains("post-search.php?") && page.getStringExtra(URL).endsWith("&product_id=" + product.get("id")));
    }

    @Test
    public void scanningAnUnknownCodeSaysNoProduct() throws Exception {
        TestSupport.server();
        ScanActivity scan = openScanner();
        showCamera(scan, "ND00X0000");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(scan.getString(R.string.product_scan_no_result), ShadowToast.getTextOfLatestToast());
        // No screen may open for an unknown code; only the toast reports it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void photoSearchUploadsThePictureAndOpensItsResults() throws Exception {
        ApiServer server = TestSupport.server();
        TestSupport.signIn("13800000001", "secret1", "小明");
        // The device reports a camera so the camera tab can be shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ScanActivity scan = openScanner();
        scan.findViewById(R.id.tab_camera).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // No preview surface has come up, so there is no camera yet: the shutter does nothing.
        scan.findViewById(R.id.camera_take_picture_btn).performClick();
        scan.findViewById(R.id.qr_code_scan_from_image).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivity();

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dress.jpg");
        // The picked picture reuses the bytes of an object already on the server, so a real image
        // file is uploaded.
        Files.write(picture.toPath(), server.files.objects.get("post/look1.png"));
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(
                "me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY", (Parcelable) new Photo(1, picture.getPath(), 0, 0, 0)));
        String page = openedUrl();
        assertTrue(page, page.contains("post-productai.php?"));
        // The page's img parameter names the upload: everything after "&img=" (five characters)
        // must be a key under "post/".
        assertTrue(server.files.objects.containsKey("post/" + page.substring(page.indexOf("&img=") + 5)));
    }

    /** Opens the scan screen from the dashboard's scan tab, camera and storage allowed. */
    private static ScanActivity openScanner() {
        // Camera and storage are granted up front so the scanner and its image picker start
        // without prompts.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Silent, so the scanner plays no beep (Robolectric has no media for it).
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        TestSupport.dashboard().findViewById(R.id.tab_scan).performClick();
        return TestSupport.next(ScanActivity.class);
    }

    /** The preview surface comes up and the camera's next frame shows a QR code of the text. */
    private static void showCamera(ScanActivity scan, String text) throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // Calling surfaceCreated on every registered callback is what makes the scan fragment open
        // its camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        TestSupport.settle();
        // The camera is taken from the fragment so its real preview size and preview callback are
        // used.
        Camera camera = ((QrCodeScanFragment) scan.getSupportFragmentManager().findFragmentByTag("CAPTURE_FRAGMENT")).getCameraManager().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // A preview frame in NV21 has a luma plane of width × height bytes and half as much again
        // for chroma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 makes the whole luma plane white, so only the code's dark modules show.
        Arrays.fill(frame, (byte) 255);
        // Centers the code: for a 640 × 480 preview and a 120 × 120 code, offset = 180 · 640 + 260
        // = 115460.
        int offset = (size.height - code.getHeight()) / 2 * size.width + (size.width - code.getWidth()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Only luma bytes are set, and 0 is black for each dark module.
                if (code.get(x, y)) frame[offset + y * size.width + x] = 0;
            }
        }
        // Hands the frame to the preview callback as if the camera had produced it, which starts
        // decoding.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The home list's row at a position, scrolled into view. */
    /** The screen the app opened next (waits for it). */
    private static Intent startedIntent() {
        // A one-element array lets the lambda store the intent it found, because a local in a
        // lambda must be effectively final.
        Intent[] found = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started screen can be read
        // only once.
        TestSupport.waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return found[0];
    }

    /** The address of the web page the app opened next. */
    private static String openedUrl() {
        // Returns null when the opened screen carries no URL extra.
        return startedIntent().getStringExtra(URL);
    }

    private static String decode(ImageView view) throws Exception {
        // Assumes the view holds a BitmapDrawable; the cast fails on any other drawable.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the pixels into black and white, and MultiFormatReader tries every
        // known format, so one method reads both the bar code and the QR code.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
