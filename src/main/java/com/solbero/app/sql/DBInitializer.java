/*
 * Builds the five bundled routes, each from a few corner coordinates. walk expands the corners
 * into closely spaced points, and route turns those into an encoded polyline plus its reverse and
 * fills an ERoute. The first three routes all pass through 20.6736,-103.3438.
 */
package com.solbero.app.sql;

import com.solbero.app.model.ERoute;
import com.solbero.app.model.IERoute;
import com.solbero.util.GeoOperationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The routes bundled with the app, which RoutesSQLiteHelper inserts into a new database. Each path
 * is given by its corners and walked in steps of about 110 m; the second direction runs the first
 * one backwards.
 */
public class DBInitializer {

	private static final double STEP = 0.001;
	private static final int CITY = 1;

	public static List<IERoute> getAllRoutes() {
		List<IERoute> routes = new ArrayList<IERoute>();
		// After the name come the short name, the schedule, the active flag and the page id, then
		// the lat, lon corner pairs; route 5 is the only one built with active 0.
		routes.add(route(1, "Ruta 380 Av. Vallarta", "380", "daily", 1, 101,
				20.6736, -103.4200, 20.6736, -103.2700));
		routes.add(route(2, "Ruta 629 Federalismo", "629", "daily", 1, 102,
				20.6200, -103.3438, 20.7300, -103.3438));
		routes.add(route(3, "Macrobus Calzada", "macrobus", "daily", 1, 103,
				20.6300, -103.3900, 20.6736, -103.3438, 20.7200, -103.3000));
		routes.add(route(4, "Ruta 24 Nocturna", "24-n", "nightly", 1, 104,
				20.7200, -103.4200, 20.7200, -103.3700, 20.7500, -103.3700));
		routes.add(route(5, "Ruta 100 Centro", "100", "daily", 0, 105,
				20.6600, -103.3500, 20.6900, -103.3400));
		return routes;
	}

	private static ERoute route(int id, String name, String shortname, String schedule, int active,
			int wpPageId, double... corners) {
		// The reverse direction is derived from this same string, so both directions share every
		// point.
		String polyline = GeoOperationUtils.generatePolylineFromListOfDoubles(walk(corners), 17, 1);
		return new ERoute(id, name, GeoOperationUtils.encodeRoute(polyline), null,
				GeoOperationUtils.encodeRoute(GeoOperationUtils.reverseRouteDirection(polyline)), null,
				shortname, "https://transit-one.example/rutas/" + shortname + "/", schedule,
				null, null, active, wpPageId, null, null, null, null, null, CITY);
	}

	/**
	 * The points from corner to corner, given as lat, lon pairs, about STEP degrees apart.
	 */
	private static List<Double[]> walk(double[] corners) {
		List<Double[]> points = new ArrayList<Double[]>();
		// The first corner is added once; each leg below adds only its later points, so a shared
		// corner never repeats.
		points.add(new Double[] { corners[0], corners[1] });
		for (int c = 2; c < corners.length; c += 2) {
			double lat = corners[c - 2], lon = corners[c - 1];
			double dLat = corners[c] - lat, dLon = corners[c + 1] - lon;
			// Each leg is split by its larger coordinate change, rounded up, so neither coordinate
			// moves more than STEP per point. For route 5, 0.03 of latitude against 0.01 of
			// longitude gives about 30 steps. Two equal corners give zero steps and add nothing.
			int steps = (int) Math.ceil(Math.max(Math.abs(dLat), Math.abs(dLon)) / STEP);
			for (int i = 1; i <= steps; i++) {
				points.add(new Double[] { lat + dLat * i / steps, lon + dLon * i / steps });
			}
		}
		return points;
	}
}
