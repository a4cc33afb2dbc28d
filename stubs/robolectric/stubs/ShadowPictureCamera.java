/*
 * Stand-in for the camera device, beside Robolectric's ShadowCamera: takePicture hands the jpeg
 * callback the JPEG bytes that the run set (the stock shadow hands an empty array).
 */
package stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
	/** The picture that the camera takes. */
	public static byte[] jpeg;

	@RealObject private Camera realCamera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpegCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				jpegCallback.onPictureTaken(jpeg, realCamera);
			}
		});
	}
}
