/*
 * Checks the active network through ConnectivityManager and stores each result in one static flag,
 * which isConnected returns. Both checks write the same flag, so after isWifiConnection the flag
 * reads false on mobile data even when the device is online.
 */
package com.solbero.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and remembers what the last check saw.
 */
public class NetworkManager {

    /**
     * False until a check has run.
     */
    private static boolean connected = false;

    public static boolean onlineCheck(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        connected = info != null && info.isConnected();
        return connected;
    }

    public static boolean isWifiConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        connected = info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
        return connected;
    }

    /**
     * The answer of the last onlineCheck or isWifiConnection.
     */
    public static boolean isConnected() {
        return connected;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
