// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads, not served by any registry):
// an ad service that serves no ad. load() answers, asynchronously on the main looper as the real
// service does, with onAdFailedToLoad and a "No fill." error, so the app goes on without an ad.
// No InterstitialAd instance is ever made.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        Log.d("InterstitialAd", "Stand-in ad service: no ad for " + adUnitId);
        new Handler(Looper.getMainLooper()).post(
                () -> loadCallback.onAdFailedToLoad(new LoadAdError("No fill.")));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
