// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads, not served by any registry):
// the failure given to a load callback; the stand-in service always answers "No fill.".
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
