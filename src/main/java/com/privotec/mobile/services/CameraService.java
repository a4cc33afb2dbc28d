package com.privotec.mobile.services;

import android.graphics.Bitmap;

import com.google.inject.Singleton;

/**
 * Holds the overlay bitmap that the game hands to the image picker.
 */
@Singleton
public class CameraService {
	private Bitmap mBitmapToTransfer = null;

	public void setBitmapToTransfer(Bitmap bitmap) {
		mBitmapToTransfer = bitmap;
	}

	public Bitmap getTransferedBitmap() {
		return mBitmapToTransfer;
	}
}
