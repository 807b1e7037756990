package com.solbero;

import static org.junit.Assert.assertEquals;

import com.solbero.app.model.ERouteAdapter;
import com.solbero.app.sql.DBInitializer;
import com.solbero.util.GeoOperationUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class SubRouteTest {

	/** The path that SubRoute computed for a direction; it keeps it in a private field. */
	private static List<Double[]> path(SubRoute sub, String field) throws Exception {
		Field f = SubRoute.class.getDeclaredField(field);
		f.setAccessible(true);
		return GeoOperationUtils.decodeGPolyline((String) f.get(sub));
	}

	@Test
	public void stretchRunsFromStartToEndWithoutChangingTheRoute() throws Exception {
		// Bundled route 1 runs east along latitude 20.6736 from -103.42 to -103.27; direction 2
		// runs back west.
		IComplexRoute route = new ERouteAdapter(DBInitializer.getAllRoutes().get(0));
		int points = route.getNumberOfPoints();
		GeoPoint start = new GeoPoint(20.6736, -103.40), end = new GeoPoint(20.6736, -103.30);
		SubRoute sub = new SubRoute(route, start, end, SubRoute.DIRECTION_1);

		List<Double[]> stretch = path(sub, "encodedPath");
		assertEquals(-103.40, stretch.get(0)[1], 1e-5);
		assertEquals(-103.30, stretch.get(stretch.size() - 1)[1], 1e-5);
		// About one point every 0.001 degrees in between, plus the two ends.
		assertEquals(101, stretch.size(), 2);
		assertEquals(points, route.getNumberOfPoints());
	}

	@Test(expected = RuntimeException.class)
	public void unknownDirectionIsRefused() {
		new SubRoute(new ERouteAdapter(DBInitializer.getAllRoutes().get(0)), new GeoPoint(0, 0), new GeoPoint(0, 0), 4);
	}
}
