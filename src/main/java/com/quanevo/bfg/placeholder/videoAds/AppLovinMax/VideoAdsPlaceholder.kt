/*
 * Integer codes that the ad listeners and VideoAdsManager push to the engine as messages. Rewarded
 * codes run from 2001 to 2006; interstitial codes run from 2011 to 2015, with no 2012 here.
 */
package com.quanevo.bfg.placeholder.videoAds.AppLovinMax

/**
 * The codes the AppLovin listeners send to the engine.
 */
object VideoAdsPlaceholder {
    const val VIDEO_AD_DISPLAYED = 2001
    const val VIDEO_AD_CLOSED = 2002
    const val VIDEO_AD_REWARDED = 2003
    const val VIDEO_AD_NOT_AVAILABLE = 2004
    const val VIDEO_AD_LOAD_FAILED = 2005
    const val VIDEO_AD_LOADED = 2006
    const val INT_AD_DISPLAYED = 2011
    const val INT_AD_CLOSED = 2013
    const val INT_AD_NOT_AVAILABLE = 2014
    const val INT_AD_LOADED = 2015
}
