/*
 * Drives a barcode scan on the main thread while decoding runs on a separate HandlerThread. The
 * main-thread handler asks the camera for a preview frame addressed to the decode handler, and
 * decode() answers with a success or failure message back on the main thread. A failure requests
 * the next frame, so only one frame is in flight at a time. The scanning flag gates both the frame
 * requests and the repeating autofocus. quit() stops the decode thread and drops any queued
 * results.
 */
package com.draverex.niaoda.common.tools.qrcodescanner.decode;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.draverex.niaoda.common.tools.qrcodescanner.CaptureFragment;
import com.draverex.niaoda.common.tools.qrcodescanner.view.ViewfinderView;
import com.draverex.thridparty.scanner.camera.CameraManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a scan for CaptureFragment: asks the camera for preview frames, decodes them on a
 * background thread and hands the first code found to the fragment. Frames keep coming until one
 * decodes; {@link #restartScan()} starts looking again.
 */
public final class CaptureHandler extends Handler {
    private static final int MSG_AUTO_FOCUS = 1;
    private static final int MSG_DECODE = 2;
    private static final int MSG_DECODE_SUCCEEDED = 3;
    private static final int MSG_DECODE_FAILED = 4;
    private static final String KEY_BARCODE_BITMAP = "barcode_bitmap";

    private final CaptureFragment fragment;
    private final ViewfinderView viewfinderView;
    private final CameraManager cameraManager;
    /**
     * Configured once in the constructor, before the decode thread starts, and afterwards used
     * only from decode().
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    /**
     * Fixed at construction, so a later rotation is not picked up.
     */
    private final boolean portrait;
    private boolean scanning;

    /**
     * Starts the preview and the scan at once. Null or empty formats look for all three format
     * groups; a null character set leaves the reader's default.
     */
    public CaptureHandler(CaptureFragment fragment, Vector<BarcodeFormat> decodeFormats, String characterSet,
                          ViewfinderView viewfinderView) {
        // Results and autofocus messages are handled on the main looper.
        super(Looper.getMainLooper());
        this.fragment = fragment;
        this.viewfinderView = viewfinderView;
        this.cameraManager = fragment.getCameraManager();
        this.portrait = fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        Vector<BarcodeFormat> formats = decodeFormats;
        // Null and empty both mean every format from the three groups.
        if (formats == null || formats.isEmpty()) {
            formats = new Vector<BarcodeFormat>();
            formats.addAll(DecodeFormats.FORMAT_GROUP_1);
            formats.addAll(DecodeFormats.FORMAT_GROUP_2);
            formats.addAll(DecodeFormats.FORMAT_GROUP_3);
        }
        // Capacity 2 fits the two hints that can be set.
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_DECODE) {
                    // The preview frame's bytes arrive in obj, and its width and height in arg1
                    // and arg2.
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        cameraManager.startPreview();
        restartScan();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case MSG_AUTO_FOCUS:
                if (scanning) {
                    // Each focus message that arrives while scanning asks for another round, so
                    // focusing repeats until the scan stops.
                    cameraManager.requestAutoFocus(this, MSG_AUTO_FOCUS);
                }
                break;
            case MSG_DECODE_SUCCEEDED:
                // Clearing the flag stops both the focus loop and the frame requests until
                // restartScan() is called.
                scanning = false;
                Bitmap barcode = message.getData().getParcelable(KEY_BARCODE_BITMAP);
                viewfinderView.drawResultBitmap(barcode);
                fragment.onScanResultDelegate((Result) message.obj, barcode);
                break;
            case MSG_DECODE_FAILED:
                if (scanning) {
                    // A failed frame asks for exactly one more, which keeps a single frame in
                    // flight.
                    cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
                }
                break;
        }
    }

    /**
     * Looks for a code again, e.g. after a result was handled. Does nothing while a scan runs.
     */
    public void restartScan() {
        if (scanning) {
            return;
        }
        // Set before the requests, so the replies handled above keep the loop going.
        scanning = true;
        cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
        cameraManager.requestAutoFocus(this, MSG_AUTO_FOCUS);
        fragment.drawViewfinder();
    }

    /**
     * Stops the scan, the preview and the decode thread; no result arrives after this.
     */
    public void quit() {
        scanning = false;
        cameraManager.stopPreview();
        // The decode looper stops after its current message, and join waits up to 500 ms for that.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        // Drops replies that decode() posted before its thread ended.
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
        removeMessages(MSG_AUTO_FOCUS);
    }

    /**
     * Runs on the decode thread.
     */
    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // nothing readable in this frame
        } finally {
            // reset() clears the reader's state after every frame, whether or not it decoded.
            reader.reset();
        }

        if (result != null) {
            Message message = obtainMessage(MSG_DECODE_SUCCEEDED, result);
            Bundle bundle = new Bundle();
            // width > height marks a landscape frame, which toBitmap turns upright in portrait.
            bundle.putParcelable(KEY_BARCODE_BITMAP, toBitmap(source, width > height));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            // An empty message asks the main thread for the next frame.
            sendEmptyMessage(MSG_DECODE_FAILED);
        }
    }

    /**
     * A grey copy of the decoded area, turned upright when a landscape frame is shown in portrait.
     */
    private Bitmap toBitmap(PlanarYUVLuminanceSource source, boolean landscapeFrame) {
        int width = source.getThumbnailWidth();
        int height = source.getThumbnailHeight();
        // The stride equals the width because the thumbnail pixels are packed row by row.
        Bitmap bitmap = Bitmap.createBitmap(source.renderThumbnail(), 0, width, width, height, Bitmap.Config.ARGB_8888);
        if (portrait && landscapeFrame) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Rotating by 90 degrees swaps the sides, e.g. a 400x200 thumbnail becomes 200x400.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        }
        return bitmap;
    }
}
