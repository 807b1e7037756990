/*
 * Logs and shows as a notification the coordinates of a Location passed in the "location" extra of
 * each intent, handled on the IntentService worker thread. Both constructors ignore any argument
 * and name the worker "Fused Location". An intent without that extra does nothing. The
 * notification id is fixed, so each new location replaces the previous notification instead of
 * adding another.
 */
package com.solbero.app.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solbero.app.R;

@Deprecated
public class LocationService extends IntentService {

    private String TAG = this.getClass().getSimpleName();

    public LocationService(String name) {
        super("Fused Location");
    }

    public LocationService() {
        super("Fused Location");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = intent.getParcelableExtra("location");

        if (location != null) {
            Log.i(TAG, "onHandleIntent " + location.getLatitude() + "," + location.getLongitude());

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle("Fused Location");
            builder.setContentText(location.getLatitude() + "," + location.getLongitude());

            notificationManager.notify(1234, builder.build());
        }
    }
}
