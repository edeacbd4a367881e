/*
 * Stand-in for the ad SDK, which no registry here serves: only the members the app calls. No ad
 * network is reachable, so every ad load reports a failed load.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    static final String DOMAIN = "com.google.android.gms.ads";
    private FullScreenContentCallback callback;

    /**
     * No ad network is reachable: the callback hears of a failed load at once.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.onAdFailedToLoad(new LoadAdError(2, "No ad network is reachable for " + adUnitId, DOMAIN));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * An ad can't be shown without a network.
     */
    public void show(Activity activity) {
        if (callback != null)
            callback.onAdFailedToShowFullScreenContent(new AdError(2, "No ad network is reachable", DOMAIN));
    }
}
