// Stand-in for Google Play services, for running the app under Robolectric.
package com.google.android.gms.common;

/** The outcome of a failed connection; the stand-in client never fails, so this carries nothing. */
public class ConnectionResult {
}
