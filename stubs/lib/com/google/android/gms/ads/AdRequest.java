package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdRequest: an ad request with no targeting.
 */
public class AdRequest {

    private AdRequest() {
    }

    /** Builds an AdRequest. */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
