// Stand-in for Google Play services, for running the app under Robolectric.
package com.google.android.gms.ads;

/** An ad request; carries nothing, since ads do nothing here. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
