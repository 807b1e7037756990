/*
 * Runs DestinationActivity under Robolectric with a "lat,lon" startLoc extra and checks what its
 * map shows. The tests cover the start marker, finishing when there is no extra, and the routes
 * listed and drawn after the user long-presses or drags a destination, both online and offline.
 * started builds the intent and returns once the "Destino" marker exists, and marker looks up
 * markers by title. assertDrawn matches the map's polylines against the number of routes found.
 * Each test calls AppTests.online(), and offline() where needed, before starting the activity.
 */
package com.solbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DestinationActivityTest {

	/**
	 * Matches the "20.7,-103.35" startLoc the tests pass, so assertDrawn can check the grey line's
	 * first point against it.
	 */
	private static final LatLng START = new LatLng(20.7, -103.35);
	private static final LatLng CENTER = new LatLng(20.6736, -103.3438);

	/** Started with that startLoc extra (or none), once its map is set up. */
	private static DestinationActivity started(String startLoc) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DestinationActivity.class);
		if (startLoc != null) {
			i.putExtra("startLoc", startLoc);
		}
		final DestinationActivity a = Robolectric.buildActivity(DestinationActivity.class, i).setup().get();
		// The lambda reads the map again on every check, so the wait ends only once the
		// destination marker has been placed, and callers get a map that is already set up.
		AppTests.waitFor(() -> marker(a, "Destino") != null);
		return a;
	}

	private static Marker marker(DestinationActivity a, String title) {
		for (Marker m : AppTests.map(a, R.id.map).getMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		// Null when no marker has that title, which keeps the wait in started going until the
		// marker appears.
		return null;
	}

	/** The routes' polylines, two per route, and the one grey line from the start to there. */
	private static void assertDrawn(GoogleMap map, int routes, LatLng destination) {
		List<Polyline> grey = new ArrayList<Polyline>();
		for (Polyline p : map.getPolylines()) {
			// The start-to-destination line is the only grey one, so it is found by colour rather
			// than by its place in the polyline list.
			if (p.getColor() == Color.GRAY) {
				grey.add(p);
			}
		}
		assertEquals(1, grey.size());
		assertEquals(Arrays.asList(START, destination), grey.get(0).getPoints());
		// Two polylines per route plus the grey one: 3 routes give 2 * 3 + 1 = 7, so any lines
		// left over from an earlier destination would raise the count.
		assertEquals(2 * routes + 1, map.getPolylines().size());
	}

	@Test
	public void startLocShowsTheStartMarker() throws Exception {
		AppTests.online();
		DestinationActivity a = started("20.7,-103.35");
		Marker start = marker(a, "Inicio Recorrido");
		assertEquals(START, start.getPosition());
		assertTrue(start.isInfoWindowShown());
		assertFalse(a.isFinishing());
	}

	@Test
	public void withoutStartLocFinishes() throws Exception {
		AppTests.online();
		assertTrue(started(null).isFinishing());
	}

	@Test
	public void longPressListsRoutesNearThatDestinationFromServer() throws Exception {
		AppTests.online();
		DestinationActivity a = started("20.7,-103.35");
		GoogleMap map = AppTests.map(a, R.id.map);
		map.longClick(new LatLng(20.7200, -103.4000));
		AppTests.waitForList(a, Arrays.asList("1) Ruta 24 Nocturna"));
		// One result gets the singular wording; the plural form below is used for 3.
		assertEquals("Se encontró 1 ruta.", ShadowToast.getTextOfLatestToast());
		// A second destination replaces the first one's routes and line.
		map.longClick(CENTER);
		AppTests.waitForList(a, AppTests.CENTER_ROUTES);
		assertEquals("Se encontraron 3 rutas.", ShadowToast.getTextOfLatestToast());
		assertEquals(CENTER, marker(a, "Destino").getPosition());
		// Had the first destination's 1 route and grey line stayed, there would be 2 + 1 + 7 = 10
		// polylines instead of 7.
		assertDrawn(map, 3, CENTER);
	}

	@Test
	public void draggingTheDestinationOfflineSearchesTheDatabase() throws Exception {
		AppTests.online();
		AppTests.offline();
		DestinationActivity a = started("20.7,-103.35");
		GoogleMap map = AppTests.map(a, R.id.map);
		// dragMarker reports whether the drag took place, and the marker ending at CENTER is what
		// starts the search.
		assertTrue(map.dragMarker(marker(a, "Destino"), CENTER));
		AppTests.waitForList(a, AppTests.CENTER_ROUTES);
		assertEquals("Se encontraron 3 rutas.", ShadowToast.getTextOfLatestToast());
		assertDrawn(map, 3, CENTER);
	}
}
