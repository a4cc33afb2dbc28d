/*
 * Opens the system picker for any image type as soon as it is created. When the result comes back,
 * it decodes the chosen image through UtilsService and passes the pixel array to the native game
 * through ImagePickerWrapperJni. The activity then finishes. It reports RESULT_OK only when the
 * image was read and handed over. A cancellation, a missing result or a read error leaves
 * RESULT_CANCELED.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;
import com.privotec.mobile.services.UtilsService;
import com.privotec.mobile.services.di.DI;
import com.privotec.mobile.services.imagepicker.ImagePickerWrapperJni;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo album: asks the system for an image and hands its pixels to the game.
 */
public class GalleryActivity extends Activity {
	@Inject
	private UtilsService mUtilsService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injects mUtilsService from the shared root injector, building the injector first if no
		// other code has.
		DI.createInjector(getApplicationContext()).injectMembers(this);

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Set first so that every path that does not reach the success line reports cancellation.
		setResult(RESULT_CANCELED);
		if (resultCode == RESULT_OK && data != null) {
			try (InputStream inputStream = getContentResolver().openInputStream(data.getData())) {
				// A zero target point keeps the decoded size. false means the picture is not
				// mirrored.
				Bitmap bitmap = mUtilsService.transformBitmapData(inputStream, new Point(0, 0), false);
				new ImagePickerWrapperJni().notifySuccessfulPick(mUtilsService.getBitmapPixels(bitmap), 1, 0, 0, 0, true);
				setResult(RESULT_OK);
			} catch (IOException e) {
				Log.e("GalleryActivity", "cannot read the picked image", e);
			}
		}
		// Runs on every path, so the picker activity never stays on screen.
		finish();
	}
}
