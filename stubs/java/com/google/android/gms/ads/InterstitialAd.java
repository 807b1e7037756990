// Stand-in for Google Play services, for running the app under Robolectric.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never loads. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Empty; the real one requests an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
