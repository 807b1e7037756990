/*
 * Tests SearchActivity's text search across its sources and outcomes. It covers the database when
 * offline, the server when online, the geocoder for addresses, and the error and no-result
 * dialogs. searchScreen starts the activity with "query" and type "anything". rows reads each list
 * row's two texts, opensRoute clicks a row and checks the ShowRouteActivity intent, and
 * dialogClosesScreen confirms a dialog and expects the screen to finish. answeredBy replaces the
 * application's HTTP client so a test decides every server answer, and FixedGeocoder, installed
 * per test through @Config, supplies the geocoding result.
 */
package com.solbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Robolectric's ShadowGeocoder only answers through a Geocoder instance the test holds, and the
	 * app makes its own; its synchronous getFromLocationName times out. This one answers every
	 * address with the point in {@link #found}.
	 */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		/**
		 * Static because Robolectric creates shadow instances itself and the test never holds one;
		 * the test sets this before starting the search.
		 */
		static Address found;
		/**
		 * Only ever set to true, so a single lookup on the main thread is enough to fail the check
		 * in the test.
		 */
		static boolean askedOnMainThread;

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as present, so code that checks isPresent() goes on to look up
			// the address.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Records whether this call ran on the main looper; SearchActivity's test asserts that
			// it never does.
			askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
			return Collections.singletonList(found);
		}
	}

	private static ActivityController<SearchActivity> searchScreen(String query) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra("query", query).putExtra("type", "anything");
		// setup() runs create, start and resume, so the search begins before this returns.
		return Robolectric.buildActivity(SearchActivity.class, i).setup();
	}

	private static SearchActivity search(String query) {
		return searchScreen(query).get();
	}

	/** Online, with every request answered by that interceptor instead of the server stand-in. */
	private static void answeredBy(Interceptor answer) throws Exception {
		SolbeRoApplication app = AppTests.online();
		// getDeclaredField throws NoSuchFieldException if the private field "client" is renamed,
		// which fails the test at this point.
		Field client = SolbeRoApplication.class.getDeclaredField("client");
		client.setAccessible(true);
		// Set on the application instance that AppTests.online() returned, so every request goes
		// through the interceptor and reaches no network.
		client.set(app, new OkHttpClient.Builder().addInterceptor(answer).build());
	}

	/** Each row's title and schedule, once the list is there. */
	private static List<String> rows(SearchActivity a) throws Exception {
		final ListView list = a.findViewById(R.id.mylist);
		// The adapter is set only once the results arrive, so its presence marks the end of the
		// search.
		AppTests.waitFor(() -> list.getAdapter() != null);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView builds a fresh row for each position, so rows are not
			// reused.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " / "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	/** Clicks the row and checks the route screen it opens. */
	private static void opensRoute(SearchActivity a, int row, String routeId, String postId) {
		ListView list = a.findViewById(R.id.mylist);
		// Position and id are both the row index.
		list.performItemClick(null, row, row);
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowRouteActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(routeId, show.getStringExtra("routeID"));
		assertEquals(postId, show.getStringExtra("postID"));
	}

	/** Waits for the dialog that is not the progress one, checks its message, and taps OK. */
	private static void dialogClosesScreen(final SearchActivity a, String message) throws Exception {
		// The progress dialog is shown first, so the wait lasts until a later dialog of
		// AlertDialog type is both the latest one and showing.
		AppTests.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click's handler so that the activity reaches finish before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void offlineSearchListsActiveRoutesByNameFromTheDatabase() throws Exception {
		AppTests.online();
		AppTests.offline();
		SearchActivity a = search("ruta");
		// "Ruta 100 Centro" is inactive; offline every route is labelled "Ruta Diurna".
		assertEquals(Arrays.asList("Ruta 380 Av. Vallarta / Ruta Diurna", "Ruta 629 Federalismo / Ruta Diurna",
				"Ruta 24 Nocturna / Ruta Diurna"), rows(a));
		// The third row (index 2) is Ruta 24 Nocturna, which opens route 4 with post 104.
		opensRoute(a, 2, "4", "104");
	}

	@Test
	public void onlineRouteNameGoesToTheServersSearch() throws Exception {
		AppTests.online();
		SearchActivity a = search("Ruta 2");
		// Online results carry the server's own schedule labels, unlike the fixed offline label.
		assertEquals(Arrays.asList("Ruta 629 Federalismo / Ruta Diurna", "Ruta 24 Nocturna / Ruta Nocturna"), rows(a));
		opensRoute(a, 1, "4", "104");
	}

	@Test
	@Config(shadows = FixedGeocoder.class)
	public void addressGoesThroughTheGeocoderToTheNearPointScreen() throws Exception {
		AppTests.online();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listPref", "600").commit();
		FixedGeocoder.found = new Address(Locale.getDefault());
		FixedGeocoder.found.setLatitude(20.6736);
		FixedGeocoder.found.setLongitude(-103.4);
		SearchActivity a = search("avenida vallarta 1234");
		// The screen finishes once it has handed the point to the near-point screen.
		AppTests.waitFor(a::isFinishing);
		Intent near = shadowOf(a).getNextStartedActivity();
		assertEquals(ManuallySNRActivity.class.getName(), near.getComponent().getClassName());
		// ratio comes from the stored listPref, and lat and lon come from the geocoded address.
		assertEquals("#ratio=600&lat=20.6736&lon=-103.4", near.getStringExtra("params"));
		// The lookup ran off the main thread.
		assertFalse(FixedGeocoder.askedOnMainThread);

		// A point outside the city is not used: the text search runs, and finds nothing.
		FixedGeocoder.found.setLatitude(40.4);
		SearchActivity far = search("avenida vallarta 1234");
		dialogClosesScreen(far, "No se ha encontrado ningun resultado.");
		assertNull(shadowOf(far).getNextStartedActivity());
	}

	@Test
	public void blankQueryCloses() throws Exception {
		AppTests.online();
		assertTrue(search("   ").isFinishing());
	}

	@Test
	public void noResultsShowDialogOnlineAndOffline() throws Exception {
		AppTests.online();
		dialogClosesScreen(search("ruta 999"), "No se ha encontrado ningun resultado.");
		AppTests.offline();
		dialogClosesScreen(search("zzz"), "No se ha encontrado ningun resultado.");
	}

	@Test
	public void closingDuringTheSearchClosesItsProgressDialog() throws Exception {
		// Sleeping 10 s keeps the request pending while the activity closes. intercept may throw
		// only IOException, so the interruption is rethrown as InterruptedIOException.
		answeredBy(chain -> {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			throw new IOException("no answer");
		});
		ActivityController<SearchActivity> c = searchScreen("ruta 380");
		// The progress dialog is already showing when setup() returns.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Pauses, stops and destroys the activity while the request is still pending; its progress
		// dialog must close with it.
		c.pause().stop().destroy();
		assertFalse(progress.isShowing());
	}

	@Test
	public void unreachableServerShowsErrorDialog() throws Exception {
		answeredBy(chain -> {
			// Every request fails at once, which brings up the error dialog.
			throw new IOException("server down");
		});
		dialogClosesScreen(search("ruta 380"), "Hubo un error al buscar, por favor inténtalo más tarde.");
	}
}
