// Stand-in for Google Play services, for running the app under Robolectric.
package com.google.android.gms.maps.model;

/** An icon for a marker; made by BitmapDescriptorFactory and never drawn. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
