// Stand-in for Google Mobile Ads' FullScreenContentCallback (play-services-ads, not served by any
// registry): the events of a full-screen ad the app overrides. With the stand-in service no ad is
// ever shown, so none of them is called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
