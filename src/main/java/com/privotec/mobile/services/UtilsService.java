/*
 * Converts bitmaps to and from ARGB int arrays and builds cropped thumbnails from encoded image
 * data. The stream overload buffers the whole input in memory and passes it to the byte-array
 * overload. That overload decodes at reduced resolution and rotates 90 degrees when the image and
 * the target differ in orientation. It then scales the image so it covers the target box and cuts
 * out the centred region.
 */
package com.privotec.mobile.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UtilsService {

    /**
     * colors must hold at least width*height values in row-major order, which is the layout
     * getBitmapPixels produces.
     */
    public Bitmap getBitmap(int[] colors, int width, int height) {
    	Log.d("getBitmap", "data.length = " + colors.length);
    	
    	return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    public int[] getBitmapPixels(Bitmap bitmap) {
		// Row stride equals the width, so pixel (x, y) lands at index y*width + x.
		int[] result = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(result, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

		return result;	
    }
    
    public Bitmap transformBitmapData(InputStream inputStream, Point thumbnailPoint, 
    								boolean isFrontFacing) throws IOException {

    	// The whole stream is held in memory because BitmapFactory.decodeByteArray needs the
    	// complete encoded data.
    	ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return transformBitmapData(byteBuffer.toByteArray(), thumbnailPoint, isFrontFacing); 
    }
   
    public Bitmap transformBitmapData(byte[] imageData, Point thumbnailPoint, 
    								boolean isFrontFacing){
    	
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Each dimension is divided by 4, so a 4000x3000 source decodes to 1000x750. All the sizes
        // that follow are measured on this reduced image.
        opts.inSampleSize = 4;

        // first decode image
    	Bitmap originalImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
    	
    	// target size, swapped below if the image has to be rotated
    	Point finalThumbnailSize = new Point(thumbnailPoint);
    	
    	// create a matrix for the manipulation
    	Matrix matrix = new Matrix();

    	// rotate the Bitmap
    	float angleToRotate = 0;
    	
        Point originalImageSize = new Point(originalImage.getWidth(), originalImage.getHeight());
    	
    	// if the thumbnail is wider than tall, we should make sure the thumbnail is also wider than tall,
    	// otherwise we need to find a way to rotate everything before cropping, so things won't be distorted by the crop
    	if (finalThumbnailSize.x > finalThumbnailSize.y) {
    		// A square target falls to the else branch, so it rotates only images that are wider
    		// than tall.
    		if (originalImageSize.x < originalImageSize.y) {
    			angleToRotate = 90;
    			
    			// The target sides are swapped because the crop is taken before rotation. The
    			// matrix turns it back to thumbnailPoint's orientation.
    			finalThumbnailSize.x = thumbnailPoint.y;
    			finalThumbnailSize.y = thumbnailPoint.x;
    		}
    	} else {
    		if (originalImageSize.x > originalImageSize.y) {
    			angleToRotate = 90;
    			
    			finalThumbnailSize.x = thumbnailPoint.y;
    			finalThumbnailSize.y = thumbnailPoint.x;
    		}
    	}
    	
    	// rotate the matrix
    	matrix.postRotate(angleToRotate);
    	
    	// find out the scaled image size and the offset of the centered crop
    	Point originalImageScalingFactor;
    	Point rotatedCroppedImageOffset;
    	
    	// A (0,0) target means no scaling and no crop: the whole decoded image is used.
    	if ((finalThumbnailSize.x == 0) && (finalThumbnailSize.y == 0)) {
    		originalImageScalingFactor = new Point(originalImageSize.x, originalImageSize.y);
    		rotatedCroppedImageOffset = new Point(0, 0);
    		finalThumbnailSize = new Point(originalImageSize);
    	} else {
    		
    		if ((originalImageSize.x == finalThumbnailSize.x) && (originalImageSize.y == finalThumbnailSize.y)) {
    			originalImageScalingFactor = new Point(finalThumbnailSize.x, finalThumbnailSize.y);
        		rotatedCroppedImageOffset = new Point(0, 0);    			
    		} else {
    			// Choosing the larger factor makes the scaled image cover the target in both
    			// dimensions. The side that overflows is then cropped evenly from both ends.
    			float widthScalingFactor = (float)finalThumbnailSize.x / (float)originalImageSize.x;
    			float heightScalingFactor = (float)finalThumbnailSize.y / (float)originalImageSize.y;
    			
    			float scalingFactor;
    			if (widthScalingFactor > heightScalingFactor) {
    				scalingFactor = widthScalingFactor;
    			} else {
    				scalingFactor = heightScalingFactor;
    			}

    			originalImageScalingFactor = new Point((int)(originalImageSize.x * scalingFactor), 
    											   (int)(originalImageSize.y * scalingFactor));

        		rotatedCroppedImageOffset = new Point(0, 0);    			
    			// Trace for a 200x100 target and a 300x400 decode. After rotation the target is
    			// 100x200. The width factor is 100/300 and the height factor is 0.5, so the image
    			// is scaled to 150x200. The x offset is (150-100)/2 = 25. Equal factors leave both
    			// offsets at 0.
    			if (widthScalingFactor > heightScalingFactor) {
    				rotatedCroppedImageOffset.y = (originalImageScalingFactor.y - finalThumbnailSize.y) / 2;
    			} else if (widthScalingFactor < heightScalingFactor) {
    				rotatedCroppedImageOffset.x = (originalImageScalingFactor.x - finalThumbnailSize.x) / 2;
    			} 
    		}
    	}
    	 
    	if (isFrontFacing) {
    		originalImageScalingFactor.x = -originalImageScalingFactor.x;
    	}    	
    	
    	Bitmap scaledImage = Bitmap.createScaledBitmap(originalImage, originalImageScalingFactor.x, 
    													originalImageScalingFactor.y, true);
    	
		// Continuing the trace, a 100x200 region starting at (25, 0) is cut from the scaled image
		// and rotated 90 degrees, giving the requested 200x100.
		Bitmap transformedImage = Bitmap.createBitmap(scaledImage, rotatedCroppedImageOffset.x, 
											  rotatedCroppedImageOffset.y, finalThumbnailSize.x, 
											  finalThumbnailSize.y, matrix, true);

        // recycle original image and scaled image, unless createBitmap handed one of them back as the result
    	if (originalImage != transformedImage) originalImage.recycle();

    	if (scaledImage != transformedImage) scaledImage.recycle();
		
        return transformedImage;
    }
}
