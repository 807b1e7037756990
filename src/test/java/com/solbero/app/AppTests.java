/*
 * Gives the app tests a controlled setting. online swaps in a fresh database helper and an HTTP
 * client aimed at a local server, and offline clears the active network. waitFor pumps the main
 * looper while the app's background work finishes. The other helpers read back what a screen
 * shows: route list lines, polyline visibility and the next started activity.
 */
package com.solbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;
import com.solbero.app.sql.RoutesSQLiteHelper;
import com.solbero.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the app's tests share: the server stand-in, the network state, the map, and waiting for the
 * app's background tasks.
 */
final class AppTests {

	/** The bundled routes through 20.6736,-103.3438, as the map screens list them. */
	static final List<String> CENTER_ROUTES = Arrays.asList("1) Ruta 380 Av. Vallarta",
			"2) Ruta 629 Federalismo", "3) Macrobus Calzada");

	/**
	 * Started once and reused by every later test in the same JVM; nothing here stops it.
	 */
	private static HttpServer server;

	private AppTests() {
	}

	/**
	 * A new application for each test: forgets the database helper of the one before, and points
	 * the app's HTTP client at the server stand-in, keeping each request's path and query.
	 */
	static SolbeRoApplication online() throws Exception {
		// The helper is kept in a static field; without clearing it, a test would reuse the
		// database opened for an earlier application.
		Field instance = RoutesSQLiteHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		if (server == null) {
			server = StandInServer.start(0, new File("stubs/site"));
		}
		final int port = server.getAddress().getPort();
		SolbeRoApplication app = (SolbeRoApplication) RuntimeEnvironment.getApplication();
		// getHttpClient creates the client if needed, and newBuilder keeps its settings while
		// adding the redirect. The result then replaces the private field, so the app's later
		// getHttpClient calls return it.
		OkHttpClient client = app.getHttpClient().newBuilder().addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws java.io.IOException {
				Request request = chain.request();
				return chain.proceed(request.newBuilder()
						.url(request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build())
						.build());
			}
		}).build();
		Field field = SolbeRoApplication.class.getDeclaredField("client");
		field.setAccessible(true);
		field.set(app, client);
		return app;
	}

	/** No network: the app reads its bundled database. */
	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, NetworkManager's checks report offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The map of the fragment with that id, as the screen got it. */
	static GoogleMap map(FragmentActivity activity, int fragmentId) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getMap();
	}

	/** The lines of a route list. */
	static List<String> texts(LinearLayout list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	/** Waits until the screen's route list shows exactly those lines. */
	static void waitForList(Activity screen, final List<String> expected) throws Exception {
		final LinearLayout list = screen.findViewById(R.id.rList);
		// The list is re-read on every turn, since its rows appear only after the app's background
		// work.
		waitFor(() -> texts(list).equals(expected));
	}

	/** Whether each polyline on the map is visible, in the order added. */
	static List<Boolean> visibility(GoogleMap map) {
		List<Boolean> visible = new ArrayList<Boolean>();
		for (Polyline p : map.getPolylines()) {
			visible.add(p.isVisible());
		}
		return visible;
	}

	/**
	 * Clicks the screen's shown go button: it opens DestinationActivity from startLoc, and stays
	 * disabled until the screen comes back.
	 */
	static void goOpensDestination(ActivityController<? extends Activity> screen, String startLoc) {
		View go = screen.get().findViewById(R.id.buttonGT);
		assertEquals(View.VISIBLE, go.getVisibility());
		// The started intent is recorded rather than run, so this screen stays in front and its
		// button can still be checked.
		go.performClick();
		Intent started = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(DestinationActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(startLoc, started.getStringExtra("startLoc"));
		assertFalse(go.isEnabled());
		screen.pause().resume();
		assertTrue(go.isEnabled());
	}

	/** Runs the main looper until done holds, while background tasks run; fails after 10 s. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle runs everything already queued on the main looper, including results that
			// background threads have handed back.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Sleeping briefly lets background threads progress instead of spinning. The deadline
			// is checked after the condition, so a success on the last pass still counts.
			Thread.sleep(10);
		}
	}
}
