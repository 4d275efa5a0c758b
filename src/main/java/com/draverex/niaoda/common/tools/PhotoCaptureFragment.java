/*
 * Fragment that shows a CameraPreview and saves a JPEG photo when the capture button is pressed.
 * restoreView wires the button and initializes the preview only if the device has a camera;
 * otherwise it leaves the screen. onResume and onPause forward to the preview. takePicture
 * delivers JPEG bytes to pictureCallback, which calls savePicture. Subclasses react through the
 * onPictureSaved and onSaveFailed hooks.
 */
package com.draverex.niaoda.common.tools;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.thridparty.camera.core.CameraManager;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoCaptureFragment extends BaseFragment {

	private CameraPreview cameraPreview;
	private View takePictureButton;

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_camera_layout;
	}

	@Override
	protected void restoreView(Bundle savedState, boolean isNew) {

		cameraPreview = (CameraPreview) findViewById(R.id.camera_preview_view);

		takePictureButton = findViewById(R.id.camera_take_picture_btn);
		takePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Taps do nothing before the surface has opened a camera, or after opening it
				// failed.
				if (cameraPreview.getCamera() == null) {
					return;
				}
				// No raw callback is passed; only the JPEG callback receives data.
				cameraPreview.getCamera().takePicture(shutterCallback, null,
						pictureCallback);
			}
		});

		if (hasCamera()) {
			cameraPreview.init();
		} else {
			showToast("Device not support camera feature");
			goBack();
		}
	}

	  /*---------- Listener class to get camera data -----------*/
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			savePicture(data);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		cameraPreview.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		cameraPreview.pause();
	}

	private boolean hasCamera() {
		return getContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	public CameraManager getCameraManager() {
		return cameraPreview.getCameraManager();
	}

	protected void savePicture(byte[] data) {
		// The preview stops while the image is saved. The base onPictureSaved restarts it; the
		// base onSaveFailed does not.
		getCameraManager().stopPreview();
		File file = FileUtils.getPhotoFile(getContext());
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
				data != null ? data.length : 0);
		// In portrait the decoded image is rotated 90 degrees, so a 1920x1080 decode becomes
		// 1080x1920.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, false);

		}

		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			// Quality 100 keeps maximum JPEG quality when re-encoding the possibly rotated bitmap.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			outputStream.flush();
			outputStream.close();
			onPictureSaved(file);
		} catch (Exception e) {
			onSaveFailed();
			Logger.debug("Picture cannot generated", e);
		}
	}

	/**
	 * An override that skips super leaves the preview stopped.
	 */
	protected void onPictureSaved(File file) {
		getCameraManager().startPreview();
	}

	protected void onSaveFailed() {

	}

}
