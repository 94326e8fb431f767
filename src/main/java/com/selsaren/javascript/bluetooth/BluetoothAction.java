/*
 * Drives a Bluetooth settings screen from views passed in by the caller. initView shows the paired
 * devices and registers a receiver that tracks found devices, bond changes and the adapter's on or
 * off state. Clicking an unpaired row requests pairing, and once the bond completes the receiver
 * moves that device to the paired list. Clicking a paired row saves its address under "address"
 * through ProperUtil and returns its name as BLUE_TOOTH_DEVICE_NAME with RESULT_OK. The two device
 * lists back the list views by row position, so showDevices rebuilds both adapters after every
 * change.
 */
package com.selsaren.javascript.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.selsaren.hnHeZhiJia.R;
import com.selsaren.util.ProperUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设置页的动作：开关蓝牙、搜索设备、配对、选择打印机
 */
public class BluetoothAction implements View.OnClickListener {
	private static final String TAG = "BluetoothAction";

	private Context context;
	private Activity activity;
	private ListView unbondDevices;
	private ListView bondDevices;
	private Button switchBT;
	private Button searchDevices;
	/**
	 * Taken once at construction and used by every action.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	private List<BluetoothDevice> unbondDeviceList = new ArrayList<BluetoothDevice>();
	private List<BluetoothDevice> bondDeviceList = new ArrayList<BluetoothDevice>();

	public BluetoothAction(Context context, ListView unbondDevices, ListView bondDevices, Button switchBT,
			Button searchDevices, Activity activity) {
		this.context = context;
		this.unbondDevices = unbondDevices;
		this.bondDevices = bondDevices;
		this.switchBT = switchBT;
		this.searchDevices = searchDevices;
		this.activity = activity;
	}

	/**
	 * onClick compares against this button, so the button passed here becomes the scan trigger.
	 */
	public void setSearchDevices(Button searchDevices) {
		this.searchDevices = searchDevices;
	}

	/**
	 * 显示蓝牙状态和已配对设备，并监听设备发现与配对变化
	 */
	public void initView() {
		showSwitchState(bluetoothAdapter.isEnabled());
		// Each call adds the bonded devices again and registers the receiver again, so initView is
		// meant to run once.
		bondDeviceList.addAll(bluetoothAdapter.getBondedDevices());
		showDevices();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Unregistered only in this class's finish, so the screen must close through finish.
		context.registerReceiver(receiver, filter);

		unbondDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// position indexes unbondDeviceList because showDevices builds the adapter from that
			// list in the same order.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击未配对设备：请求配对
				unbondDeviceList.get(position).createBond();
			}
		});
		bondDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击已配对设备：设为打印机并返回
				BluetoothDevice device = bondDeviceList.get(position);
				try {
					// A failed save is only logged; the device is still returned to the caller.
					ProperUtil.setConfigProperties("address", device.getAddress());
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				Intent intent = new Intent();
				intent.putExtra("BLUE_TOOTH_DEVICE_NAME", device.getName());
				activity.setResult(Activity.RESULT_OK, intent);
				// This is the class's own finish, which also stops discovery and the receiver
				// before closing the activity.
				finish();
			}
		});
	}

	private void showSwitchState(boolean enabled) {
		switchBT.setText(enabled ? "关闭蓝牙" : "打开蓝牙");
	}

	private void showDevices() {
		// New adapters are built from the current lists each time instead of notifying the old
		// ones.
		unbondDevices.setAdapter(new ArrayAdapter<String>(context, R.layout.unbonddevice_item, names(unbondDeviceList)));
		bondDevices.setAdapter(new ArrayAdapter<String>(context, R.layout.bonddevice_item, names(bondDeviceList)));
	}

	private static List<String> names(List<BluetoothDevice> devices) {
		List<String> names = new ArrayList<String>();
		for (BluetoothDevice device : devices) {
			names.add(device.getName() + "\n" + device.getAddress());
		}
		return names;
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				showSwitchState(bluetoothAdapter.isEnabled());
				// This broadcast carries no device, so it returns before reading EXTRA_DEVICE.
				return;
			}
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// contains relies on BluetoothDevice equality by address, so a device reported
				// twice is listed once.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED && !unbondDeviceList.contains(device)) {
					unbondDeviceList.add(device);
				}
			} else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				// Only ACTION_BOND_STATE_CHANGED reaches here; a device that finished bonding
				// moves to the paired list, and other bond states just redraw.
				unbondDeviceList.remove(device);
				if (!bondDeviceList.contains(device)) {
					bondDeviceList.add(device);
				}
			}
			showDevices();
		}
	};

	private void finish() {
		bluetoothAdapter.cancelDiscovery();
		context.unregisterReceiver(receiver);
		activity.finish();
	}

	@Override
	public void onClick(View v) {
		if (v == switchBT) {
			if (bluetoothAdapter.isEnabled()) {
				// enable and disable act asynchronously, so the label set just below may still
				// show the old state until ACTION_STATE_CHANGED arrives.
				bluetoothAdapter.disable();
			} else {
				bluetoothAdapter.enable();
			}
			showSwitchState(bluetoothAdapter.isEnabled());
		} else if (v == searchDevices) {
			// Clears only old scan results; the paired list is kept.
			unbondDeviceList.clear();
			showDevices();
			bluetoothAdapter.startDiscovery();
		} else {
			// 返回按钮：不选择设备
			finish();
		}
	}
}
