/*
 * Stand-in for the ad SDK, which no registry here serves: only the members the app calls. No ad
 * network is reachable, so every ad load reports a failed load.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
