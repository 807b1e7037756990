// Stand-in for Google Play services, for running the app under Robolectric.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A map fragment whose view is an empty FrameLayout. It owns a single GoogleMap, made on first
 * use with the fragment's context; tests can get it with getMap().
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Hands the map to the callback later, on the main looper, never from inside this call. Not
     * handed over if by then the fragment is detached and the map was never made.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread may call this here, but the real fragment must be called from the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map != null || getContext() != null) {
                    callback.onMapReady(getMap());
                }
            }
        });
    }

    /** For tests: the fragment's map, made now if needed. Throws if the fragment is detached then. */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(requireContext());
        }
        return map;
    }
}
