/*
 * Declares a route reduced to its two end points, a start and an end.
 */
package com.solbero;

/**
 * A route with a starting and an ending point.
 */
public interface BasicRoute {

	public GeoPoint getStart();

	public GeoPoint getEnd();
}
