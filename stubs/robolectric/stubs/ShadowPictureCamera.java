/*
 * Stand-in for the camera device, beside Robolectric's ShadowCamera: takePicture hands the jpeg
 * callback the JPEG bytes that the run set (the stock shadow hands an empty array), and open fails
 * while a run says another app holds the camera.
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
	/** Another app holds the camera, so it can't be opened. */
	public static boolean heldElsewhere;

	@RealObject private Camera realCamera;

	@Implementation
	protected static Camera open(int cameraId) {
		if (heldElsewhere) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		return ShadowCamera.open(cameraId);
	}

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
