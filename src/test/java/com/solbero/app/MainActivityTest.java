/*
 * Checks the launcher screen and where its controls lead, under Robolectric. launch resolves the
 * manifest's launcher activity instead of naming MainActivity, so the first test also proves the
 * manifest's choice. buttonTexts collects button labels from the view tree. The other tests click
 * buttons and menu items and read each started intent through the activity's shadow. The settings
 * test then builds the Preferences screen from that intent, picks a radius in its list dialog and
 * reads the stored value back from the default SharedPreferences.
 */
package com.solbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the activity the manifest names as the launcher. */
	private static Activity launch() throws Exception {
		// The package manager returns null when the manifest has no launcher activity, and the
		// assertNotNull below reports that case with a message.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.solbero.app");
		assertNotNull("the manifest names no launcher activity", launch);
		// asSubclass throws ClassCastException if the launcher class is not an Activity, so the
		// test fails here and not inside buildActivity.
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, launch).setup().get();
	}

	/**
	 * Walks the tree depth first and visits each group's children in index order, so labels come
	 * out in layout order; views that are neither buttons nor groups are skipped.
	 */
	private static void buttonTexts(View view, List<String> texts) {
		if (view instanceof Button) {
			texts.add(((Button) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				buttonTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void launcherOpens() throws Exception {
		AppTests.online();
		Activity a = launch();
		List<String> texts = new ArrayList<>();
		buttonTexts(a.findViewById(android.R.id.content), texts);
		// Printed only for the test log; the two assertions below are what decide the result.
		System.out.println("Launcher opened " + a.getClass().getName() + ", buttons: " + String.join(" | ", texts));
		assertEquals(MainActivity.class, a.getClass());
		assertEquals(Arrays.asList("Buscar", "Rutas cerca de mí", "Rutas cerca de un punto", "Chat", "Foro"), texts);
	}

	@Test
	public void buttonsStartTheirScreens() throws Exception {
		AppTests.online();
		Activity a = launch();
		((EditText) a.findViewById(R.id.searchText)).setText("ruta 380");
		a.findViewById(R.id.searchBtn).performClick();
		// getNextStartedActivity takes the intent off the queue, so each later call returns the
		// intent from the click just before it.
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("ruta 380", search.getStringExtra("query"));
		// The search button always sends type "anything", which is also the type
		// SearchActivityTest uses.
		assertEquals("anything", search.getStringExtra("type"));

		// Parallel arrays: the button at index i must start the screen at index i, so both arrays
		// need the same length and order.
		int[] buttons = { R.id.nearMeBtn, R.id.nearPointBtn, R.id.chatBtn, R.id.forumBtn };
		Class<?>[] screens = { SNRActivity.class, ManuallySNRActivity.class, ChatActivity.class, DisqusActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Settings from the menu: both preferences with their defaults; a chosen radius is stored. */
	@Test
	public void settingsHoldRadiusAndWifiAndStoreTheChosenRadius() throws Exception {
		AppTests.online();
		Activity main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());

		Preferences p = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		@SuppressWarnings("deprecation")
		ListPreference radius = (ListPreference) p.findPreference("listPref");
		@SuppressWarnings("deprecation")
		CheckBoxPreference wifi = (CheckBoxPreference) p.findPreference("onlyWifiPref");
		// Defaults, read before the user changes anything: a radius of "250" and the Wi-Fi box
		// unchecked.
		assertEquals("250", radius.getValue());
		assertFalse(wifi.isChecked());

		// The user taps the radius row and picks "400 m" in its dialog.
		p.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// The label at index 2 is checked before the click, so the test is known to choose "400
		// m".
		assertEquals("400 m", choices.getListView().getAdapter().getItem(2).toString());
		choices.getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// The stored value is "400" without the " m" of the label, which shows the list maps its
		// labels to separate values.
		assertEquals("400", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("listPref", null));
	}

	@Test
	public void aboutShowsAppAndDatabaseVersions() throws Exception {
		AppTests.online();
		Activity main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		// The about dialog is read right after the menu click, with no looper idling, so it must
		// be shown synchronously.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("Rutas Guadalajara 1.0", ((TextView) about.findViewById(R.id.about_app)).getText().toString());
		assertEquals("Versión BD 22.0", ((TextView) about.findViewById(R.id.about_db_ver)).getText().toString());
	}
}
