// Stand-in for Google Play services, for running the app under Robolectric.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Nothing to set up here; returns 0, the success code. */
    public static int initialize(Context context) {
        return 0;
    }
}
