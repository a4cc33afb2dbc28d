/* Stand-in for AdMob's old SDK (com.google.ads), which no registry serves: the banner sizes, in dp. */
package com.google.ads;

public enum AdSize {
	BANNER(320, 50), IAB_BANNER(468, 60), IAB_LEADERBOARD(728, 90);

	final int mWidth;
	final int mHeight;

	AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
