/*
 * Holds two separate, growable lists of points. addPoint appends to the first list and addPoint2
 * to the second. The getters hand out the live lists, so callers can also change them directly.
 */
package com.solbero;

import java.util.ArrayList;
import java.util.List;

/**
 * The two point lists of a route, as GeoOperationUtils decodes or reads them.
 */
public class ComplexRoute {

	private final List<GeoPoint> route;
	private final List<GeoPoint> route2;

	public ComplexRoute() {
		route = new ArrayList<GeoPoint>();
		route2 = new ArrayList<GeoPoint>();
	}

	public ComplexRoute(int initialCapacity) {
		route = new ArrayList<GeoPoint>(initialCapacity);
		route2 = new ArrayList<GeoPoint>(initialCapacity);
	}

	public boolean addPoint(GeoPoint pt) {
		return route.add(pt);
	}

	public boolean addPoint2(GeoPoint pt) {
		return route2.add(pt);
	}

	public List<GeoPoint> getRoute() {
		return route;
	}

	public List<GeoPoint> getRoute2() {
		return route2;
	}
}
