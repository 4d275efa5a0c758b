/*
 * Holds one Camera at a time plus the torch state. The static open and toggleTorch do the real
 * work and are shared with the scanner's camera manager. setup must run before the preview, focus
 * and torch calls, which otherwise do nothing. release gives the camera up and resets the torch
 * state, so the next setup starts with the torch off.
 */
package com.draverex.thridparty.camera.core;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Drives the camera for taking photos: opens it on a preview surface, focuses on request and
 * switches the torch.
 */
public class CameraManager {
    private final Context context;
    private Camera camera;
    private boolean flashOn;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the back camera if it is not open yet and shows its preview on the holder. The width
     * and height are those of the screen the preview fills.
     */
    public void setup(SurfaceHolder holder, int width, int height) throws IOException {
        // Read on every call, so a setup after a rotation turns the preview for the new
        // orientation.
        boolean portrait = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        // An open camera is reused, so a second setup only moves the preview to the new holder and
        // sets its parameters again.
        camera = open(camera, holder, width, height, portrait);
    }

    /**
     * Opens the back camera unless it is given open, shows its preview on the holder with the
     * supported size nearest to the screen's (width by height) and turns it for portrait.
     */
    public static Camera open(Camera camera, SurfaceHolder holder, int width, int height, boolean portrait)
            throws IOException {
        // Holds a camera opened by this call, so a failure below releases it; a camera passed in
        // is left open for its owner.
        Camera opened = null;
        if (camera == null) {
            // Camera.open() opens the first back-facing camera and gives null when there is none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back-facing camera");
            }
            opened = camera;
        }
        try {
            camera.setPreviewDisplay(holder);

            Camera.Parameters parameters = camera.getParameters();
            // Preview sizes are in the camera's landscape terms.
            int wantedWidth = Math.max(width, height);
            int wantedHeight = Math.min(width, height);
            Camera.Size best = null;
            int bestDiff = Integer.MAX_VALUE;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    // The score is the sum of both side differences, and the first size with the
                    // smallest sum wins. For a 1080x1920 portrait screen (wanted 1920x1080),
                    // 1920x1080 scores 0 and 1280x720 scores 1000.
                    int diff = Math.abs(size.width - wantedWidth) + Math.abs(size.height - wantedHeight);
                    if (diff < bestDiff) {
                        best = size;
                        bestDiff = diff;
                    }
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Without auto focus support, the camera keeps its default focus mode.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            // Turning by 90 degrees shows the landscape sensor image upright on a portrait screen.
            camera.setDisplayOrientation(portrait ? 90 : 0);
            // Reaching here means success, so the finally must not release the camera being
            // returned.
            opened = null;
        } finally {
            if (opened != null) {
                opened.release();
            }
        }
        return camera;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Sends each preview frame to the handler as message {@code what} (obj holds the bytes); a
     * null handler stops the frames.
     */
    public void setPreviewCallback(final Handler handler, final int what) {
        if (camera == null) {
            return;
        }
        if (handler == null) {
            camera.setPreviewCallback(null);
        } else {
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(what, data).sendToTarget();
                }
            });
        }
    }

    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Starts the preview again, e.g. after a picture was taken, which stops it.
     */
    public void restartPreview() {
        stopPreview();
        startPreview();
    }

    public void focus() {
        if (camera != null) {
            // No callback is given, so nothing reports whether focusing succeeded.
            camera.autoFocus(null);
        }
    }

    /**
     * Switches the torch on or off where the camera has one.
     */
    public void toggleFlash() {
        flashOn = toggleTorch(camera, flashOn);
    }

    /**
     * Switches the torch of an open camera that has one; returns whether it is on now.
     */
    public static boolean toggleTorch(Camera camera, boolean on) {
        if (camera == null) {
            // With no camera, or below with no torch mode, the state passed in comes back
            // unchanged.
            return on;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            // Flipped only once the camera is known to support torch mode, so the returned state
            // matches what was set on the camera.
            on = !on;
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
        return on;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void release() {
        if (camera != null) {
            // The callback is cleared first so that no frame is delivered while the camera is
            // stopped and released. Nulling camera turns the guarded methods into no-ops.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            flashOn = false;
        }
    }
}
