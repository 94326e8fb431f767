/*
 * Starts MainActivity through Bridge and checks that the web view last loaded the start page. It
 * also checks that the plugin manager resolves commonPlugin, BlueToothScanPlugin,
 * GeoLocationPlugin and UpdateAppPlugin to their classes.
 */
package com.selsaren.hnHeZhiJia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selsaren.Bridge;
import com.selsaren.app.plugin.GeoLocationPlugin;
import com.selsaren.javascript.UpdateAppPlugin;
import com.selsaren.javascript.bluetooth.BlueToothScanPlugin;
import com.selsaren.javascript.common.commonPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsStartPageWithThePlugins() {
		Bridge bridge = new Bridge();
		// The shadow records the URL passed to the latest load call.
		String url = shadowOf(bridge.appView).getLastLoadedUrl();
		assertEquals(Bridge.START_PAGE, url);
		// getPlugin looks up the service name in the plugin configuration and creates the plugin
		// if needed, so this checks the mapping from name to class.
		assertTrue(bridge.appView.pluginManager.getPlugin("commonPlugin") instanceof commonPlugin);
		assertTrue(bridge.appView.pluginManager.getPlugin("BlueToothScanPlugin") instanceof BlueToothScanPlugin);
		assertTrue(bridge.appView.pluginManager.getPlugin("GeoLocationPlugin") instanceof GeoLocationPlugin);
		assertTrue(bridge.appView.pluginManager.getPlugin("UpdateAppPlugin") instanceof UpdateAppPlugin);
		// Prints a summary line to the test output; it asserts nothing.
		System.out.println("Started " + bridge.activity.getComponentName().flattenToShortString() + ": web view loaded "
				+ url + " with plugins commonPlugin, BlueToothScanPlugin, GeoLocationPlugin, UpdateAppPlugin");
	}
}
