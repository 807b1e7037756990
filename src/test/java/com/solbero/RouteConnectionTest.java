/*
 * Checks that invert turns a connection around. The link's end points, the start and end route
 * ids, and their directions all trade places; the distance stays and isSwapped becomes true. The
 * constructor here is given route ids 10 and 20 with directions 1 and 2.
 */
package com.solbero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RouteConnectionTest {

	@Test
	public void invertSwapsEndsRoutesAndDirectionsKeepingTheDistance() {
		GeoPoint a = new GeoPoint(20.65, -103.40), b = new GeoPoint(20.66, -103.39);
		RouteConnection connection = new RouteConnection(7, new SimpleRoute(a, b, 0.3), 10, 20, 1, 2);
		connection.invert();
		assertSame(b, connection.getSRStartPoint());
		assertSame(a, connection.getSREndPoint());
		assertEquals(0.3, connection.getSr().getDistance(), 0);
		assertArrayEquals(new int[] { 20, 10, 2, 1 }, new int[] { connection.getStartRouteId(), connection.getEndRouteId(),
				connection.getStartRouteDir(), connection.getEndRouteDir() });
		assertTrue(connection.isSwapped());
	}
}
