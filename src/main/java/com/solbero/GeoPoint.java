/*
 * Holds a mutable latitude (x) and longitude (y) plus an altitude, and measures the great-circle
 * distance between two points in kilometres. Altitude can be set and read, but it is not used in
 * distance, toString or the JSON form.
 */
package com.solbero;

import com.solbero.json.JSONable;

import java.io.Serializable;

/**
 * A geographic point given by latitude (x), longitude (y) and altitude.
 * 
 */
public class GeoPoint implements Serializable, GeoConstants, JSONable {

    private static final long serialVersionUID = 3689154143795606423L;

    /**
     * x is the field that both getLat and getX read, and y is read by both getLon and getY; the
     * two-argument constructor leaves altitude at 0.
     */
    private double x, y, altitude;

    /**
     * @return the altitude
     */
    public double getAltitude() {
        return altitude;
    }

    /**
     * @param altitude the altitude to set
     */
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    @Override
    public String toString() {
        return "GeoPoint [lat=" + x + ", lon=" + y + "]";
    }

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public GeoPoint(double x, double y, double alt) {
        this.x = x;
        this.y = y;
        altitude = alt;
    }

    public double getLat() {
        return x;
    }

    public double getLon() {
        return y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setLat(double x) {
        this.x = x;
    }

    public void setLon(double y) {
        this.y = y;
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * @return Distance in KM to point q
     */
    public final double distance(GeoPoint q) {
        // Haversine on a sphere of radius 6371 km: points one degree of latitude apart on the same
        // longitude give dLat 0.01745 rad, a about 0.0000762, c 0.01745 and d about 111.2 km.
        double lat1 = x, lat2 = q.getX(), lon1 = y, lon2 = q.getY();
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2)
                * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        double d = 6371 * c; // Distance in KM

        return d;
    }

    @Override
    public String toJSONString() {
        return toJSONStringBuilder().toString();
    }

    @Override
    public StringBuilder toJSONStringBuilder() {
        // Both coordinates are written as quoted strings, for example {"lat":"40.5","lon":"-3.5"},
        // and no altitude is included.
        return new StringBuilder(128).append("{\"lat\":\"").append(getLat()).append("\",\"lon\":\"").append(getLon())
                .append("\"}");
    }

}
