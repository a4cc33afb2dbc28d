/* Stand-in for AdMob's old SDK (com.google.ads), which no registry serves: the banner sizes. */
package com.google.ads;

public enum AdSize {
	BANNER, IAB_BANNER, IAB_LEADERBOARD
}
