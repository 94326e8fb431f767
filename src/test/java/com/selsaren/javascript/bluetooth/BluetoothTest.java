/*
 * Robolectric tests of the Bluetooth plugin and its settings screen. A setupBlueTooth call through
 * the bridge starts BluetoothActivity for result, and openSettings() picks up that intent and
 * builds the screen. The test then taps a list entry or the back button, and returnResult() hands
 * the result back to the bridge's activity, which settles the pending reply. Devices come from
 * device(), which PrintActivityTest also uses, and are found or paired by sending the system
 * broadcasts the screen listens to, then idling the main looper. The last test covers the plugin's
 * other actions and two calls queued behind a held lock.
 */
package com.selsaren.javascript.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaren.Bridge;
import com.selsaren.Bridge.Reply;
import com.selsaren.hnHeZhiJia.R;
import com.selsaren.util.ProperUtil;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/** A device as the Bluetooth shadows hold it. */
	public static BluetoothDevice device(String address, String name, int bondState) {
		// The shadow device keeps the name and bond state set here; tests change the bond state
		// later to act as the system.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	@Before
	public void bluetoothOn() {
		// An app that targets 22 holds Bluetooth through its manifest's BLUETOOTH and BLUETOOTH_ADMIN.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(adapter).setEnabled(true);
	}

	private static void click(ListView list, int position) {
		// Builds the row with the list's own adapter and passes the position as the item id too,
		// as a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String item(ListView list, int position) {
		// Works only while each row view is a TextView, as the adapters here give.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	/** setupBlueTooth through the bridge; the settings screen gets the intent that the plugin started. */
	private Activity openSettings(Bridge bridge) throws InterruptedException {
		// The screen is not started on the test thread, so this polls up to 2 s for the started
		// intent.
		IntentForResult started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			Thread.sleep(10);
			started = shadowOf(bridge.activity).getNextStartedActivityForResult();
		}
		assertNotNull(started);
		// Request code 20 is the code the bridge's activity gets back through returnResult.
		assertEquals(20, started.requestCode);
		assertEquals(BluetoothActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(BluetoothActivity.class, started.intent).setup().get();
	}

	/** The settings screen's result reaches MainActivity as Android hands it back. */
	private static void returnResult(Bridge bridge, Activity settings) {
		assertTrue(settings.isFinishing());
		// Passes the screen's starting intent along with its result code and data.
		shadowOf(bridge.activity).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());
	}

	@Test
	public void setupBlueToothAnswersTheChosenDevice() throws Exception {
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:55", "Printer A",
				BluetoothDevice.BOND_BONDED)));
		Bridge bridge = new Bridge();

		String id = bridge.exec("BlueToothScanPlugin", "setupBlueTooth", "[]");
		Activity settings = openSettings(bridge);
		// Choosing the bonded device saves its address and answers the pending call with the
		// device name.
		click((ListView) settings.findViewById(R.id.bondDevices), 0);
		returnResult(bridge, settings);
		assertEquals(new Reply(true, "s 绑定的蓝牙设备为:Printer A"), bridge.reply(id));
		assertEquals("00:11:22:33:44:55", ProperUtil.getConfigProperties("address"));

		id = bridge.exec("BlueToothScanPlugin", "setupBlueTooth", "[]");
		settings = openSettings(bridge);
		settings.findViewById(R.id.return_Bluetooth_btn).performClick();
		returnResult(bridge, settings);
		// Leaving with the back button answers the call as a failure with payload "sERROR".
		assertEquals(new Reply(false, "sERROR"), bridge.reply(id));
	}

	@Test
	public void settingsScreenSwitchesSearchesPairsAndChooses() {
		Activity settings = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		Button switchBT = (Button) settings.findViewById(R.id.openBluetooth_tb);
		ListView unbond = (ListView) settings.findViewById(R.id.unbondDevices);
		ListView bond = (ListView) settings.findViewById(R.id.bondDevices);
		assertEquals("关闭蓝牙", switchBT.getText().toString());
		// The label flips with each click, following the adapter's enabled state.
		switchBT.performClick();
		assertFalse(adapter.isEnabled());
		assertEquals("打开蓝牙", switchBT.getText().toString());
		switchBT.performClick();
		assertTrue(adapter.isEnabled());

		settings.findViewById(R.id.searchDevices).performClick();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice first = device("AA:BB:CC:00:00:01", "Printer B", BluetoothDevice.BOND_NONE);
		BluetoothDevice second = device("AA:BB:CC:00:00:02", "Scale", BluetoothDevice.BOND_NONE);
		// first is reported twice, yet the list keeps two entries, so a device already listed is
		// not added again.
		for (BluetoothDevice found : new BluetoothDevice[] { first, second, first }) {
			settings.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, unbond.getAdapter().getCount());
		assertEquals("Printer B\nAA:BB:CC:00:00:01", item(unbond, 0));
		assertEquals(0, bond.getAdapter().getCount());

		// Tapping asks to pair; the system then reports the new bond.
		click(unbond, 0);
		// The test plays the system's part after the tap: it marks the device bonded and sends the
		// bond broadcast, which moves the device from the unbonded list to the bonded one.
		shadowOf(first).setBondState(BluetoothDevice.BOND_BONDED);
		settings.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, first));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, unbond.getAdapter().getCount());
		assertEquals("Printer B\nAA:BB:CC:00:00:01", item(bond, 0));

		// Choosing a bonded device saves its address, returns RESULT_OK with its name under
		// BLUE_TOOTH_DEVICE_NAME and finishes the screen.
		click(bond, 0);
		assertEquals("AA:BB:CC:00:00:01", ProperUtil.getConfigProperties("address"));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals("Printer B", shadowOf(settings).getResultIntent().getStringExtra("BLUE_TOOTH_DEVICE_NAME"));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void openCloseKeyboardAndUnknownActions() {
		// Starts with Bluetooth off so that openBlueTooth has something to switch on; opening also
		// starts discovery.
		shadowOf(adapter).setEnabled(false);
		Bridge bridge = new Bridge();
		assertEquals(new Reply(true, "ssuccess"), bridge.call("BlueToothScanPlugin", "openBlueTooth", "[]"));
		assertTrue(adapter.isEnabled());
		assertTrue(adapter.isDiscovering());
		assertEquals(new Reply(true, "ssuccess"), bridge.call("BlueToothScanPlugin", "closeBlueTooth", "[]"));
		assertFalse(adapter.isEnabled());
		// Closing again while already off still answers success.
		assertEquals(new Reply(true, "ssuccess"), bridge.call("BlueToothScanPlugin", "closeBlueTooth", "[]"));

		int hidden = bridge.activity.getResources().getConfiguration().hardKeyboardHidden;
		// The expected trace depends on the runtime configuration: the constant's name when the
		// hard keyboard is hidden, otherwise the raw value followed by "--2".
		String trace = hidden == Configuration.HARDKEYBOARDHIDDEN_YES ? "HARDKEYBOARDHIDDEN_YES" : hidden + "--2";
		assertEquals(new Reply(true, "sOK:" + trace + ";HIDE_IMPLICIT_ONLY"),
				bridge.call("BlueToothScanPlugin", "showSoftKeyBoard", "[]"));

		assertEquals(new Reply(false, "sBlueToothScanPlugin:ACTION参数错误"),
				bridge.call("BlueToothScanPlugin", "fly", "[]"));

		// A second call before the first one's worker is done (both wait for the adapter's lock): each gets its reply.
		String open, close;
		// exec returns an id without waiting, so both calls are queued while the lock is held.
		// reply() is read for each only after the lock is released.
		synchronized (BluetoothAdapter.class) {
			open = bridge.exec("BlueToothScanPlugin", "openBlueTooth", "[]");
			close = bridge.exec("BlueToothScanPlugin", "closeBlueTooth", "[]");
		}
		assertEquals(new Reply(true, "ssuccess"), bridge.reply(open));
		assertEquals(new Reply(true, "ssuccess"), bridge.reply(close));
	}
}
