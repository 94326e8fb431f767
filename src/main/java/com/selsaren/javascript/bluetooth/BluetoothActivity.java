/*
 * Shows the Bluetooth scan screen. One BluetoothAction is built from the device lists and buttons,
 * then registered as the click listener for the switch, search and return buttons. The back key is
 * consumed, so it does not close the screen.
 */
package com.selsaren.javascript.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import com.selsaren.hnHeZhiJia.R;

public class BluetoothActivity extends Activity{
	
	private Context context = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored so initListener can hand the activity context to BluetoothAction.
		context = this;
		setTitle("蓝牙扫描");
		setContentView(R.layout.bluetooth_layout);
		initListener();
	}
	
	private void initListener(){
		ListView unbondDevices = (ListView)findViewById(R.id.unbondDevices);
		ListView bondDevices = (ListView)findViewById(R.id.bondDevices);
		Button switchBT = (Button)findViewById(R.id.openBluetooth_tb);
		Button searchDevices = (Button)findViewById(R.id.searchDevices);
		// The activity itself is also passed in, as the last argument.
		BluetoothAction bluetoothAction = new BluetoothAction(context , unbondDevices,bondDevices,switchBT,searchDevices,this);
		
		Button returnButton = (Button)findViewById(R.id.return_Bluetooth_btn);
		
		bluetoothAction.setSearchDevices(searchDevices);
		
		bluetoothAction.initView();
		
		// 设置蓝牙开关监听
		switchBT.setOnClickListener(bluetoothAction);
		// 设置搜索设备监听
		searchDevices.setOnClickListener(bluetoothAction);
		

		returnButton.setOnClickListener(bluetoothAction);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// t defaults to true, so the back-key case reports the event as handled and the system
		// does not close the activity.
		boolean t=true;
		switch (keyCode) {	
			case KeyEvent.KEYCODE_BACK:
				// The back key is consumed and does not close the activity
			break;
			
			default:
				t= super.onKeyDown(keyCode, event);
		}	
		
		return t;
	}
}
