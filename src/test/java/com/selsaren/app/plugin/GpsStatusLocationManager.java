package com.selsaren.app.plugin;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Test stand-in: Robolectric's LocationManager shadow, but taking GpsStatus listeners as Android
 * does for an app that targets 30 or below (this one targets 22).
 */
@Implements(LocationManager.class)
public class GpsStatusLocationManager extends ShadowLocationManager {
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// The listener is accepted but never called, so no GPS status events are delivered.
		return true;
	}
}
