/*
 * Bridges JavaScript calls to Bluetooth, keyboard and print operations. execute dispatches on the
 * action string: it starts a worker thread for the setup, open, close and keyboard actions, and
 * opens PrintActivity directly for print. The setup action launches BluetoothActivity for a result
 * with request code 20, and onActivityResult answers through the callback saved by the latest
 * execute call. initialize must run before execute, because it captures the activity, application
 * context and web view that the threads pass to BlueToothUtil.
 */
package com.selsaren.javascript.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.selsaren.hnHeZhiJia.blueToothPrint.PrintActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin for Bluetooth device setup, switching Bluetooth on/off and
 * showing the soft keyboard.
 */
public class BlueToothScanPlugin extends CordovaPlugin {
	private Context commonContext = null;
	private CallbackContext mycallbackContext;
	private WebView commonWebView = null;
	private Intent commonIntent = null;
	private JSONArray myArgs = new JSONArray();
	private Activity activity = null;
	/**
	 * Holds this plugin so the anonymous Thread can pass it as the result target to
	 * startActivityForResult, where a plain this would be the Thread itself.
	 */
	private CordovaPlugin mycordova = null;

	private static final String ACTION_OPEN_BLUETOOTH = "openBlueTooth";
	private static final String ACTION_CLOSE_BLUETOOTH = "closeBlueTooth";
	private static final String ACTION_SETUP_BLUETOOTH = "setupBlueTooth";
	private static final String ACTION_SHOW_SOFT_KEYBOARD = "showSoftKeyBoard";
	private static final String ACTION_PRINT = "print";

	private static final String RESULT_UNDEFINED_ACTION = "BlueToothScanPlugin:ACTION参数错误";
	/**
	 * Request code that onActivityResult matches to pick out the scan activity's result.
	 */
	private static final int SHOW_BLUE_TOOTH_SCAN_ACTIVITY_INTENT = 20;

	/**
	 * Constructor.
	 */
	public BlueToothScanPlugin() {
	}

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 * 
	 * @param cordova
	 *            The context of the main Activity.
	 * @param webView
	 *            The CordovaWebView Cordova is running in.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The application context serves BlueToothUtil's system-service lookups, while activity
		// keeps the window access that the keyboard code needs.
		commonContext = this.cordova.getActivity().getApplicationContext();
		activity = this.cordova.getActivity();
		mycordova = this;
		commonWebView = webView;
		commonIntent = this.cordova.getActivity().getIntent();
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		try{
			Log.d("zzj","action");
			// Only the latest callback is kept, so a later call replaces the one that
			// onActivityResult reports to; the worker threads report to their own call.
			this.myArgs = args;
			this.mycallbackContext = callbackContext;
			if (ACTION_SETUP_BLUETOOTH.equals(action)) {
				//启动蓝牙扫描Activity
				Thread t = new Thread() {
					@Override
					public void run() {
						try{
							Intent it =new Intent(mycordova.cordova.getActivity(), BluetoothActivity.class);  
							// REORDER_TO_FRONT brings an already running BluetoothActivity forward
							// instead of stacking a second one.
							it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							cordova.startActivityForResult(mycordova, it, SHOW_BLUE_TOOTH_SCAN_ACTIVITY_INTENT);
						}catch (Exception e) {    
							callbackContext.error("err:" + e.toString());
						}							
					}
				};
				t.start();
			} else if(ACTION_OPEN_BLUETOOTH.equals(action)){
				Thread t = new Thread() {
					@Override
					public void run() {
						try{
							BlueToothUtil util = new BlueToothUtil(commonContext , activity, callbackContext,commonWebView);
							util.openBlueTooth();
							// Success is sent as soon as openBlueTooth returns, and enable() on
							// the adapter only starts the switch-on asynchronously.
							callbackContext.success("success");
						}catch (Exception e) {  
							callbackContext.error(e.toString());
						}
					}
				};
				t.start();				
			} else if(ACTION_CLOSE_BLUETOOTH.equals(action)){
				Thread t = new Thread() {
					@Override
					public void run() {
						try{
							BlueToothUtil util = new BlueToothUtil(commonContext, activity, callbackContext,commonWebView);
							// closeBlueTooth sends its own success, so this branch adds none.
							util.closeBlueTooth();
						}catch (Exception e) {  
							callbackContext.error(e.toString());
						}
					}
				};
				t.start();
				
			} else if(ACTION_SHOW_SOFT_KEYBOARD.equals(action)){
				Thread t = new Thread() {
					@Override
					public void run() {
						try{
							BlueToothUtil util = new BlueToothUtil(commonContext, activity, callbackContext,commonWebView);
							// showSoftKeyboard sends its own result through the same callback.
							util.showSoftKeyboard();
						}catch (Exception e) {  
							callbackContext.error(e.toString());
						}
					}
				};
				t.start();
			} else if(ACTION_PRINT.equals(action)){
				// Runs on the calling thread. With args ["text"], PrintActivity gets the extra
				// "strings"="text"; with empty args, getString throws JSONException, which the
				// outer catch reports as an error and returns false.
				Intent it = new Intent(activity, PrintActivity.class);
				it.putExtra("strings", args.getString(0));
				activity.startActivity(it);
				callbackContext.success("success");
			} else{
				callbackContext.error(RESULT_UNDEFINED_ACTION);
				return false;
			}
		}catch (Exception e) {    
			callbackContext.error(e.toString());
			return false;
		} 
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored.
		if (requestCode == SHOW_BLUE_TOOTH_SCAN_ACTIVITY_INTENT) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra yields null, which the concatenation turns into the text "null".
				String mydevicename = data.getStringExtra("BLUE_TOOTH_DEVICE_NAME");
				mycallbackContext.success(" 绑定的蓝牙设备为:"+mydevicename);
			} else {
				// Any other result code, such as a cancel, sends the status name "ERROR".
				mycallbackContext.error(PluginResult.Status.ERROR.toString());
			}
		}
	}
}
