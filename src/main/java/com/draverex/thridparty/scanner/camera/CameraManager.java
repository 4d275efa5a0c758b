/*
 * openCamera opens the camera through the shared open of the photo camera manager. It records the
 * screen size and the actual preview size, which the framing rectangle and the luminance crop
 * depend on. Frame and focus requests need a running preview, and each request arms a callback
 * with a handler for one delivery. stopPreview disarms both callbacks, and closeCamera resets the
 * preview and torch flags.
 */
package com.draverex.thridparty.scanner.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Drives the camera for the barcode scanner: opens it on a preview surface, hands single preview
 * frames and auto-focus results to a handler, and cuts the framing rectangle out of a frame.
 */
public class CameraManager {
    private static final int MIN_FRAME_SIZE = 240;
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private final Context context;
    private final PreviewCallback previewCallback = new PreviewCallback();
    private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback();

    private Camera camera;
    private Point screenSize;
    private Point previewSize;
    private Rect framingRect;
    private boolean previewing;
    private boolean flashOn;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the back camera and shows its preview on the holder. The width and height are those
     * of the screen the preview fills.
     */
    public void openCamera(SurfaceHolder holder, int width, int height) throws IOException {
        // Portrait is taken from the given size (width below height), not from the configuration.
        camera = com.draverex.thridparty.camera.core.CameraManager.open(camera, holder, width, height, width < height);
        screenSize = new Point(width, height);
        // Cleared so the framing rectangle is worked out again for the new screen size.
        framingRect = null;
        // Read back from the camera, because the preview size is the nearest supported one and may
        // differ from the screen.
        Camera.Size actual = camera.getParameters().getPreviewSize();
        previewSize = new Point(actual.width, actual.height);
    }

    public void closeCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
            flashOn = false;
        }
    }

    public boolean isOpen() {
        return camera != null;
    }

    public Camera getCamera() {
        return camera;
    }

    public void startPreview() {
        // The previewing flag keeps a second start, or a stop while stopped, from reaching the
        // camera.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            // Disarmed so that a frame or focus result still in flight is dropped instead of
            // reaching the old handler.
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    public void setPreviewing(boolean previewing) {
        // Changes only the flag; the camera is not touched.
        this.previewing = previewing;
    }

    /**
     * True as frames are asked for one at a time with setOneShotPreviewCallback, which leaves no
     * standing preview callback on the camera to clear.
     */
    public boolean isPreviewCallbackEnabled() {
        return true;
    }

    public PreviewCallback getPreviewCallback() {
        return previewCallback;
    }

    public AutoFocusCallback getAutoFocusCallback() {
        return autoFocusCallback;
    }

    /**
     * The next preview frame goes to the handler as message {@code what}: arg1 and arg2 are the
     * frame's width and height, obj its YUV bytes.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, what);
            // One-shot: the camera calls back once, so each frame wanted needs a new request.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Focuses once; the handler gets message {@code what} a moment after focusing ends.
     */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, what);
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * Switches the torch on or off where the camera has one.
     */
    public void toggleFlashlight() {
        flashOn = com.draverex.thridparty.camera.core.CameraManager.toggleTorch(camera, flashOn);
    }

    /**
     * The square in the middle of the screen where the code must be held, in screen pixels.
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            int screenWidth;
            int screenHeight;
            if (screenSize != null) {
                screenWidth = screenSize.x;
                screenHeight = screenSize.y;
            } else {
                screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            }
            // Five eighths of the shorter side, but at least 240 where the screen allows. For
            // 1080x1920 that is 675, giving (202,622)-(877,1297); for 320x480, 200 is raised to
            // 240, giving (40,120)-(280,360).
            int size = Math.min(screenWidth, screenHeight) * 5 / 8;
            size = Math.max(size, Math.min(MIN_FRAME_SIZE, Math.min(screenWidth, screenHeight)));
            int left = (screenWidth - size) / 2;
            int top = (screenHeight - size) / 2;
            // Cached until the next openCamera.
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }

    /**
     * The part of a preview frame that lies under the framing rectangle. In portrait the preview
     * is shown turned by 90 degrees, so the rectangle is turned back into the frame's terms.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRect();
        // Without a screen size, the screen is taken as the frame's own size, so the rectangle
        // maps one to one.
        int screenWidth = screenSize != null ? screenSize.x : width;
        int screenHeight = screenSize != null ? screenSize.y : height;
        Rect frame = new Rect();
        if (screenWidth < screenHeight && width > height) {
            // Frame x follows screen y, and frame y follows screen x mirrored. Example: screen
            // 1080x1920, frame 1920x1080 and rect (202,622)-(877,1297) give left 622, right 1297,
            // top 203 and bottom 878.
            frame.left = rect.top * width / screenHeight;
            frame.right = rect.bottom * width / screenHeight;
            frame.top = height - rect.right * height / screenWidth;
            frame.bottom = height - rect.left * height / screenWidth;
        } else {
            frame.left = rect.left * width / screenWidth;
            frame.right = rect.right * width / screenWidth;
            frame.top = rect.top * height / screenHeight;
            frame.bottom = rect.bottom * height / screenHeight;
        }
        // Clamps the crop to the frame's bounds.
        frame.intersect(0, 0, width, height);
        // false means the crop is not mirrored horizontally.
        return new PlanarYUVLuminanceSource(data, width, height, frame.left, frame.top,
                frame.width(), frame.height(), false);
    }

    /**
     * Hands one preview frame to the handler set last, then forgets the handler.
     */
    public class PreviewCallback implements Camera.PreviewCallback {
        private Handler handler;
        private int what;

        public void setHandler(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A frame that arrives with no handler armed, or before openCamera has set
            // previewSize, is dropped.
            if (handler != null && previewSize != null) {
                handler.obtainMessage(what, previewSize.x, previewSize.y, data).sendToTarget();
                // Forgotten after one frame, so a stray callback cannot send a second message.
                handler = null;
            }
        }
    }

    /**
     * Tells the handler set last that focusing ended, after a pause so focus is not asked again
     * at once.
     */
    public static class AutoFocusCallback implements Camera.AutoFocusCallback {
        private Handler handler;
        private int what;

        public void setHandler(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (handler != null) {
                // obj is the success flag boxed as a Boolean.
                handler.sendMessageDelayed(handler.obtainMessage(what, success), AUTO_FOCUS_INTERVAL_MS);
                handler = null;
            }
        }
    }
}
