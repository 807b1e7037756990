/*
 * Tests ShowRouteActivity, which draws one route in both directions from the server or, offline,
 * from the database. show starts it with the routeID and postID extras, as SearchActivity sends
 * them, and waits for two polylines. drawnBothWays checks that the second line is the first one
 * reversed and checks the marker count and the route name, while commentsShown reads whether the
 * comments menu item would be visible. The last tests follow the menu into RouteCommentsActivity,
 * Preferences and the about dialog, and cover a route read that finishes before the map is ready.
 */
package com.solbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowRouteActivityTest {

	/** Opens the route as SearchActivity does, and waits until both directions are drawn. */
	private static ShowRouteActivity show(String routeId, String postId) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowRouteActivity.class)
				.putExtra("routeID", routeId).putExtra("postID", postId);
		ShowRouteActivity a = Robolectric.buildActivity(ShowRouteActivity.class, i).setup().get();
		final GoogleMap map = AppTests.map(a, R.id.map2);
		// Two polylines, one per direction, mean the route has been fully drawn.
		AppTests.waitFor(() -> map.getPolylines().size() == 2);
		return a;
	}

	/** Both directions, the second the first reversed; arrows every 32 points and their ends marked. */
	private static void drawnBothWays(ShowRouteActivity a, String name, int markers) {
		GoogleMap map = AppTests.map(a, R.id.map2);
		List<LatLng> there = map.getPolylines().get(0).getPoints();
		List<LatLng> back = map.getPolylines().get(1).getPoints();
		assertEquals(there.size(), back.size());
		// The two directions must be the same length, with each line's first point matching the
		// other line's last point.
		assertNear(there.get(0), back.get(back.size() - 1));
		assertNear(back.get(0), there.get(there.size() - 1));
		assertEquals(markers, map.getMarkers().size());
		ViewGroup names = a.findViewById(R.id.rName);
		assertEquals(name, ((TextView) names.getChildAt(0)).getText().toString());
	}

	private static void assertNear(LatLng expected, LatLng actual) {
		// 1e-4 degrees is about 11 m of latitude, so the ends need only match to that tolerance,
		// not exactly.
		assertEquals(expected.latitude, actual.latitude, 1e-4);
		assertEquals(expected.longitude, actual.longitude, 1e-4);
	}

	private static boolean commentsShown(ShowRouteActivity a) {
		// Inflates a fresh menu through onCreateOptionsMenu and reads the item's visibility
		// without opening the menu on screen.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.menu_comments).isVisible();
	}

	@Test
	public void onlineDrawsTheRouteFromTheServer() throws Exception {
		AppTests.online();
		ShowRouteActivity a = show("1", "101");
		// 12 = 4 line ends + 8 arrows, 4 on each direction.
		drawnBothWays(a, "Ruta 380 Av. Vallarta", 12);
		assertTrue(commentsShown(a));
	}

	@Test
	public void offlineDrawsTheRouteFromTheDatabaseWithoutComments() throws Exception {
		AppTests.online();
		AppTests.offline();
		ShowRouteActivity a = show("4", "104");
		// 8 = 4 line ends + 4 arrows, 2 on each direction.
		drawnBothWays(a, "Ruta 24 Nocturna", 8);
		assertEquals("Modo Sin Conexión", ((TextView) a.findViewById(R.id.rOff)).getText().toString());
		assertFalse(commentsShown(a));
	}

	@Test
	public void routeReadBeforeTheMapIsReadyIsDrawnOnceItIs() throws Exception {
		AppTests.online();
		AppTests.offline();
		// Without a routeID the screen's own read finds nothing; this one ends before the map comes.
		ShowRouteActivity a = Robolectric.buildActivity(ShowRouteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShowRouteActivity.class)).create().get();
		ShowRouteActivity.GetRouteFromSQLLiteTask read = a.new GetRouteFromSQLLiteTask("4");
		// Runs the task's two halves directly on the test thread, so the result is in place before
		// the map is ready and must be drawn once it is.
		read.onPostExecute(read.doInBackground());
		final GoogleMap map = AppTests.map(a, R.id.map2);
		AppTests.waitFor(() -> map.getPolylines().size() == 2);
		drawnBothWays(a, "Ruta 24 Nocturna", 8);
	}

	@Test
	public void menuOpensCommentsSettingsAndAbout() throws Exception {
		AppTests.online();
		ShowRouteActivity a = show("1", "101");
		shadowOf(a).clickMenuItem(R.id.menu_comments);
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteCommentsActivity.class.getName(), comments.getComponent().getClassName());
		// Both ids are passed on: postID selects the comments page and routeID goes with it.
		assertEquals("101", comments.getStringExtra("postID"));
		assertEquals("1", comments.getStringExtra("routeID"));
		RouteCommentsActivity c = Robolectric.buildActivity(RouteCommentsActivity.class, comments).setup().get();
		// The WebView is the first child of the content view.
		WebView web = (WebView) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
		// The loaded page address is built from postID 101.
		assertEquals("https://transit-one.example/?p=101", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		shadowOf(a).clickMenuItem(R.id.menu_settings);
		assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		shadowOf(a).clickMenuItem(R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// Shows the same database version as the about dialog on the main screen.
		assertEquals("Versión BD 22.0", ((TextView) about.findViewById(R.id.about_db_ver)).getText().toString());
	}
}
