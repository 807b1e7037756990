// Stand-in for Google Play services, for running the app under Robolectric.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands location calls on to Android's LocationManager of the client's context. Like the real
 * API, getLastLocation and requestLocationUpdates throw SecurityException when the context holds
 * neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION.
 */
public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER };

    /** The android listener registered for each caller's listener, with its LocationManager. */
    private final Map<LocationListener, Registration> registrations = new IdentityHashMap<>();

    FusedLocationProviderApi() {
    }

    /** The newest last known location of the GPS, network and fused providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        List<String> existing = manager.getAllProviders();
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!existing.contains(provider)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Requests GPS updates at the request's interval, delivered on the main looper. A second call
     * with the same listener replaces the first.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        LocationManager manager = locationManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // The real API runs these callbacks on the calling thread's looper and picks its source
        // from the request's priority.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                forwarder, Looper.getMainLooper());
        registrations.put(listener, new Registration(manager, forwarder));
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            registration.manager.removeUpdates(registration.forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        Context context = client.getContext();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(
                    "Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Registration {
        final LocationManager manager;
        final android.location.LocationListener forwarder;

        Registration(LocationManager manager, android.location.LocationListener forwarder) {
            this.manager = manager;
            this.forwarder = forwarder;
        }
    }
}
