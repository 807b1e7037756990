/*
 * Tests ManuallySNRActivity, the screen that finds routes near a chosen point. The point comes
 * from a "#ratio=…&lat=…&lon=…" params extra, a long press or a dragged marker. started builds the
 * activity and returns once the map holds a marker. searchMarker picks out the one draggable
 * marker, which is how the tests tell the search point apart from route ends and arrows. The
 * assertions count polylines (two per route), markers and list rows, and check line visibility
 * through the route checkboxes, online and from the database.
 */
package com.solbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solbero.GeoPoint;
import com.solbero.app.model.ERoute;
import com.solbero.app.sql.RoutesSQLiteHelper;
import com.solbero.util.GeoOperationUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManuallySNRActivityTest {


	/** Started with that "params" extra (or none), once the map holds the search marker. */
	private static ActivityController<ManuallySNRActivity> started(String params) throws Exception {
		// The params format is the same one SearchActivity sends after geocoding an address.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ManuallySNRActivity.class);
		if (params != null) {
			i.putExtra("params", params);
		}
		final ActivityController<ManuallySNRActivity> c = Robolectric.buildActivity(ManuallySNRActivity.class, i).setup();
		// Any marker is enough to end the wait, so callers that need routes still wait for the
		// list themselves.
		AppTests.waitFor(() -> !AppTests.map(c.get(), R.id.map).getMarkers().isEmpty());
		return c;
	}


	private static Marker searchMarker(GoogleMap map) {
		for (Marker m : map.getMarkers()) {
			// Only the search marker can be dragged, so route end and arrow markers never match;
			// if no marker is draggable the test fails with an AssertionError.
			if (m.isDraggable()) {
				return m;
			}
		}
		throw new AssertionError("no draggable marker");
	}

	@Test
	public void paramsExtraSearchesThatPoint() throws Exception {
		AppTests.online();
		ManuallySNRActivity a = started("#ratio=250&lat=20.6736&lon=-103.3438").get();
		AppTests.waitForList(a, AppTests.CENTER_ROUTES);
		GoogleMap map = AppTests.map(a, R.id.map);
		assertEquals(new LatLng(20.6736, -103.3438), searchMarker(map).getPosition());
		// Three routes at two lines each give 6 polylines.
		assertEquals(6, map.getPolylines().size());
		// The search marker, start and end of the 6 lines, and 2 * (4 + 3 + 2) arrows.
		assertEquals(1 + 12 + 18, map.getMarkers().size());
		assertEquals("Se encontraron 3 rutas.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ratioOfParamsSetsTheSearchRadius() throws Exception {
		AppTests.online();
		// 600 m north of the centre: route 2 passes there, route 3 is about 400 m off, route 1 600 m.
		ManuallySNRActivity a = started("#ratio=450&lat=20.6790&lon=-103.3438").get();
		AppTests.waitForList(a, Arrays.asList("1) Ruta 629 Federalismo", "2) Macrobus Calzada"));
	}

	@Test
	public void longPressSearchesAgainInsteadOfThePreviousPoint() throws Exception {
		AppTests.online();
		ManuallySNRActivity a = started("#ratio=250&lat=20.6736&lon=-103.3438").get();
		AppTests.waitForList(a, AppTests.CENTER_ROUTES);
		GoogleMap map = AppTests.map(a, R.id.map);
		map.longClick(new LatLng(20.7200, -103.4000));
		AppTests.waitForList(a, Arrays.asList("1) Ruta 24 Nocturna"));
		assertEquals(new LatLng(20.7200, -103.4000), searchMarker(map).getPosition());
		// Only 2 polylines remain for the single new route, so the earlier search's 6 lines were
		// removed.
		assertEquals(2, map.getPolylines().size());
	}

	@Test
	public void draggingTheSearchMarkerOfflineSearchesTheDatabase() throws Exception {
		AppTests.online();
		AppTests.offline();
		ManuallySNRActivity a = started(null).get();
		GoogleMap map = AppTests.map(a, R.id.map);
		assertTrue(map.dragMarker(searchMarker(map), new LatLng(20.6736, -103.3438)));
		AppTests.waitForList(a, AppTests.CENTER_ROUTES);
		assertEquals(6, map.getPolylines().size());
		// 1 search marker + 12 line ends + 18 arrows, the same count as the online search from the
		// params extra.
		assertEquals(31, map.getMarkers().size());
		// Its checkboxes are their own code too.
		((CheckBox) ((LinearLayout) a.findViewById(R.id.rList)).getChildAt(0)).setChecked(true);
		// The first checkbox controls the first route's two lines, which are polylines 0 and 1.
		assertEquals(Arrays.asList(true, true, false, false, false, false), AppTests.visibility(map));
		// Then somewhere without routes: the old ones go, and the user is told.
		map.dragMarker(searchMarker(map), new LatLng(20.6000, -103.2000));
		AppTests.waitFor(() -> "No se encontraron rutas cercanas.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((LinearLayout) a.findViewById(R.id.rList)).getChildCount());
		assertEquals(0, map.getPolylines().size());
		// Only the search marker is left once the routes and their ends and arrows are removed.
		assertEquals(1, map.getMarkers().size());
	}

	@Test
	public void offlineRouteWithAnEmptySecondPathIsDrawnAndListed() throws Exception {
		AppTests.online();
		AppTests.offline();
		// A two-point path 0.02° of longitude long; the search point at -103.20 is halfway along
		// it.
		String path = GeoOperationUtils.encodeRoute(GeoOperationUtils.generatePolylineFromRoute(
				Arrays.asList(new GeoPoint(20.60, -103.21), new GeoPoint(20.60, -103.19)), 17, 1));
		// The second path is encoded from an empty string, which is the case under test.
		RoutesSQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).addRoute(new ERoute(9, "Ruta 9 Ida",
				path, null, GeoOperationUtils.encodeRoute(""), null, "9", "u9", "daily", null, null, 1, 109, null, null, null, null, null, 1));
		ManuallySNRActivity a = started(null).get();
		GoogleMap map = AppTests.map(a, R.id.map);
		map.dragMarker(searchMarker(map), new LatLng(20.60, -103.20));
		AppTests.waitForList(a, Arrays.asList("1) Ruta 9 Ida"));
		// The search marker and the two ends of the first path.
		assertEquals(3, map.getMarkers().size());
	}

	@Test
	public void checkingARouteShowsOnlyItsTwoLines() throws Exception {
		AppTests.online();
		ManuallySNRActivity a = started("#ratio=250&lat=20.6736&lon=-103.3438").get();
		AppTests.waitForList(a, AppTests.CENTER_ROUTES);
		GoogleMap map = AppTests.map(a, R.id.map);
		LinearLayout list = a.findViewById(R.id.rList);
		((CheckBox) list.getChildAt(2)).setChecked(true);
		assertEquals(Arrays.asList(false, false, false, false, true, true), AppTests.visibility(map));
		assertTrue(searchMarker(map).isVisible());
	}

	@Test
	public void goButtonOpensDestinationFromTheSearchedPoint() throws Exception {
		AppTests.online();
		ActivityController<ManuallySNRActivity> c = started(null);
		ManuallySNRActivity a = c.get();
		View go = a.findViewById(R.id.buttonGT);
		// The Go button stays hidden until a search has listed routes.
		assertEquals(View.GONE, go.getVisibility());
		AppTests.map(a, R.id.map).longClick(new LatLng(20.6736, -103.3438));
		AppTests.waitForList(a, AppTests.CENTER_ROUTES);
		// The searched point is handed on as "lat,lon", the form DestinationActivity reads from
		// its startLoc extra.
		AppTests.goOpensDestination(c, "20.6736,-103.3438");
	}
}
