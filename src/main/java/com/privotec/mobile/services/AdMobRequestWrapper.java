package com.privotec.mobile.services;

import com.google.ads.AdRequest;

/**
 * The request that the AdMob services send.
 */
public class AdMobRequestWrapper extends AdRequest {
}
