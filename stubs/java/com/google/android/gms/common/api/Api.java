// Stand-in for Google Play services, for running the app under Robolectric.
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with, such as LocationServices.API. */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
