/*
 * Sorts three RouteConnections whose SimpleRoutes carry distances 0.5, 0.1 and 0.3, with IDs 0, 1
 * and 2 by position, and expects the order 1, 2, 0, which is ascending distance.
 */
package com.solbero.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.solbero.RouteConnection;
import com.solbero.SimpleRoute;

public class RouteConnectionDistanceComparatorTest {

	@Test
	public void ordersConnectionsByAscendingDistance() {
		List<RouteConnection> connections = new ArrayList<RouteConnection>();
		double[] distances = { 0.5, 0.1, 0.3 };
		for (int i = 0; i < distances.length; i++) {
			// All other constructor arguments are the same for every connection, so only distance
			// can decide the order.
			connections.add(new RouteConnection(i, new SimpleRoute(null, null, distances[i]), 1, 2, 1, 1));
		}
		Collections.sort(connections, new RouteConnectionDistanceComparator());
		assertEquals(1, connections.get(0).getId());
		assertEquals(2, connections.get(1).getId());
		assertEquals(0, connections.get(2).getId());
	}
}
