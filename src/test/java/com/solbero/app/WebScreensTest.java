/*
 * Exercises the chat and forum screens under Robolectric by building each activity, taking its
 * WebView and the WebViewClient set on it, and calling shouldOverrideUrlLoading directly. After
 * each call the test reads which Intent the screen started, or which URL the WebView loaded. The
 * shared routesLinks sequence depends on call order, because a link routed in the app makes the
 * next one within 5 s be swallowed. later() therefore advances the shadow clock before each link
 * that must be judged on its own. The offline test turns the connection off after
 * AppTests.online() and expects a dialog instead of a page.
 */
package com.solbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The chat (ChatActivity) and the forum (DisqusActivity): web pages whose links the app routes. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

	/**
	 * Set together by open() and read by every helper below, so open() must run before any of
	 * them; a second open() replaces all three.
	 */
	private Activity screen;
	private WebView web;
	private WebViewClient client;

	private void open(Class<? extends Activity> type, int webId) {
		// setup() takes the activity through create, start and resume, so the WebView already has
		// its client and first URL when read.
		screen = Robolectric.buildActivity(type).setup().get();
		web = screen.findViewById(webId);
		client = shadowOf(web).getWebViewClient();
	}

	/** Asks the client about a link more than 5 s after the last routed one. */
	private boolean later(String url) {
		// The clock advance adds up across calls, 6 s each time, which always clears the 5 s
		// window left by the previous routed link.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		return client.shouldOverrideUrlLoading(web, url);
	}

	private Intent started(Class<?> type) {
		// getNextStartedActivity removes the intent it returns and gives null when none is queued,
		// so each started screen is checked once and leftovers do not leak into the next check.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * An outside link leaves as an ACTION_VIEW intent carrying the URL as data; no component is
	 * checked, so any handler qualifies.
	 */
	private void browser(String url) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(url, next.getDataString());
	}

	/** A link to a known route's page opens that route in the app. */
	private void opensKnownRoute(String url) {
		assertTrue(later(url));
		Intent show = started(ShowRouteActivity.class);
		// Both IDs travel as string extras, not ints.
		assertEquals("1", show.getStringExtra("routeID"));
		assertEquals("101", show.getStringExtra("postID"));
	}

	/** The rules both screens share, with links of the screen's own site. */
	private void routesLinks(String site) {
		// The first link the client ever sees is loaded in the same WebView, while a later link of
		// the same host goes to the browser below, so the outcome depends on order as well as on
		// the URL.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/first"));
		assertEquals("https://example.org/first", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// A map link opens ManuallySNRActivity with everything from the '#' on as "params": site +
		// "/mapa/#ratio=250&..." gives "#ratio=250&lat=20.67&lon=-103.34".
		assertTrue(later(site + "/mapa/#ratio=250&lat=20.67&lon=-103.34"));
		assertEquals("#ratio=250&lat=20.67&lon=-103.34", started(ManuallySNRActivity.class).getStringExtra("params"));
		// Within 5 s of that one: swallowed.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/other"));
		assertNull(shadowOf(screen).getNextStartedActivity());

		// A route page not in the database goes to the browser with its query cut:
		// "/rutas/nope/?s=2" becomes "/rutas/nope/".
		assertTrue(later(site + "/rutas/nope/?s=2"));
		browser(site + "/rutas/nope/");
		// The comments embed returns false, so the WebView loads it itself and nothing is started.
		assertFalse(later("https://disqus.com/embed/comments/"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(later("https://example.org/other"));
		browser("https://example.org/other");
		// A link that no installed app opens is dropped.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(later("whatsapp://send?text=hola"));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void chatRoutesItsLinks() throws Exception {
		AppTests.online();
		open(ChatActivity.class, R.id.webChat);
		// Only the prefix up to "nick=" is checked, leaving whatever follows free.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://routes-app.example/chat/?chatroom=routesapp&nick="));
		assertTrue(web.getSettings().getJavaScriptEnabled());
		routesLinks("https://routes-app.example");
		opensKnownRoute("https://transit-one.example/rutas/380/");
	}

	@Test
	public void forumRoutesItsLinks() throws Exception {
		AppTests.online();
		open(DisqusActivity.class, R.id.disqus);
		assertEquals("https://transit-one.example/mapas/cidulao.html?", shadowOf(web).getLastLoadedUrl());
		routesLinks("https://transit-two.example");
		// The "?replytocom=7" query does not stop the lookup from finding the same route as the
		// bare page URL.
		opensKnownRoute("https://transit-one.example/rutas/380/?replytocom=7");
	}

	@Test
	public void chatAndForumButtonsSwapScreens() throws Exception {
		AppTests.online();
		open(ChatActivity.class, R.id.webChat);
		// Each screen's button starts the other screen and finishes itself.
		screen.findViewById(R.id.buttonForum).performClick();
		started(DisqusActivity.class);
		assertTrue(screen.isFinishing());

		open(DisqusActivity.class, R.id.disqus);
		screen.findViewById(R.id.buttonChat).performClick();
		started(ChatActivity.class);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void closingTearsTheWebViewDownLaterWithoutWaiting() throws Exception {
		AppTests.online();
		for (Class<? extends Activity> type : new Class[] { ChatActivity.class, DisqusActivity.class }) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
			WebView view = c.get().findViewById(type == ChatActivity.class ? R.id.webChat : R.id.disqus);
			// The checks that follow show destroy() is not run during onDestroy itself but posted
			// to the main looper.
			c.pause().stop().destroy();
			assertFalse(shadowOf(view).wasDestroyCalled());
			// Idling past the zoom controls timeout plus one second is enough for the delayed
			// teardown to run; the WebView is then also removed from its parent.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getZoomControlsTimeout() + 1000));
			assertTrue(shadowOf(view).wasDestroyCalled());
			assertNull(view.getParent());
		}
	}

	@Test
	public void offlineBothAskForAConnectionAndClose() throws Exception {
		AppTests.online();
		// Switching off after online() gives both screens a known offline state before they are
		// built.
		AppTests.offline();
		for (Class<? extends Activity> type : new Class[] { ChatActivity.class, DisqusActivity.class }) {
			Activity a = Robolectric.buildActivity(type).setup().get();
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			assertEquals("Es necesario tener conexion a internet para poder acceder a esta función.",
					((TextView) d.findViewById(android.R.id.message)).getText().toString());
			((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs the work the button click posted; only then does the screen finish.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(a.isFinishing());
		}
	}
}
