/*
 * SurfaceView that shows a live camera preview through a CameraManager and focuses on double tap.
 * init must be called first: it creates the manager and registers this view for surface callbacks.
 * surfaceCreated opens the camera sized to the full display and surfaceDestroyed releases it. In
 * between, pause and resume stop and restart the preview. The hosting context must be an Activity,
 * since the display size is read from its window manager.
 */
package com.draverex.niaoda.common.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.thridparty.camera.core.CameraManager;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private GestureDetector gestureDetector;
	private CameraManager cameraManager;
	private boolean paused = true;
	/**
	 * onDown returns true so the detector accepts the gesture from its first event, which
	 * double-tap detection relies on.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			cameraManager.focus();
			return true;
		}
	};

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setOnDoubleTapListener(gestureListener);
	}

	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setOnDoubleTapListener(gestureListener);
	}

    /**
     * Delegates with null attributes to the two-argument constructor, so the gesture detector is
     * set up here too.
     */
    public CameraPreview(Context context) {
        this(context, null);
    }

	public void init() {
		cameraManager = new CameraManager(NDApplication.getAppContext());
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// Android versions before 3.0 need this type for camera preview surfaces; later versions
		// set it automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void resume() {
		if (!paused) {
			openCamera();
		} else {
			cameraManager.startPreview();
		}
	}

	public void pause() {
		cameraManager.stopPreview();
		paused = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder passed in replaces the one stored by init, so openCamera uses the live
		// surface.
		surfaceHolder = holder;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases only if startCamera got as far as obtaining a camera.
		if (camera != null) {
			cameraManager.release();
		}
	}

	private void openCamera() {
		paused = true;

		Display display = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The preview is sized from the full display, not from this view's measured size.
		startCamera(surfaceHolder, size.x, size.y);
	}

	private void startCamera(SurfaceHolder holder, int width, int height) {
		try {
			cameraManager.setup(holder, width, height);
			cameraManager.setPreviewCallback(null, -1);
			camera = cameraManager.getCamera();
			startFaceDetection();
		} catch (IOException e) {
			Logger.debug("Error to init camera", e);
			return;
		} catch (RuntimeException e) {
			Logger.debug("Error to init camera", e);
			Toast.makeText(getContext(),
					R.string.permission_camera_denied_prompt, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		cameraManager.startPreview();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Events the detector consumes are not passed on to SurfaceView.
		return gestureDetector.onTouchEvent(event) ? true : super
				.onTouchEvent(event);
	}

	public void startFaceDetection() {
		try {
			// Face detection starts only when the hardware reports it can detect at least one
			// face. Any failure is logged and the preview continues.
			if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
				camera.startFaceDetection();
			}
		} catch (Exception e) {
			Logger.debug("Can not start face detection!", e);
		}
	}

	public Camera getCamera() {
		return camera;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}
}
