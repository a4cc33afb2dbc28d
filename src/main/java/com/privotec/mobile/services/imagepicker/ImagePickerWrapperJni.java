/*
 * Native bridge for reporting picked pixels with overlay transform, or cancellation.
 */
package com.privotec.mobile.services.imagepicker;

public class ImagePickerWrapperJni {
	public native void notifySuccessfulPick(int[] pixels, float scale, float dx, float dy, float angle, boolean local);
	public native void notifyPickingCancelled();	
}
