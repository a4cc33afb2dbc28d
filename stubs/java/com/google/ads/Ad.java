/* Stand-in for AdMob's old SDK (com.google.ads), which no registry serves: what an ad callback names. */
package com.google.ads;

public interface Ad {
}
