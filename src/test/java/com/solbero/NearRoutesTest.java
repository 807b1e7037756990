/*
 * Checks getNearRoutes in two forms. The list form keeps routes whose first or second path comes
 * within a distance of a point. The map form filters a map of keyed paths in place. Each test
 * route is placed a known distance from PT.
 */
package com.solbero;

import static com.solbero.GeoOperationsImplTest.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.solbero.app.model.ERoute;
import com.solbero.app.model.ERouteAdapter;
import com.solbero.util.GeoOperationUtils;

public class NearRoutesTest {

	private static final GeoPoint PT = new GeoPoint(20.6502, -103.3985);

	private static IComplexRoute route(int id, List<GeoPoint> path, List<GeoPoint> path2) {
		ERoute eroute = new ERoute();
		eroute.setId(id);
		// Each path goes through the same polyline encoding and encodeRoute step as stored routes,
		// so ERouteAdapter decodes it like real data.
		eroute.setEncodedB64(GeoOperationUtils.encodeRoute(GeoOperationUtils.generatePolylineFromRoute(path, 3, 1)));
		eroute.setEncodedB64_2(GeoOperationUtils.encodeRoute(GeoOperationUtils.generatePolylineFromRoute(path2, 3, 1)));
		return new ERouteAdapter(eroute);
	}

	/** About 22 m from PT on its first path only. */
	private static final IComplexRoute NEAR_1 = route(1, line(20.65, -103.40, 0.001, 4), new ArrayList<GeoPoint>());
	/** About 33 m from PT on its second path only. */
	private static final IComplexRoute NEAR_2 = route(2, line(20.70, -103.40, 0.001, 4), line(20.6505, -103.40, 0.001, 4));
	/**
	 * Both paths lie at least 0.05 degrees of latitude, over 5 km, from PT.
	 */
	private static final IComplexRoute FAR = route(3, line(20.70, -103.40, 0.001, 4), line(20.71, -103.40, 0.001, 4));

	@Test
	public void nearRoutesAreThoseWithEitherPathWithin100m() {
		Map<Integer, IComplexRoute> near = GeoOperationsImpl.getNearRoutes(PT, Arrays.asList(NEAR_1, NEAR_2, FAR));
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), near.keySet());
	}

	@Test
	public void nearRouteThresholdIsStrict() {
		double d = GeoOperationsImpl.getClosestPointAndDistanceToRoute(PT, NEAR_1.getRoute()).getDistance();
		List<IComplexRoute> routes = Arrays.asList(NEAR_1);
		// At exactly the measured distance the route is left out; one ulp more and it is kept.
		assertTrue(GeoOperationsImpl.getNearRoutes(PT, routes, d).isEmpty());
		assertEquals(1, GeoOperationsImpl.getNearRoutes(PT, routes, Math.nextUp(d)).size());
	}

	@Test
	public void mapFormKeepsOnlyRoutesWhoseChosenPathIsNear() {
		Map<String, IComplexRoute> routes = new HashMap<String, IComplexRoute>();
		routes.put("1_1", NEAR_1);
		routes.put("1_2", NEAR_1);
		routes.put("2_1", NEAR_2);
		routes.put("2_2", NEAR_2);
		routes.put("3_1", FAR);
		// Each key's suffix picks the path to test. 1_2 is dropped because NEAR_1's second path is
		// empty, and 2_1 because NEAR_2's first path is far away.
		assertSame(routes, GeoOperationsImpl.getNearRoutes(PT, routes, 0.1));
		assertEquals(new HashSet<String>(Arrays.asList("1_1", "2_2")), routes.keySet());
	}
}
