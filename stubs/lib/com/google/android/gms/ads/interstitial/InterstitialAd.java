package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the Google Mobile Ads InterstitialAd: there is no ad service here, so load reports, as on an offline
 * device, that no ad could be loaded, and no instance is ever handed out.
 */
public abstract class InterstitialAd {

    // The error code of a request that could not reach the ad service.
    private static final int NETWORK_ERROR = 2;

    /** Reports the failure later on the main thread, as a real request would answer. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(NETWORK_ERROR, "No ad service is reachable.")));
    }

    public abstract void show(Activity activity);
}
