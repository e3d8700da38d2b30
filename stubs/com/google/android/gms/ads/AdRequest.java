// Stand-in for Google Mobile Ads' AdRequest (play-services-ads, not served by any registry):
// an ad request that carries nothing, since the stand-in ad service serves no ad.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
