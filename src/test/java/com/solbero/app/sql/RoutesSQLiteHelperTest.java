/*
 * Checks RoutesSQLiteHelper against the database it fills from DBInitializer's bundled routes,
 * under Robolectric. Before each test, reflection clears the private static mInstance, so
 * getInstance builds a helper on this test's application instead of returning one kept from an
 * earlier test. Each test then reads or adds routes and compares them with DBInitializer's list or
 * with fixed IDs, names and flags.
 */
package com.solbero.app.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solbero.app.model.ERoute;
import com.solbero.app.model.ERouteAdapter;
import com.solbero.app.model.IERoute;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoutesSQLiteHelperTest {

	private RoutesSQLiteHelper db;

	@Before
	public void openNewDatabase() throws Exception {
		Field instance = RoutesSQLiteHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// open() returns the helper itself, which is why it can be chained onto getInstance.
		db = RoutesSQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).open();
	}

	private static List<String> names(List<IERoute> routes) {
		List<String> names = new ArrayList<String>();
		for (IERoute route : routes) {
			names.add(route.getName());
		}
		return names;
	}

	@Test
	public void newDatabaseHoldsTheBundledRoutes() {
		List<IERoute> all = db.getAllRoutes();
		// Routes come back in the same order DBInitializer lists them, compared by name only.
		assertEquals(names(DBInitializer.getAllRoutes()), names(all));
		// IDs start at 1, so route 2 is entry index 1 of DBInitializer's list, as the Base64
		// comparison below uses.
		IERoute route = db.getRoute(2);
		assertEquals("Ruta 629 Federalismo", route.getName());
		assertEquals(DBInitializer.getAllRoutes().get(1).getEncodedB64_2(), route.getEncodedB64_2());
		assertEquals(102, route.getWpPageId());
		assertEquals(1, route.getCityId());
	}

	@Test
	public void queriesKeepToActiveRoutesOfTheirCityAndName() {
		assertEquals(4, db.getAllActiveRoutes(1).size());
		// City 2 has no active routes here; the route of city 2 exists only in the test that adds
		// it.
		assertEquals(0, db.getAllActiveRoutes(2).size());
		// Route 5, "Ruta 100 Centro", is inactive.
		assertEquals(names(db.searchRoutes("Ruta")).toString(), 3, db.searchRoutes("Ruta").size());
		// Matching ignores case: "macro" finds "Macrobus Calzada".
		assertEquals("[Macrobus Calzada]", names(db.searchRoutes("macro")).toString());
	}

	@Test
	public void routeByUrlOrIdIsNullForAnUnknownOne() {
		// The lookup takes the full page URL; an unknown URL, like an unknown ID, gives null
		// rather than an exception.
		assertEquals(3, db.getRouteByURL("https://transit-one.example/rutas/macrobus/").getId());
		assertNull(db.getRouteByURL("https://transit-one.example/rutas/none/"));
		assertNull(db.getRoute(99));
	}

	@Test
	public void routeJsonKeepsQuotesBackslashesAndLineBreaks() throws Exception {
		IERoute route = db.getRoute(1);
		route.setName("Ruta \"380\" \\ Vallarta\nCentro");
		// toJSONString must escape the quote, backslash and newline for JSONObject to parse back
		// the exact name.
		assertEquals(route.getName(), new JSONObject(new ERouteAdapter(route).toJSONString()).getString("name"));
	}

	@Test
	public void addedRouteIsFoundAndKeepsItsFlags() {
		db.addRoute(new ERoute(9, "Ruta 9 Nueva", "a", null, "b", null, "9", "u9", "nightly", null, null, 0, 7,
				null, null, null, null, null, 2));
		IERoute added = db.getRoute(9);
		assertEquals("Ruta 9 Nueva", added.getName());
		assertEquals(false, added.isActive());
		assertEquals(2, added.getCityId());
		// searchRoutes skips the new route, as it skips the inactive route 5 above.
		assertEquals(0, db.searchRoutes("Nueva").size());
	}
}
