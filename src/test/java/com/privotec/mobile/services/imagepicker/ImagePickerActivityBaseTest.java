/*
 * Drives the image picker activity under Robolectric: its layout, the camera preview, taking a
 * picture, the overlay's matrix, cancelling, switching cameras and picking from the gallery. setUp
 * resets the app's injector and the game's call record through TestApp, and leaves one back-facing
 * camera whose shots are ShadowPictureCamera's jpeg. Each test opens the picker with open(), which
 * builds it from intent extras. It then reads what the picker told the game from NativeGame.calls
 * and NativeGame.pickedPixels. A bitmap set on CameraService before open() serves as the overlay,
 * and it is gone once a picture has been taken.
 */
package com.privotec.mobile.services.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.inject.Injector;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.UtilsServiceTest;
import com.privotec.mpandroid.GalleryActivity;
import com.privotec.mpandroid.R;
import com.privotec.weddingdressup.TestApp;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import stubs.NativeGame;
import stubs.ShadowPictureCamera;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityBaseTest {
	private CameraService cameraService;

	@Before
	public void setUp() {
		Injector injector = TestApp.reset();
		// Tests hand the picker its overlay bitmap through this service, so it must come from the
		// fresh injector, before open().
		cameraService = injector.getInstance(CameraService.class);
		// Leaves exactly one camera, id 0 facing back; rotateSwitchesToTheNextCameraAndWraps adds
		// a second.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// Every shot the fake camera takes is this 800x600 JPEG, which the pick tests expect cut
		// to their target size.
		ShadowPictureCamera.jpeg = UtilsServiceTest.picture(800, 600);
		// A static flag, so it is put back here after takeDoesNothingWhileAnotherAppHoldsTheCamera
		// sets it.
		ShadowPictureCamera.heldElsewhere = false;
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Opens the picker as the game does, and gives it the window's focus. */
	private ImagePickerActivityBase open(Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivityBase.class).putExtras(extras);
		// setup() runs create, start and resume and makes the activity visible, and only after
		// that does the window gain focus, as on a device.
		return Robolectric.buildActivity(ImagePickerActivityBase.class, intent).setup().windowFocusChanged(true).get();
	}

	private static Intent target(int x, int y) {
		return new Intent().putExtra(ImagePickerActivityBase.EXTRA_TARGET_SIZE_X, x).putExtra(ImagePickerActivityBase.EXTRA_TARGET_SIZE_Y, y);
	}

	/**
	 * Puts the selector into the given states and reads the top-left pixel of the bitmap it then
	 * shows; with no states this is the unpressed look.
	 */
	private static int color(StateListDrawable drawable, int... state) {
		drawable.setState(state);
		return ((BitmapDrawable) drawable.getCurrent()).getBitmap().getPixel(0, 0);
	}

	/**
	 * Running the main looper lets the work the picker posts after the click (the pick and the
	 * finish) complete before any assertion.
	 */
	private static void take(Activity picker) {
		picker.findViewById(R.id.btnTake).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "w768dp-h1024dp-xhdpi")
	public void opensWithItsArtScaledAndTheCameraPreview() {
		ImagePickerActivityBase picker = open(new Intent().putExtra(ImagePickerActivityBase.EXTRA_SHOW_GALLERY_BUTTON, false));

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, picker.getRequestedOrientation());
		// With only one camera there is nothing to rotate to, so the button is hidden.
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.btnRotate).getVisibility());
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.btnGallery).getVisibility());
		Button back = (Button) picker.findViewById(R.id.btnBack);
		assertEquals("Back", back.getText().toString());
		// The art is scaled from a 768-wide design: the screen is 768dp at xhdpi (2x), so 1536 px,
		// and a 96-px design width becomes 96*1536/768 = 192 px.
		assertEquals(96 * 1536 / 768, back.getWidth());
		StateListDrawable art = (StateListDrawable) back.getBackground();
		assertEquals(Color.rgb(30, 58, 138), color(art));
		assertEquals(Color.rgb(180, 83, 9), color(art, android.R.attr.state_pressed));
		assertEquals(1536, picker.findViewById(R.id.imgBar).getLayoutParams().width);

		CameraPreview preview = (CameraPreview) picker.findViewById(R.id.cameraPreview);
		// Makes the fake surface report a 1536x2048 size, after which the camera is expected to be
		// previewing.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 1536, 2048);
		assertTrue(shadowOf((Camera) picker.mCamera).isPreviewing());
	}

	@Test
	public void takeHandsTheGameThePictureCutToTheTargetAndTheOverlayTransform() {
		cameraService.setBitmapToTransfer(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		ImagePickerActivityBase picker = open(target(200, 100));
		take(picker);

		// 200*100 = 20000 pixels, then four transform values and false for a camera pick (the
		// gallery test gets true).
		assertEquals("notifySuccessfulPick(20000 pixels, 1.0, 0.0, -0.0, 0.0, false)", NativeGame.calls.get(0));
		// Pixels 0 and 199 are the two ends of the first 200-wide row: red left and blue right for
		// the back camera.
		assertEquals(Color.RED, NativeGame.pickedPixels[0]);
		assertEquals(Color.BLUE, NativeGame.pickedPixels[199]);
		assertTrue(picker.findViewById(R.id.frmFlash).getBackground() instanceof TransitionDrawable);
		assertTrue(picker.isFinishing());
		// Take stays disabled once a shot has been made.
		assertFalse(picker.findViewById(R.id.btnTake).isEnabled());
		// The overlay bitmap is used up by the pick.
		assertNull(cameraService.getTransferedBitmap());

		// Clears the record so that calls.get(0) is the second picker's pick.
		NativeGame.clear();
		// A 100x200 target and no overlay, since the first pick used it up. The string comparison
		// tells 0.0 from the -0.0 above.
		take(open(target(100, 200)));
		assertEquals("notifySuccessfulPick(20000 pixels, 1.0, 0.0, 0.0, 0.0, false)", NativeGame.calls.get(0));
	}

	@Test
	public void overlayShowsCentredScaledFlippedAndAtItsOpacity() {
		cameraService.setBitmapToTransfer(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		ImagePickerActivityBase picker = open(new Intent().putExtra(ImagePickerActivityBase.EXTRA_OVERLAY_OPACITY, 128)
				.putExtra(ImagePickerActivityBase.EXTRA_OVERLAY_FLIP_X, true));

		ImageView overlay = (ImageView) picker.findViewById(R.id.overlayImageView);
		assertEquals(128, overlay.getImageAlpha());
		float[] values = new float[9];
		overlay.getImageMatrix().getValues(values);
		// The overlay is placed against a 768x1024 design, so sx and sy turn design units into the
		// view's pixels.
		float sx = overlay.getWidth() / 768f, sy = overlay.getHeight() / 1024f;
		// Flipping on X negates the horizontal scale.
		assertEquals(-sx, values[Matrix.MSCALE_X], 1e-4);
		assertEquals(sy, values[Matrix.MSCALE_Y], 1e-4);
		// Flipped, the overlay's right edge lands where its left edge would: the centred start.
		assertEquals((384 - 100) * sx + 200 * sx, values[Matrix.MTRANS_X], 1e-3);
		// Centred vertically: 1024/2 - 100/2 = 462 design units, scaled by sy.
		assertEquals((512 - 50) * sy, values[Matrix.MTRANS_Y], 1e-3);
	}

	@Test
	public void takeDoesNothingWhileAnotherAppHoldsTheCamera() {
		// Opening the camera fails as if another app held it, so a take neither finishes the
		// picker nor tells the game anything.
		ShadowPictureCamera.heldElsewhere = true;
		ImagePickerActivityBase picker = open(new Intent());
		take(picker);
		assertFalse(picker.isFinishing());
		assertTrue(NativeGame.calls.isEmpty());
	}

	@Test
	public void backCancelsThePickAndCloses() {
		ImagePickerActivityBase picker = open(new Intent());
		picker.findViewById(R.id.btnBack).performClick();
		assertTrue(picker.isFinishing());

		// A second picker, because the first is already finishing.
		ImagePickerActivityBase second = open(new Intent());
		// Sends both key events, as the system does for back.
		second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(second.isFinishing());
		// Each way out tells the game exactly once.
		assertEquals("[notifyPickingCancelled(), notifyPickingCancelled()]", NativeGame.calls.toString());
	}

	@Test
	public void rotateSwitchesToTheNextCameraAndWraps() {
		// A second, front-facing camera makes the rotate button appear.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		ImagePickerActivityBase picker = open(target(200, 100));
		View rotate = picker.findViewById(R.id.btnRotate);
		assertEquals(View.VISIBLE, rotate.getVisibility());
		// Kept so the test can check that switching releases it.
		Camera back = picker.mCamera;

		rotate.performClick();
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		rotate.performClick();
		// After the last camera the ids wrap round to 0.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// A third click returns to the front camera (id 1), so the shot below is taken with it.
		rotate.performClick();
		take(picker);

		// With the front camera the ends swap compared with the back camera: blue left, red right.
		assertEquals(Color.BLUE, NativeGame.pickedPixels[0]);
		assertEquals(Color.RED, NativeGame.pickedPixels[199]);
	}

	@Test
	public void galleryPickHandsTheGameTheImageAndClosesThePicker() {
		ImagePickerActivityBase picker = open(new Intent());
		picker.findViewById(R.id.btnGallery).performClick();
		// The gallery button starts GalleryActivity for a result.
		Intent galleryIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());

		GalleryActivity cancelled = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
		// GalleryActivity in turn asks the system for content with ACTION_GET_CONTENT.
		Intent request = shadowOf(cancelled).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		shadowOf(cancelled).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		shadowOf(picker).receiveResult(galleryIntent, Activity.RESULT_CANCELED, null);
		// A cancelled gallery leaves the picker open.
		assertFalse(picker.isFinishing());

		Uri image = Uri.parse("content://media/external/images/media/7");
		// Serves a 400x800 JPEG at this content URI for the gallery to read.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image,
				new ByteArrayInputStream(UtilsServiceTest.picture(400, 800)));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
		shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image));
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		// The gallery itself tells the game on RESULT_OK. With no target extras the pick still
		// holds 20000 pixels, and the last argument is true.
		assertEquals("notifySuccessfulPick(20000 pixels, 1.0, 0.0, 0.0, 0.0, true)", NativeGame.calls.get(0));
		shadowOf(picker).receiveResult(galleryIntent, Activity.RESULT_OK, null);
		// The picker closes only once the gallery returns OK.
		assertTrue(picker.isFinishing());
	}
}
