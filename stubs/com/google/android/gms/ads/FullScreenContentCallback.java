/*
 * Stand-in for the ad SDK, which no registry here serves: only the members the app calls. No ad
 * network is reachable, so every ad load reports a failed load.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
