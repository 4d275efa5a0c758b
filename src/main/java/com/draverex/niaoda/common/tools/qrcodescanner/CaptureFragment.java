/*
 * Camera-preview fragment that scans barcodes and passes each outcome to a wrapped callback plus
 * two overridable hooks. The camera opens only once a surface exists. Either surfaceCreated does
 * it when the surface first appears, or onResume does it when hasSurface is still true. The camera
 * is then released in onPause. A CaptureHandler built on the first open drives decoding and calls
 * back into onScanResultDelegate, which beeps, vibrates and routes the result. Creators must
 * supply width and height arguments (see QrDecoder.putSizeArguments) before onCreate runs.
 */
package com.draverex.niaoda.common.tools.qrcodescanner;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.draverex.niaoda.R;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.tools.qrcodescanner.decode.CaptureHandler;
import com.draverex.niaoda.common.tools.qrcodescanner.decode.InactivityTimer;
import com.draverex.niaoda.common.tools.qrcodescanner.view.ViewfinderView;
import com.draverex.thridparty.scanner.camera.CameraManager;

import java.io.IOException;
import java.util.Vector;

/**
 * Fragment that opens the camera, shows a viewfinder and scans for barcodes.
 */
public class CaptureFragment extends BaseFragment implements SurfaceHolder.Callback {

    private ViewfinderView viewfinderView;

    /**
     * Tracks whether the preview surface currently exists, which decides whether onResume opens
     * the camera itself or waits for surfaceCreated.
     */
    private boolean hasSurface;

    private InactivityTimer inactivityTimer;

    private MediaPlayer beepPlayer;
    private boolean playBeep;
    private boolean vibrate;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private CameraManager cameraManager;
    /**
     * Created lazily on the first successful camera open. It is quit and cleared in onPause, so
     * the next open builds a fresh one.
     */
    private CaptureHandler captureHandler;
    private Camera camera;

    private int width;
    private int height;

    /**
     * Always the wrapper built by setResultCallback, never the raw callback that was passed in.
     */
    private ResultCallbackDelegate resultCallback;

    /**
     * Both are reset to null on every resume before the handler is built, so the handler always
     * receives null formats and character set from here.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding after each play lets the next scan start the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context, so the camera manager does not hold on to the activity.
        cameraManager = new CameraManager(getActivity().getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(getActivity());

        // The arguments are required here. Missing keys read as 0 for both dimensions.
        Bundle bundle = getArguments();
        width = bundle.getInt("width");
        height = bundle.getInt("height");
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_capture;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // The viewfinder shares this fragment's camera manager, and a double tap on it toggles the
        // flashlight.
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);
        viewfinderView.setOnDoubleClickListener(new ViewfinderView.DoubleClickListener() {
            @Override
            public void onDoubleClick(ViewfinderView v) {
                cameraManager.toggleFlashlight();
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = surfaceView.getHolder();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayInitializer.initDisplayMetrics(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasSurface) {
            // The surface still exists, so surfaceCreated() won't be called;
            // init the camera here.
            initCamera(surfaceHolder, width, height);
            // If opening failed and no camera object exists, this shows a prompt and leaves the
            // screen.
            showCameraError();
        } else {
            // With no surface yet, the camera opens later, in surfaceCreated, through this
            // callback registration.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        // The beep is enabled only when the ringer is in normal mode, so silent and vibrate modes
        // stay quiet. Vibration is enabled on every resume regardless.
        playBeep = true;
        AudioManager audioService = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        vibrate = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is stopped before the camera is closed, and clearing it makes the next
        // initCamera build a new handler rather than just restart the preview.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }

        cameraManager.closeCamera();
    }

    @Override
    public void onDestroy() {
        // Cancels the inactivity timer before the fragment is torn down.
        inactivityTimer.cancel();
        super.onDestroy();
    }

    /**
     * Does nothing if the camera was never opened or the fragment is paused, because no handler
     * exists then.
     */
    public void restartScan() {
        if (captureHandler != null) {
            captureHandler.restartScan();
        }
    }

