/*
 * Checks the QR scanner two ways: the capture screen gets a rendered code painted into one fake
 * camera preview frame, and QrDecoder reads a code from a PNG file. scan opens CaptureActivity
 * with QrCodeScanFragment, fires the preview surface callbacks, centres the code's dark modules in
 * the frame's luminance bytes and waits for the activity to finish with a result. Type 1 carries
 * the decoded text; type 2 with an empty string means nothing was found. The file test relies on
 * decodeFromPath reporting to its callback before it returns.
 */
package com.draverex.niaoda.common.tools.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.ui.QrCodeScanFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    private static final String TEXT = "https://niaoda.example/product/42";

    @Test
    public void captureReturnsTheDecodedTextOrType2ForNone() throws Exception {
        TestSupport.server();
        // QRCodeWriter scales the code to 150 by 150 pixels, its quiet zone included.
        BitMatrix code = new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 150, 150);
        Intent result = scan(code);
        assertEquals(1, result.getIntExtra("result_type", 0));
        assertEquals(TEXT, result.getStringExtra("result_string"));

        // A code that holds no text counts as nothing found.
        ByteMatrix empty = Encoder.encode("", ErrorCorrectionLevel.L).getMatrix();
        // QRCodeWriter refuses empty contents, so the encoded modules are painted by hand.
        BitMatrix emptyCode = new BitMatrix(150, 150);
        // Four quiet modules on each side, hence the 8: a 21-module code gives 150 / 29 = 5 pixels
        // per module, so the code is 105 pixels wide and starts 20 pixels in.
        int scale = 150 / (empty.getWidth() + 8);
        for (int y = 0; y < empty.getHeight() * scale; y++) {
            for (int x = 0; x < empty.getWidth() * scale; x++) {
                // ByteMatrix holds 1 for a dark module; integer division maps each pixel back to
                // its module.
                if (empty.get(x / scale, y / scale) == 1) {
                    emptyCode.set(x + 4 * scale, y + 4 * scale);
                }
            }
        }
        result = scan(emptyCode);
        assertEquals(2, result.getIntExtra("result_type", 0));
        // The text comes back empty rather than absent.
        assertEquals("", result.getStringExtra("result_string"));
    }

    @Test
    public void decoderReadsAQrCodeFromAnImageFile() throws Exception {
        TestSupport.server();
        BitMatrix code = new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Set bits become black pixels on white.
                bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect and the file keeps every module.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String[] found = new String[1];
        // The callback writes into an array because an anonymous class can't assign a local; the
        // asserts right after each call need it to have run before decodeFromPath returns.
        QrDecoder.DecodeCallback callback = new QrDecoder.DecodeCallback() {
            @Override
            public void onResult(Bitmap bitmap, String content) {
                found[0] = content;
            }

            @Override
            public void onNoResult() {
                found[0] = null;
            }
        };
        QrDecoder.decodeFromPath(file.getPath(), callback);
        assertEquals(TEXT, found[0]);

        // found still holds the text from the first decode, so null here shows the missing file
        // was reported with no content.
        QrDecoder.decodeFromPath(new File(file.getParent(), "missing.png").getPath(), callback);
        assertNull(found[0]);
    }

    /** Opens the capture screen as the outfit tagging does, and scans the code. */
    private static Intent scan(BitMatrix code) {
        // The beep is a short sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        // The fragment class in this extra is the one the capture screen hosts; the scan below
        // looks it up as QrCodeScanFragment.
        intent.putExtra("me.everlive.common.tools.qrcodescanner.CAPTURE_FRAGMENT_CLASS_NAME", QrCodeScanFragment.class.getName());
        return scan(TestSupport.start(CaptureActivity.class, intent), code);
    }

    /**
     * Shows the camera of a started capture screen one preview frame with the code in its middle;
     * returns what the screen hands back.
     */
    public static Intent scan(CaptureActivity activity, BitMatrix code) {
        // Settling first lets the fragment and its views come up before the surface is faked.
        TestSupport.settle();
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric creates no real surface, so every callback registered on the fake holder is
        // told by hand that the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        QrCodeScanFragment fragment = (QrCodeScanFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.common_single_fragment_activity_content);
        Camera camera = fragment.getCameraManager().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is laid out as NV21: width × height luminance bytes, then half as many again
        // for colour; a 640 × 480 preview, for example, gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 makes every pixel white; only luminance bytes are darkened below.
        Arrays.fill(frame, (byte) 255);
        // Centring assumes the code fits the preview; a 640-wide preview and a 150-pixel code, for
        // example, give left = 245.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // The luminance byte of row top + y, column left + x.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // Delivers the frame to the preview callback the camera holds, as a device camera would.
        shadowOf(camera).invokePreviewCallback(frame);
        // The result arrives after the frame is handled, so the test polls until the activity
        // finishes.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }
}
