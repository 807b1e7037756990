/*
 * Calls LocationService.onHandleIntent directly on a created service and reads what reaches the
 * NotificationManager shadow. An intent without a "location" extra posts nothing. An intent
 * carrying a Location posts notification 1234, whose text is the latitude and longitude joined by
 * a comma with no space.
 */
package com.solbero.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@Test
	public void postsTheLocationHandedInAndNothingWithoutOne() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		LocationService service = Robolectric.buildService(LocationService.class).create().get();

		service.onHandleIntent(new Intent(app, LocationService.class));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		Location location = new Location("gps");
		location.setLatitude(20.5);
		location.setLongitude(-103.25);
		service.onHandleIntent(new Intent(app, LocationService.class).putExtra("location", location));
		Notification notification = shadowOf(nm).getNotification(1234);
		// 20.5 and -103.25 appear in plain double form: "20.5,-103.25".
		assertEquals("20.5,-103.25", shadowOf(notification).getContentText());
		assertNotNull(notification.getSmallIcon());
	}
}
