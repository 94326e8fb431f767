/*
 * Calls GeoLocationPlugin through Bridge in Robolectric and feeds location fixes through the
 * shadow LocationManager. With GPS on, the test checks that initGPS answers "gps ok" and that
 * getLocation returns the last known fix and then a newer one. With GPS off, initGPS opens the
 * location settings, and fixes that arrive after GPS is enabled still reach getLocation. The GPS
 * tests use GpsStatusLocationManager so that adding a GpsStatus listener succeeds. The last test
 * covers setLog and an unknown action.
 */
package com.selsaren.app.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.selsaren.Bridge;
import com.selsaren.Bridge.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationPluginTest {
	/**
	 * The shadow of the application's LocationManager, through which each test switches the
	 * provider and delivers fixes.
	 */
	private final ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE));

	private static Location fix(double longitude, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		// Both clocks are set to now, so each fix carries current timestamps.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	@Config(shadows = GpsStatusLocationManager.class)
	public void gpsOnAnswersTheLastFixThenEachNewFix() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Simulated before the Bridge exists, so this is already the last known fix when initGPS
		// runs.
		gps.simulateLocation(fix(113.5, 34.75));
		Bridge bridge = new Bridge();

		assertEquals(new Reply(true, "{\"info\":\"gps ok\"}"), bridge.call("GeoLocationPlugin", "initGPS", "[]"));
		assertEquals(new Reply(true, "{\"Longitude\":\"113.5\",\"Latitude\":\"34.75\"}"),
				bridge.call("GeoLocationPlugin", "getLocation", "[]"));

		// Advances Robolectric's clock two seconds, so the second fix is two seconds newer than
		// the first.
		SystemClock.sleep(2000);
		gps.simulateLocation(fix(114.25, 30.5));
		// Running the main looper delivers the simulated update to the registered listeners before
		// getLocation is called.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new Reply(true, "{\"Longitude\":\"114.25\",\"Latitude\":\"30.5\"}"),
				bridge.call("GeoLocationPlugin", "getLocation", "[]"));
	}

	@Test
	@Config(shadows = GpsStatusLocationManager.class)
	public void gpsOffOpensLocationSettingsThenFixesFollow() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Bridge bridge = new Bridge();

		bridge.call("GeoLocationPlugin", "initGPS", "[]");
		// getNextStartedActivity returns the intent the plugin started, which shows that the
		// settings screen was opened.
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS",
				shadowOf(bridge.activity).getNextStartedActivity().getAction());
		// The user turns GPS on there.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.simulateLocation(fix(113.5, 34.75));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new Reply(true, "{\"Longitude\":\"113.5\",\"Latitude\":\"34.75\"}"),
				bridge.call("GeoLocationPlugin", "getLocation", "[]"));
	}

	@Test
	public void setLogAndUnknownAction() {
		Bridge bridge = new Bridge();
		// setLog answers success with info "1"; an unknown action answers an error that names the
		// action.
		assertEquals(new Reply(true, "{\"info\":\"1\"}"), bridge.call("GeoLocationPlugin", "setLog", "[]"));
		assertEquals(new Reply(false, "{\"info\":\"Method Not Found:fly\"}"),
				bridge.call("GeoLocationPlugin", "fly", "[]"));
	}
}