    /**
     * Handles a scan result.
     *
     * @param resultNullAble decoded result, may be null
     * @param barcode        scanned image
     */
    public void onScanResultDelegate(Result resultNullAble, Bitmap barcode) {
        // Every outcome beeps and vibrates, including an empty one. A null result or empty text
        // counts as no result, so a barcode decoding to an empty string is reported through
        // onNoResult.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        if (resultNullAble == null || TextUtils.isEmpty(resultNullAble.getText())) {
            if (resultCallback != null) {
                resultCallback.onNoResult();
            }
        } else {
            if (resultCallback != null) {
                resultCallback.onResult(barcode, resultNullAble.getText());
            }
        }
    }

    /**
     * Hook for subclasses, called after the external callback on a successful scan.
     */
    protected void onScanResult(Bitmap bitmap, String result) {

    }

    /**
     * Hook for subclasses, called after the external callback when no result was found.
     */
    protected void onScanFailed() {

    }

    private void initCamera(SurfaceHolder surfaceHolder, int width, int height) {
        // An IOException only aborts the open quietly. A RuntimeException, which Camera raises
        // when the device is busy or access is refused, shows the camera prompt and finishes the
        // activity.
        try {
            cameraManager.openCamera(surfaceHolder, width, height);

            camera = cameraManager.getCamera();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.permission_camera_denied_prompt, Toast.LENGTH_SHORT).show();
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        // The first open builds the handler. Later opens with a live handler only restart the
        // preview.
        if (captureHandler == null) {

            try {
                captureHandler = new CaptureHandler(this, decodeFormats, characterSet, viewfinderView);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), R.string.permission_camera_denied_prompt, Toast.LENGTH_SHORT).show();
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        } else {
            cameraManager.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps repeated creation callbacks from opening the camera twice while a
        // surface is already marked present.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder, width, height);
            showCameraError();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the preview and detaches the preview and autofocus callbacks from the handler, so
        // no frames or focus events arrive after the surface is gone. The camera itself stays open
        // until onPause.
        hasSurface = false;

        if (camera != null && camera != null && cameraManager.isOpen()) {
            if (!cameraManager.isPreviewCallbackEnabled()) {
                camera.setPreviewCallback(null);
            }
            camera.stopPreview();
            cameraManager.getPreviewCallback().setHandler(null, 0);
            cameraManager.getAutoFocusCallback().setHandler(null, 0);
            cameraManager.setPreviewing(false);
        }
    }

    public Handler getCaptureHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Checks the camera manager's current camera rather than the cached field, so it reflects the
     * result of the open just attempted.
     */
    private void showCameraError() {
        if (cameraManager.getCamera() == null) {
            showToastRes(R.string.permission_camera_denied_prompt);
            goBack();
        }
    }

    /**
     * Sound for capture notification
     */
    private void initBeep() {
        // Prepares the player once and keeps it across resumes. If the sound resource cannot be
        // loaded, the player is set back to null, and playBeepAndVibrate then skips the sound.
        if (playBeep && beepPlayer == null) {
            // Points the hardware volume keys at the music stream that the beep uses.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                // Plays the beep at 10 percent of the stream volume on both channels.
                beepPlayer.setVolume(0.10f, 0.10f);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer = null;
            }
        }
    }

    /**
     * Plays the beep and vibrates after a scan.
     */
    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 200 milliseconds.
            vibrator.vibrate(200);
        }
    }

    public QrDecoder.DecodeCallback getResultCallback() {
        return resultCallback;
    }

    public void setResultCallback(QrDecoder.DecodeCallback resultCallback) {
        // Wraps even a null callback, so the subclass hooks still run when no external listener is
        // set.
        this.resultCallback = new ResultCallbackDelegate(resultCallback);
    }

    /**
     * Forwards to the external callback, if there is one, and then always calls the matching
     * subclass hook, in that order.
     */
    private class ResultCallbackDelegate implements QrDecoder.DecodeCallback {

        private QrDecoder.DecodeCallback delegate;

        public ResultCallbackDelegate(QrDecoder.DecodeCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onResult(Bitmap bitmap, String result) {
            if (delegate != null) {
                delegate.onResult(bitmap, result);
            }
            onScanResult(bitmap, result);
        }

        @Override
        public void onNoResult() {
            if (delegate != null) {
                delegate.onNoResult();
            }
            onScanFailed();
        }
    }
}
