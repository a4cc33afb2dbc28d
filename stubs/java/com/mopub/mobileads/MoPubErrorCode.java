/* Stand-in for MoPub's old SDK (com.mopub.mobileads), which no registry serves: a load's error. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL
}
