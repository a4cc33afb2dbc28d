/*
 * Runs a camera screen that reports a captured photo to native code, or reports that picking was
 * cancelled. onCreate injects the services, locks the configured orientation, picks a back or
 * front camera from an intent extra and sets up the buttons. onResume opens that camera into the
 * preview and onPause releases it. The first window focus loads an optional overlay bitmap from
 * CameraService and the target size. Taking a picture turns the JPEG bytes into pixels at that
 * target size and passes them, with the overlay's scale, offset and angle, through
 * ImagePickerWrapperJni.
 */
package com.privotec.mobile.services.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.UtilsService;
import com.privotec.mobile.services.di.DI;
import com.privotec.mpandroid.GalleryActivity;
import com.privotec.mpandroid.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ImagePickerActivityBase extends Activity {
	
	/**
	 * Intent extra keys. onCreate reads the front-camera and gallery-button keys, and
	 * onWindowFocusChanged reads the rest. Defaults are: back camera, gallery shown, opacity 255,
	 * no flips, target size 0x0.
	 */
	public static final String EXTRA_FRONT_CAMERA = "com.privotec.mobile.services.imagepicker.frontCamera";
	public static final String EXTRA_OVERLAY_OPACITY = "com.privotec.mobile.services.imagepicker.overlayOpacity";
	public static final String EXTRA_TARGET_SIZE_X = "com.privotec.mobile.services.imagepicker.targetSizeX";
	public static final String EXTRA_TARGET_SIZE_Y = "com.privotec.mobile.services.imagepicker.targetSizeY";
	public static final String EXTRA_OVERLAY_FLIP_X = "com.privotec.mobile.services.imagepicker.overlayFlipX";
	public static final String EXTRA_OVERLAY_FLIP_Y = "com.privotec.mobile.services.imagepicker.overlayFlipY";

	public static final String EXTRA_SHOW_GALLERY_BUTTON = "com.privotec.mobile.services.imagepicker.showGalleryButton";
		
	/**
	 * Null until startPreview opens a camera, after stopPreview, and when opening fails; the take
	 * handler checks for this.
	 */
	protected Camera mCamera;
	protected CameraPreview mPreview;
	
	@Inject
	private CameraService mCameraService;
	
	@Inject
	private UtilsService mUtilsService;
	
	@Inject
	protected AnalyticsService mAnalyticsService;

	
	View mRootView;
	Bitmap mOverlay;
	protected ImageView mOverlayImageView;
	/**
	 * Shift applied before scaling when a flip is set, so the mirrored overlay stays in positive
	 * coordinates.
	 */
	protected PointF mBaseOverlayTranslation;
	/**
	 * Screen pixels per design unit on each axis, negative on a flipped axis; dx and dy are
	 * divided by it.
	 */
	protected PointF mBaseOverlayScale;
	/**
	 * Centred start offset of the overlay; the reported dx and dy are measured from it.
	 */
	protected PointF mCenterPoint;
	protected PointF mTranslationOffset;
	protected float mScaleFactor;
	protected float mRotationAngle;
	protected Point mTargetSize;
	private boolean mIsCurrentCameraFrontFacing;
	
	private int mCurrentCameraId;
	/**
	 * Runs once per take and reports the overlay transform in design units, not screen pixels.
	 */
	private PictureCallback mPictureCallback = new PictureCallback() {
		
		@Override public void onPictureTaken(byte[] data, Camera camera) {
		    animateTakePicture();
		    closeMe();
		    
			ImagePickerWrapperJni callback = new ImagePickerWrapperJni();
			Bitmap cameraBitmap = mUtilsService.transformBitmapData(data, mTargetSize, mIsCurrentCameraFrontFacing);
			int[] dstPixels = mUtilsService.getBitmapPixels(cameraBitmap);
	        cameraBitmap.recycle();
			if (mOverlay==null){
				callback.notifySuccessfulPick(dstPixels, 1, 0, 0, 0, false);
			}
			else{
				// Example: with sx 0.75 and the offset 30 px to the right of the centre, dx = 30 /
				// 0.75 = 40. The y value is negated, so dy grows upward.
				float dx = (mTranslationOffset.x - mCenterPoint.x) / mBaseOverlayScale.x;
				float dy = -1*(mTranslationOffset.y - mCenterPoint.y) / mBaseOverlayScale.y;
				callback.notifySuccessfulPick(dstPixels, mScaleFactor, dx, dy, mRotationAngle, false);
			}
		}
	};

	/**
	 * Plays the shutter sound and flashes the frmFlash layer: transparent to white over 150 ms,
	 * then, 200 ms later, back over 250 ms.
	 */
	private void animateTakePicture(){
	    Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/camera.mp3"), 1, 0, 1, 1);
    	Drawable[] drawables = new ColorDrawable[] {new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.WHITE)};
  	    final TransitionDrawable transition = new TransitionDrawable(drawables);
  	    FrameLayout root= (FrameLayout)findViewById(R.id.frmFlash);
  	    
  	    root.setBackgroundDrawable(transition);
  	    
  	    // Start the visual transition, from transparent to white
  	    transition.startTransition(150);
  	    
  	    Handler h = new Handler();
  	    h.postDelayed(new Runnable() {
				@Override public void run() {transition.reverseTransition(250);}
			}, 200);	     
	}

	/**
	 * Clears the bitmap handed over through CameraService and finishes with a fade.
	 */
	private void closeMe(){
		mCameraService.setBitmapToTransfer(null);
	    this.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Loads a repository image and sizes the view by screen/design per axis; design is 1024x768 in
	 * landscape, otherwise 768x1024. Example: a 200 px wide image on a 1536 px wide portrait
	 * screen gets 200*1536/768 = 400. Multiplying before dividing limits integer truncation. If
	 * the image fails to decode, the layout size is left unchanged.
	 */
	private void setImageViewImageAndSize(ImageView imageView, String path){
		BitmapDrawable drawable = new BitmapDrawable(mRepositoryService.resolveFilename(path));
		imageView.setImageDrawable(drawable);
		if (drawable.getBitmap()!=null){
			Resources resources = getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			
			int bitmapWidth = drawable.getBitmap().getWidth();
			int bitmapHeight = drawable.getBitmap().getHeight();
			int designWidth;
			int designHeight;
			if ("landscape".equals(mConfigurationService.getOrientation())){
				designWidth = 1024;
				designHeight = 768;
			}
			else{
				designWidth = 768;
				designHeight = 1024;
			}
			imageView.getLayoutParams().width = (bitmapWidth * screenWidth) / designWidth;
			imageView.getLayoutParams().height = (bitmapHeight * screenHeight) / designHeight;
		}		
	}

	private void setButtonImagesAndSize(Button button, String pathRegular, String pathPressed){
		BitmapDrawable drawableRegular = new BitmapDrawable(mRepositoryService.resolveFilename(pathRegular));
		BitmapDrawable drawablePressed = new BitmapDrawable(mRepositoryService.resolveFilename(pathPressed));
		StateListDrawable bd = new StateListDrawable();
		// The pressed state must be added before the empty state set, because the empty set
		// matches every state and the first match wins.
		bd.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
		bd.addState(new int[]{}, drawableRegular);				
		button.setBackgroundDrawable(bd);
		// Only the regular image sets the button size.
		if (drawableRegular.getBitmap()!=null){
			Resources resources = getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			
			int bitmapWidth = drawableRegular.getBitmap().getWidth();
			int bitmapHeight = drawableRegular.getBitmap().getHeight();
			int designWidth;
			int designHeight;
			if ("landscape".equals(mConfigurationService.getOrientation())){
				designWidth = 1024;
				designHeight = 768;
			}
			else{
				designWidth = 768;
				designHeight = 1024;
			}
			button.setWidth((bitmapWidth * screenWidth) / designWidth);
			button.setHeight((bitmapHeight * screenHeight) / designHeight);
		}		
	}
	
	@Override public void onBackPressed() {
        backPressed();
	}
	
	/**
	 * Logs, plays the tap sound and finishes before telling native code the pick was cancelled.
	 */
	private void backPressed(){
   	    mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Back", false);
	    Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"), 1, 0, 1, 1);    	    
		this.closeMe();
		ImagePickerWrapperJni callback = new ImagePickerWrapperJni();
		callback.notifyPickingCancelled();
	}
	

	/**
	 * Set by the injector in onCreate and left null if injection throws.
	 */
	@Inject
	private ConfigurationService mConfigurationService;
	
	@Inject
	private RepositoryService mRepositoryService;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {  
        Log.d("ImagePickerActivity", "onCreate start");
        
        super.onCreate(savedInstanceState);

		setContentView(R.layout.image_picker);
    
		
		// Injection errors are only printed, and only when Cocos2dx logging is on.
		try{
			Injector injector = DI.createInjector(this.getApplicationContext());
			injector.injectMembers(this);
		}
		catch(Exception e){
			if (Cocos2dxActivity.LOG_ENABLE){
				System.out.println("ImagePickerActivity - Injector failed.");
			}
		}
		
		if (mConfigurationService.getOrientation().equals("landscape")){	
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Uses the first camera whose facing matches the request, otherwise camera 0. Example:
		// asking for the front camera on a device that has only a back camera gives id 0.
		mCurrentCameraId = 0;
		  
		boolean openFrontCamera = getIntent().getBooleanExtra(EXTRA_FRONT_CAMERA, false);
		  
		   // get camera facing
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
		      Camera.getCameraInfo(i, cameraInfo);
		      if ((!openFrontCamera && (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)) || (openFrontCamera && (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT))){
		    	  mCurrentCameraId = i;
		    	  break;
		      }
		}

		// Identity overlay transform, used until an overlay is loaded.
		mScaleFactor = 1;
		mTranslationOffset = new PointF(0, 0);
		mRotationAngle = 0;
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        	    backPressed();
			}
		});
		setButtonImagesAndSize(btnBack, "platform/camera/back.png", "platform/camera/back_press.png");   
		
		// The gallery result comes back to onActivityResult under request code 0.
		boolean showGalleryButton = getIntent().getBooleanExtra(EXTRA_SHOW_GALLERY_BUTTON, true);
		Button btnGallery = (Button)findViewById(R.id.btnGallery);
		if (showGalleryButton){
			btnGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	        	    mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "PhotoAlbum", false);
	        	    Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"), 1, 0, 1, 1);

	        	    Intent intent = new Intent(ImagePickerActivityBase.this, GalleryActivity.class);
	        	    intent.putExtra("com.privotec.mpandroid.galleryActivity.isOwner", false);
	     		   	ImagePickerActivityBase.this.startActivityForResult(intent, 0);
				}
			});
			setButtonImagesAndSize(btnGallery, "platform/camera/gallery.png", "platform/camera/gallery_press.png");
		}
		else{
			// INVISIBLE, not GONE, so the button still keeps its layout space.
			btnGallery.setVisibility(View.INVISIBLE);
		}

		final Button btnTake = (Button)findViewById(R.id.btnTake);
		btnTake.setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
	    	    mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Take", false);
				// No camera when it could not be opened (held by another app or refused).
				if (mCamera == null) return;
				// Only the JPEG callback is given. The button is then disabled, so a screen takes
				// at most one picture.
				mCamera.takePicture (null, null, mPictureCallback);
				btnTake.setEnabled(false);
			}
		});
		setButtonImagesAndSize(btnTake, "platform/camera/take.png", "platform/camera/take_press.png");		

		Button btnRotate = (Button)findViewById(R.id.btnRotate);
		// Switching is offered only when there are at least two cameras.
		if (Camera.getNumberOfCameras() <= 1){
			btnRotate.setVisibility(View.INVISIBLE);
		}
		else{
			btnRotate.setOnClickListener(new View.OnClickListener() {
				
				@Override public void onClick(View v) {
	        	    mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Rotate", false);
	        	    Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"), 1, 0, 1, 1);	        	    
					rotateCamera();
				}
			});
			setButtonImagesAndSize(btnRotate, "platform/camera/rotate.png", "platform/camera/rotate_press.png");
		}
		
		mImgInstructionsText = (ImageView)findViewById(R.id.imgInstructionsText);		
		setImageViewImageAndSize(mImgInstructionsText, "platform/camera/instructions_text.png");
		
		ImageView imgBar = (ImageView)findViewById(R.id.imgBar);				
		setImageViewImageAndSize(imgBar, "platform/camera/bar.png");
		
		final Button btnInstructions = (Button)findViewById(R.id.btnInstructions);
		btnInstructions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
        	    mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Instructions", false);
				animateInstructionsText();
			}
		});
		setButtonImagesAndSize(btnInstructions, "platform/camera/instructions.png", "platform/camera/instructions_press.png");
		// Hidden right after setup, while its click handler stays attached.
		btnInstructions.setVisibility(View.INVISIBLE);
		
		mPreview = (CameraPreview)findViewById(R.id.cameraPreview);		

		Log.d("ImagePickerActivity", "onCreate end");        
		
    }
	
	/**
	 * Any RESULT_OK, whatever the request code, closes the picker.
	 */
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);	    
		if (resultCode == Activity.RESULT_OK) {
			this.closeMe();
		}
	}
	

	ImageView mImgInstructionsText;
	/**
	 * Slides the text in from -100 of its own width while fading in over 400 ms. It holds until
	 * 3400 ms, then slides and fades out over 400 ms. Fill-after keeps it off screen afterwards,
	 * even though its visibility stays VISIBLE.
	 */
	private void animateInstructionsText(){
		mImgInstructionsText.setVisibility(View.VISIBLE);
		
        AnimationSet animationSet = new AnimationSet(true);
        Animation trSlideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF , -100.0f ,
        		Animation.RELATIVE_TO_SELF , 0.0f, Animation.RELATIVE_TO_SELF , 0.0f,
        		Animation.RELATIVE_TO_SELF , 0.0f );
        trSlideIn.setStartOffset(0);
        trSlideIn.setDuration(400);
        animationSet.addAnimation(trSlideIn);

        Animation alphaSlideIn = new AlphaAnimation(0.0f, 1.0f);
        alphaSlideIn.setStartOffset(0);
        alphaSlideIn.setDuration(400);
        animationSet.addAnimation(alphaSlideIn);			
        
        Animation trSlideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF , 0.0f ,
        		Animation.RELATIVE_TO_SELF , -100.0f, Animation.RELATIVE_TO_SELF , 0.0f,
        		Animation.RELATIVE_TO_SELF , 0.0f );
        trSlideOut.setStartOffset(3400);
        trSlideOut.setDuration(400);
        animationSet.addAnimation(trSlideOut);
        
        Animation alphaSlideOut = new AlphaAnimation(1.0f, 0.0f);
        alphaSlideOut.setStartOffset(3400);
        alphaSlideOut.setDuration(400);
        animationSet.addAnimation(alphaSlideOut);		
        
        animationSet.setFillAfter(true);
        
		mImgInstructionsText.startAnimation(animationSet);					
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Runs on focus because view sizes are still 0 before layout. If no overlay was handed
		// over, this block repeats on each later focus gain.
		if (hasFocus && mOverlay==null){
			mOverlay = mCameraService.getTransferedBitmap();
			if (mOverlay!=null){				
				mOverlayImageView = (ImageView)findViewById(R.id.overlayImageView);
				mOverlayImageView.setImageBitmap(mOverlay);			
				// Alpha ranges from 0 to 255 and defaults to fully opaque.
				int overlayOpacity = getIntent().getIntExtra(EXTRA_OVERLAY_OPACITY, 255);			
				mOverlayImageView.setAlpha(overlayOpacity);
				Matrix matrix = new Matrix();
				boolean flipX = getIntent().getBooleanExtra(EXTRA_OVERLAY_FLIP_X, false);
				boolean flipY = getIntent().getBooleanExtra(EXTRA_OVERLAY_FLIP_Y, false);			
				float designWidth, designHeight;
				if ("landscape".equals(mConfigurationService.getOrientation())){
					designWidth = 1024;
					designHeight = 768;
				}
				else{
					designWidth = 768;
					designHeight = 1024;
				}
				// Example: a portrait view 1536 px wide gives sx = 1536/768 = 2, or -2 when flipX
				// is set.
				float sx = mOverlayImageView.getWidth()/designWidth * (flipX ? -1 : 1);
				float sy = mOverlayImageView.getHeight()/designHeight * (flipY ? -1 : 1);
				mBaseOverlayTranslation = new PointF(0, 0);
				// A y in [0,h] becomes [-h,0], then a negative scale maps it to [0,h*|sy|].
				if (flipY){
					mBaseOverlayTranslation.y = -mOverlay.getHeight();
				}
				if (flipX){
					mBaseOverlayTranslation.x = -mOverlay.getWidth();
				}
				matrix.postTranslate(mBaseOverlayTranslation.x, mBaseOverlayTranslation.y);
				// Centres the overlay in design units, then scales it. Example: (384 - 368/2) * 2
				// = 400. Integer halving of odd sizes drops the half pixel, and on a flipped axis
				// the value is negative.
				mTranslationOffset = new PointF((designWidth/2 - mOverlay.getWidth()/2) * sx, (designHeight/2 - mOverlay.getHeight()/2) * sy);
				mCenterPoint = new PointF(mTranslationOffset.x, mTranslationOffset.y);
				mBaseOverlayScale = new PointF(sx, sy);			
				// Each post call applies after the previous ones: pre-shift, then scale, then the
				// centring move.
				matrix.postScale(sx, sy);
				// Moves the overlay to that centred start; the offset carries the flip's sign, the move
				// does not.
				matrix.postTranslate(mTranslationOffset.x * Math.signum(sx), mTranslationOffset.y * Math.signum(sy));
				mOverlayImageView.setScaleType(ScaleType.MATRIX);
				mOverlayImageView.setImageMatrix(matrix);
			}
			
			// Read here, so mTargetSize stays null until the window first gains focus.
			int targetSizeX = getIntent().getIntExtra(EXTRA_TARGET_SIZE_X, 0);
			int targetSizeY = getIntent().getIntExtra(EXTRA_TARGET_SIZE_Y, 0);		
			mTargetSize = new Point(targetSizeX, targetSizeY);
		}
	}	
	
	/**
	 * If opening throws, only the stack trace is printed, and the preview is given whatever
	 * mCamera holds. The front-facing flag keeps its previous value.
	 */
	private void startPreview(){
		try{
			mCamera = Camera.open(mCurrentCameraId);
			
		    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();		 
		    Camera.getCameraInfo(mCurrentCameraId, cameraInfo);
		    mIsCurrentCameraFrontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT; 
		}
		catch(Exception e){
			e.printStackTrace();
		}
		mPreview.SetCamera(mCamera, "landscape".equals(mConfigurationService.getOrientation()));
	}
    
    /**
     * Releasing the camera frees it for other apps; nulling the field makes repeated calls do
     * nothing.
     */
    private void stopPreview(){
    	if (mCamera != null) {
    	      mCamera.stopPreview();
    	      mCamera.release();
    	      mCamera = null;
    	}    	
    }
    
    private void rotateCamera(){
    	stopPreview();
    	
    	// Cycles through camera ids and wraps around; with two cameras, 0 goes to 1 and back to 0.
    	mCurrentCameraId++;
    	if (mCurrentCameraId >= Camera.getNumberOfCameras()){
    		mCurrentCameraId = 0;
    	}
    	
    	startPreview();
    }
    
    @Override
    protected void onResume(){
    	Log.d("ImagePickerActivity", "onResume start");        
    	
        super.onResume();

    	// Resets the preview before a new camera is attached.
    	mPreview.reset();
        startPreview();

        Log.d("ImagePickerActivity", "onResume end");        
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	// The camera is held only while the activity is resumed.
    	stopPreview();
    }
    
    

}
