/*
 * Robolectric tests of UtilsService's bitmap helpers. They use PNGs built in memory whose colours
 * mark the left and right of the picture, so rotation, mirroring and cropping can be read from
 * single pixels. The tests show that transformBitmapData decodes at a reduced size and rotates
 * only when the orientations of picture and target differ. It scales to cover the target and cuts
 * out the centre, keeps the decoded size for a zero target, and mirrors front-camera pictures. The
 * last test shows that getBitmap and getBitmapPixels round-trip a row-major pixel array.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsServiceTest {
	private final UtilsService utils = new UtilsService();

	/** A PNG whose left half is red and right half blue. */
	public static byte[] picture(int width, int height) {
		// Row-major: i % width is the column, so at width 800 columns 0–399 are red and 400–799
		// blue.
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = i % width < width / 2 ? Color.RED : Color.BLUE;
		}
		return png(colors, width, height);
	}

	private static byte[] png(int[] colors, int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so decoded pixels keep these exact colours.
		Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private Bitmap transform(int width, int height, int targetX, int targetY, boolean front) {
		// Uses the byte-array overload; the zero-target test uses the stream overload.
		return utils.transformBitmapData(picture(width, height), new Point(targetX, targetY), front);
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		assertEquals(Arrays.asList(width, height), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));
	}

	@Test
	public void rotatesOnlyWhenPictureAndTargetOrientationsDiffer() {
		// 800x600 and 200x100 are both landscape, so there is no rotation and the left edge stays
		// red.
		Bitmap same = transform(800, 600, 200, 100, false);
		assertSize(200, 100, same);
		assertEquals(Color.RED, same.getPixel(10, 50));

		// A landscape picture into a portrait target is rotated: the red left half ends up at the
		// top and blue at the bottom.
		Bitmap rotated = transform(800, 600, 100, 200, false);
		assertSize(100, 200, rotated);
		assertEquals(Color.RED, rotated.getPixel(50, 10));
		assertEquals(Color.BLUE, rotated.getPixel(50, 190));
		// A portrait picture into a portrait target is not rotated.
		assertSize(100, 200, transform(600, 800, 100, 200, false));
	}

	@Test
	public void coverScalesAndCropsTheCentre() {
		int[] colors = new int[400 * 400];
		for (int i = 0; i < colors.length; i++) {
			int x = i % 400;
			// Columns 0–59 are green, 60–339 red and 340–399 blue, so any green or blue in the
			// result means an edge was not cut.
			colors[i] = x < 60 ? Color.GREEN : x < 340 ? Color.RED : Color.BLUE;
		}

		// Decoded at 100x100, scaled by 1.5 to 150x150, cut to 100x150 from x 25: the green and
		// blue edges (22 px each) fall outside.
		Bitmap cut = utils.transformBitmapData(png(colors, 400, 400), new Point(100, 150), false);
		assertSize(100, 150, cut);
		// Both ends of the middle row are red.
		assertEquals(Color.RED, cut.getPixel(0, 75));
		assertEquals(Color.RED, cut.getPixel(99, 75));
	}

	@Test
	public void zeroTargetKeepsTheDecodedSize() throws Exception {
		// A 400x800 picture is decoded at a quarter each way, 100x200, and kept at that size
		// because the target is 0x0.
		Bitmap kept = utils.transformBitmapData(new ByteArrayInputStream(picture(400, 800)), new Point(0, 0), false);
		assertSize(100, 200, kept);
		assertEquals(Color.RED, kept.getPixel(0, 0));
	}

	@Test
	public void frontCameraPicturesAreMirrored() {
		// Mirroring swaps the halves: blue is now on the left and red on the right.
		Bitmap mirrored = transform(800, 600, 200, 100, true);
		assertSize(200, 100, mirrored);
		assertEquals(Color.BLUE, mirrored.getPixel(10, 50));
		assertEquals(Color.RED, mirrored.getPixel(190, 50));
	}

	@Test
	public void pixelsRoundTripThroughABitmap() {
		int[] pixels = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW};
		// Width 3, height 2: pixel (0,1) is index 1·3+0 = 3, which is white.
		Bitmap bitmap = utils.getBitmap(pixels, 3, 2);
		assertEquals(Color.WHITE, bitmap.getPixel(0, 1));
		assertArrayEquals(pixels, utils.getBitmapPixels(bitmap));
	}
}
