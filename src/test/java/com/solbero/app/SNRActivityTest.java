/*
 * Tests SNRActivity, which lists routes near the device's location. Location comes from the shadow
 * LocationManager, either as a last known location or as simulated GPS fixes. started grants the
 * location permissions and returns once the activity listens for updates and the map shows the
 * user's location. fix feeds each fix 20 s of elapsed time after the previous one. The tests count
 * polylines and markers and check checkbox-driven visibility. They also cover permission refusal,
 * location being switched off and a second search that starts before the first one ends.
 */
package com.solbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SNRActivityTest {


	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Started with location granted, once it listens for fixes and its map is set up. */
	private static ActivityController<SNRActivity> started() throws Exception {
		// Granted before the activity is built, so it has no need to ask for permission and can
		// register for updates straight away.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		final ActivityController<SNRActivity> c = Robolectric.buildActivity(SNRActivity.class).setup();
		// Both conditions must hold: a registered location listener and the my-location layer
		// turned on.
		AppTests.waitFor(() -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty()
				&& AppTests.map(c.get(), R.id.map).isMyLocationEnabled());
		return c;
	}

	/**
	 * JUnit creates a new test instance for each test method, so this count starts at 0 in every
	 * test.
	 */
	private int fixes;

	/** A GPS fix, 20 s after the one before (updates come at most every 19 s). */
	private void fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// Elapsed time is the fix number times 20 s: the first fix is at 20 s and the second at 40
		// s, so each pair is 20 s apart, past the 19 s the doc comment gives.
		fix.setElapsedRealtimeNanos(++fixes * 20_000_000_000L);
		shadowOf(locationManager()).simulateLocation(fix);
	}

	/** Started, then a fix at 20.6736,-103.3438, once routes are listed. */
	private SNRActivity searchedCenter() throws Exception {
		SNRActivity a = started().get();
		fix(20.6736, -103.3438);
		final LinearLayout list = a.findViewById(R.id.rList);
		// Any child in the route list means the search has finished and listed results.
		AppTests.waitFor(() -> list.getChildCount() > 0);
		return a;
	}

	private static int visibleMarkers(GoogleMap map) {
		int n = 0;
		for (Marker m : map.getMarkers()) {
			// Markers hidden through the checkboxes are not counted.
			n += m.isVisible() ? 1 : 0;
		}
		return n;
	}

	@Test
	public void fixListsNearRoutesFromServerWithArrowsAndEnds() throws Exception {
		AppTests.online();
		SNRActivity a = searchedCenter();
		assertEquals(AppTests.CENTER_ROUTES, AppTests.texts((LinearLayout) a.findViewById(R.id.rList)));
		GoogleMap map = AppTests.map(a, R.id.map);
		assertEquals(6, map.getPolylines().size());
		// Start and end of each of the 6 lines, and an arrow every 32 points: 152, 111 and 95 points
		// give 4, 3 and 2 arrows a direction.
		assertEquals(12 + 2 * (4 + 3 + 2), map.getMarkers().size());
		assertEquals("Se encontraron 3 rutas.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lastKnownLocationListsNearRoutesFromDatabaseOffline() throws Exception {
		AppTests.online();
		AppTests.offline();
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(20.6736);
		last.setLongitude(-103.3438);
		// Set before the activity starts, so the search runs without any simulated fix.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		SNRActivity a = started().get();
		final LinearLayout list = a.findViewById(R.id.rList);
		AppTests.waitFor(() -> list.getChildCount() > 0);
		assertEquals(AppTests.CENTER_ROUTES, AppTests.texts((LinearLayout) a.findViewById(R.id.rList)));
		GoogleMap map = AppTests.map(a, R.id.map);
		assertEquals(6, map.getPolylines().size());
		// 12 ends + 18 arrows; unlike ManuallySNRActivity's 31 there is no search marker.
		assertEquals(30, map.getMarkers().size());
		// Its checkboxes are their own code too.
		((CheckBox) ((LinearLayout) a.findViewById(R.id.rList)).getChildAt(2)).setChecked(true);
		// The third checkbox shows only polylines 4 and 5, the third route's two lines.
		assertEquals("[false, false, false, false, true, true]", AppTests.visibility(map).toString());
	}

	@Test
	public void quickSecondOfflineSearchLeavesNoProgressDialogOpen() throws Exception {
		AppTests.online();
		AppTests.offline();
		SNRActivity a = started().get();
		// The second fix comes before the first search has ended.
		fix(20.6736, -103.3438);
		// Two fixes back to back on the test thread, 20 s of elapsed time apart; the final list
		// must come from the second one.
		fix(20.7200, -103.4000);
		AppTests.waitForList(a, Arrays.asList("1) Ruta 24 Nocturna"));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Progress dialogs may still be in the shown list, but none may remain on screen.
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}

	@Test
	public void laterFixSearchesAgainOnlyAfterMovingFar() throws Exception {
		AppTests.online();
		SNRActivity a = searchedCenter();
		GoogleMap map = AppTests.map(a, R.id.map);
		// A search first moves the camera to the fix. About 100 m away: the first fix since
		// resuming searches even so.
		fix(20.6745, -103.3438);
		shadowOf(Looper.getMainLooper()).idle();
		// The camera moving to the fix's latitude shows that a search ran.
		assertEquals(20.6745, map.getCameraPosition().target.latitude, 1e-9);
		// Another 100 m, under the 290 m that count as moving: no search.
		fix(20.6754, -103.3438);
		shadowOf(Looper.getMainLooper()).idle();
		// The camera stays at the earlier fix, which shows that this fix started no search.
		assertEquals(20.6745, map.getCameraPosition().target.latitude, 1e-9);
		// Several kilometres away, well past the 290 m, so a new search replaces the 3 routes with
		// 1.
		fix(20.7200, -103.4000);
		AppTests.waitForList(a, Arrays.asList("1) Ruta 24 Nocturna"));
		assertEquals(2, map.getPolylines().size());
	}

	@Test
	public void checkingARouteShowsOnlyItsTwoLines() throws Exception {
		AppTests.online();
		SNRActivity a = searchedCenter();
		LinearLayout list = a.findViewById(R.id.rList);
		GoogleMap map = AppTests.map(a, R.id.map);
		((CheckBox) list.getChildAt(0)).setChecked(true);
		assertEquals("[true, true, false, false, false, false]", AppTests.visibility(map).toString());
		// Checking another route unchecks the first and shows only the second: 4 ends and 6 arrows.
		((CheckBox) list.getChildAt(1)).setChecked(true);
		assertFalse(((CheckBox) list.getChildAt(0)).isChecked());
		assertEquals("[false, false, true, true, false, false]", AppTests.visibility(map).toString());
		// 10 = 4 line ends + 6 arrows, 3 on each of the second route's lines.
		assertEquals(10, visibleMarkers(map));
		((CheckBox) list.getChildAt(1)).setChecked(false);
		assertEquals("[true, true, true, true, true, true]", AppTests.visibility(map).toString());
		// With no box checked, every line and all 30 markers show again.
		assertEquals(30, visibleMarkers(map));
	}

	@Test
	public void goButtonOpensDestinationFromTheSearchedFix() throws Exception {
		AppTests.online();
		ActivityController<SNRActivity> c = started();
		SNRActivity a = c.get();
		View go = a.findViewById(R.id.buttonGT);
		assertEquals(View.GONE, go.getVisibility());
		fix(20.6736, -103.3438);
		final LinearLayout list = a.findViewById(R.id.rList);
		AppTests.waitFor(() -> list.getChildCount() > 0);
		AppTests.goOpensDestination(c, "20.6736,-103.3438");
	}

	@Test
	public void refusedLocationPermissionFinishes() throws Exception {
		AppTests.online();
		SNRActivity a = Robolectric.buildActivity(SNRActivity.class).setup().get();
		// Connecting and the map both ask; still waiting for the answer.
		shadowOf(Looper.getMainLooper()).idle();
		// One pending request with code 1 that asks only for fine location, even though both
		// connecting and the map ask.
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
				Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
		assertFalse(a.isFinishing());
		// Delivers the refusal directly, as the system would after the dialog, with the same
		// request code.
		a.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(a.isFinishing());
	}

	@Test
	public void locationOffPromptsAndNoFinishes() throws Exception {
		AppTests.online();
		// Location is switched off before start, so the activity shows a prompt instead of
		// searching.
		shadowOf(locationManager()).setLocationEnabled(false);
		SNRActivity a = started().get();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertFalse(a.isFinishing());
		// The negative button leads to finishing, which may happen later, so the test waits for
		// it.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTests.waitFor(a::isFinishing);
	}
}
