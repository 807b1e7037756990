/*
 * Checks that SubRoute cuts, for each direction, the encoded stretch of a route between two
 * points. It uses bundled route 1 and a hand-made L-shaped route. Stretches begin and end at the
 * given points themselves and keep every route point in between.
 */
package com.solbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solbero.app.model.ERoute;
import com.solbero.app.model.ERouteAdapter;
import com.solbero.app.sql.DBInitializer;
import com.solbero.util.GeoOperationUtils;
import com.solbero.util.GeoOperationUtilsTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SubRouteTest {

	@Test
	public void stretchRunsFromStartToEndWithoutChangingTheRoute() throws Exception {
		// Bundled route 1 runs east along latitude 20.6736 from -103.42 to -103.27; direction 2
		// runs back west.
		IComplexRoute route = new ERouteAdapter(DBInitializer.getAllRoutes().get(0));
		// Counted first, so the last assertion shows that cutting leaves the route's points
		// untouched.
		int points = route.getNumberOfPoints();
		GeoPoint start = new GeoPoint(20.6736, -103.40), end = new GeoPoint(20.6736, -103.30);
		SubRoute sub = new SubRoute(route, start, end, SubRoute.DIRECTION_1);

		// Decoded points are lat, lon pairs, so index 1 is the longitude.
		List<Double[]> stretch = GeoOperationUtils.decodeGPolyline(sub.getEncodedPath());
		assertEquals(-103.40, stretch.get(0)[1], 1e-5);
		assertEquals(-103.30, stretch.get(stretch.size() - 1)[1], 1e-5);
		// About one point every 0.001 degrees in between, plus the two ends.
		assertEquals(101, stretch.size(), 2);
		assertEquals(points, route.getNumberOfPoints());
	}

	@Test
	public void startAfterTheEndHasAStretchOnlyInTheDirectionThatRunsThatWay() {
		// Going west along bundled route 1, which is no circuit: only direction 2 runs west.
		SubRoute sub = new SubRoute(new ERouteAdapter(DBInitializer.getAllRoutes().get(0)),
				new GeoPoint(20.6736, -103.30), new GeoPoint(20.6736, -103.40));
		// With no direction given, both directions are tried; direction 1 runs east, so its
		// stretch is null.
		assertNull(sub.getEncodedPath());
		List<Double[]> stretch = GeoOperationUtils.decodeGPolyline(sub.getEncodedPath2());
		assertEquals(-103.30, stretch.get(0)[1], 1e-5);
		assertEquals(-103.40, stretch.get(stretch.size() - 1)[1], 1e-5);
	}

	@Test
	public void stretchRoundACornerKeepsTheCorner() {
		String path = GeoOperationUtils.generatePolylineFromRoute(Arrays.asList(new GeoPoint(20.67, -103.40),
				new GeoPoint(20.67, -103.38), new GeoPoint(20.69, -103.38), new GeoPoint(20.69, -103.36)), 17, 1);
		String b64 = GeoOperationUtils.encodeRoute(path);
		// The same encoded path serves both directions, so only the handling of corners is under
		// test.
		IComplexRoute route = new ERouteAdapter(new ERoute(9, "L", b64, "", b64, "", "l", "", "", null, null, 1, 9, null,
				null, null, null, null, 1));
		SubRoute sub = new SubRoute(route, new GeoPoint(20.6702, -103.39), new GeoPoint(20.6902, -103.37), SubRoute.DIRECTION_1);
		// The start lies 0.0002 degrees north of the first leg, more than the 5e-5 tolerance, so
		// the stretch begins at the given point itself and then keeps both corners.
		GeoOperationUtilsTest.assertPoints(new double[][] { { 20.6702, -103.39 }, { 20.67, -103.38 }, { 20.69, -103.38 },
				{ 20.6902, -103.37 } }, GeoOperationUtils.decodeGPolyline(sub.getEncodedPath()), 5e-5);
	}

	@Test(expected = RuntimeException.class)
	public void unknownDirectionIsRefused() {
		new SubRoute(new ERouteAdapter(DBInitializer.getAllRoutes().get(0)), new GeoPoint(0, 0), new GeoPoint(0, 0), 4);
	}
}
