/*
 * Holds an ordered list of GeoPoint track points that starts empty and grows as points are
 * appended.
 */
package com.solbero.util;

import com.solbero.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class Track {

	private List<GeoPoint> trackpoints;

	public Track() {
		this.trackpoints = new ArrayList<GeoPoint>();
	}

	public List<GeoPoint> getTrackpoints() {
		return trackpoints;
	}

	/**
	 * Stores the given list itself rather than a copy, so later addTrackpoint calls append to the
	 * caller's list.
	 */
	public void setTrackpoints(List<GeoPoint> trackpoints) {
		this.trackpoints = trackpoints;
	}
	
	public void addTrackpoint(GeoPoint trackpoint) {
		trackpoints.add(trackpoint);
		
	}
}
