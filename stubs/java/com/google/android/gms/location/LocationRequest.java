// Stand-in for Google Play services, for running the app under Robolectric.
package com.google.android.gms.location;

/**
 * What a caller asks of location updates. Only the interval is handed on: updates always come
 * from LocationManager's GPS provider, so fastest interval and priority are accepted and ignored.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    /**
     * Negative intervals are kept here, but the real class throws IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
