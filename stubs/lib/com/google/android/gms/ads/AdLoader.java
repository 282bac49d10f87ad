package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Stand-in for the Google Mobile Ads AdLoader: there is no ad service here, so loading, as on an offline device,
 * never yields a native ad and the listener is never called.
 */
public class AdLoader {

    private AdLoader() {
    }

    public void loadAd(AdRequest request) {
        // Nothing to load: no ad ever arrives.
    }

    /** Builds an AdLoader for one ad unit. */
    public static class Builder {

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }
}
