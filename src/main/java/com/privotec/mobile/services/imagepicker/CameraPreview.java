package com.privotec.mobile.services.imagepicker;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the camera that the picker opened, once the surface is there.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera = null;
	private boolean mSurfaceReady = false;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * A null camera (none could be opened) shows nothing.
	 */
	public void SetCamera(Camera camera, boolean landscape) {
		mCamera = camera;
		if (mCamera == null) {
			return;
		}
		mCamera.setDisplayOrientation(landscape ? 0 : 90);
		if (mSurfaceReady) {
			startPreview();
		}
	}

	/**
	 * Forgets the camera, which the picker releases when it pauses.
	 */
	public void reset() {
		mCamera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mSurfaceReady = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}

	private void startPreview() {
		try {
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e("CameraPreview", "cannot show the preview", e);
		}
	}
}
