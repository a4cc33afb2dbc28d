/* Stand-in for the native game library: the game's side of ImagePickerWrapperJni (see NativeGame). */
package stubs;

import com.privotec.mobile.services.imagepicker.ImagePickerWrapperJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImagePickerWrapperJni.class)
public class ShadowImagePickerWrapperJni {
	@Implementation
	protected void notifySuccessfulPick(int[] pixels, float scale, float dx, float dy, float angle, boolean local) {
		NativeGame.pickedPixels = pixels;
		NativeGame.record("notifySuccessfulPick", pixels.length + " pixels", scale, dx, dy, angle, local);
	}

	@Implementation
	protected void notifyPickingCancelled() {
		NativeGame.record("notifyPickingCancelled");
	}
}
