/*
 * Pairs one Google Maps polyline with the markers that belong to it, so callers can keep both as
 * one value; the list is stored as given.
 */
package com.solbero.app;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * A route's path on the map with the markers drawn along it.
 */
public class PolylineAndMarkers {

    private final Polyline polyline;
    private final List<Marker> markers;

    public PolylineAndMarkers(Polyline polyline, List<Marker> markers) {
        this.polyline = polyline;
        this.markers = markers;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public List<Marker> getMarkers() {
        return markers;
    }
}
