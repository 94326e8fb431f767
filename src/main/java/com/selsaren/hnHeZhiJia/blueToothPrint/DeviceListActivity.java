/*
 * Lists paired devices and, after the scan button is pressed, unpaired devices found by discovery.
 * Tapping a row returns the address at the end of its text as EXTRA_DEVICE_ADDRESS with RESULT_OK.
 * The result starts as RESULT_CANCELED, so leaving without a tap reports a cancel. The broadcast
 * receiver registered in onCreate feeds the new-devices list and resets the title when discovery
 * ends. onDestroy stops discovery and unregisters that receiver.
 */
package com.selsaren.hnHeZhiJia.blueToothPrint;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaren.hnHeZhiJia.R;

/**
 * 蓝牙设备列表：显示已配对设备，扫描后显示发现的设备；点击设备返回其地址
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	// 列表项为 "名称\n地址"，地址为最后 17 个字符
	private static final int ADDRESS_LENGTH = 17;

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set up front so the back button or any exit without a choice returns a cancel.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// Hides the button after the first press, so discovery is started once per screen.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			// Row text is name, newline, then address, the format the click listener parses from
			// the end.
			pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		if (!pairedDevicesArrayAdapter.isEmpty()) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle("扫描中...");
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// Restarts discovery rather than leaving an earlier scan running.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Stops scanning before returning, so discovery does not keep running after a device
			// is chosen.
			mBtAdapter.cancelDiscovery();
			String info = ((TextView) v).getText().toString();
			Intent intent = new Intent();
			// A Bluetooth address string is 17 characters, six two-digit hex groups and five
			// colons, so taking the suffix works even when the name is null or contains a newline.
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - ADDRESS_LENGTH));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already appear in the paired list, so found devices are added
				// only when unpaired.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else {
				// The filter has only two actions, so anything other than ACTION_FOUND is the end
				// of discovery.
				setTitle("选择设备");
			}
		}
	};
}
