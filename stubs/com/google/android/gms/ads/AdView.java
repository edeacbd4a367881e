/*
 * Stand-in for the ad SDK, which no registry here serves: only the members the app calls. No ad
 * network is reachable, so every ad load reports a failed load.
 */
package com.google.android.gms.ads;

/**
 * No banner is ever shown, so its life-cycle calls have nothing to do.
 */
public class AdView {
    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
