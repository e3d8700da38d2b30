// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (play-services-ads, not served by
// any registry): the answer to InterstitialAd.load. The stand-in service only ever calls
// onAdFailedToLoad.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
