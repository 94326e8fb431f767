/*
 * Performs one operation per instance on behalf of BlueToothScanPlugin: switching the default
 * Bluetooth adapter on or off, or adjusting the soft keyboard. Results go back through the stored
 * callback, except for openBlueTooth, whose caller reports success itself. The plugin builds a new
 * instance for each call, so no state outlives one request.
 */
package com.selsaren.javascript.bluetooth;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;

public class BlueToothUtil {
	private Context context = null;
	private Activity activity = null;
	private CallbackContext mycallbackContext;
	private String myDevice = "";
	private BluetoothAdapter mBluetoothAdapter;
	WebView mywebView;
	
	public BlueToothUtil(Context ctx,Activity act, CallbackContext mycallback,WebView webview){
		// getDefaultAdapter returns null on a device without Bluetooth; openBlueTooth and
		// closeBlueTooth then throw NullPointerException, which the plugin's threads catch and
		// report as an error.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		context = ctx;
		activity= act;
		mycallbackContext = mycallback;
		mywebView = webview;
	}

	/**
	 * The public entry point uses the showSoftKeyboard3 approach.
	 */
	public void showSoftKeyboard(){
			showSoftKeyboard3();
		
	}
	
	private void showSoftKeyboard2(){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(activity.getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED);
		mycallbackContext.success("重新启动输入法ok");
	}

	private void showSoftKeyboard3(){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		Configuration config = context.getResources().getConfiguration();
		// m becomes the status text sent back. When the hardware keyboard is hidden, it ends up as
		// "HARDKEYBOARDHIDDEN_YES;HIDE_IMPLICIT_ONLY"; otherwise it is something like
		// "1--2;HIDE_IMPLICIT_ONLY".
		String m = config.hardKeyboardHidden+"--"+Configuration.HARDKEYBOARDHIDDEN_YES;
		if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			m ="HARDKEYBOARDHIDDEN_YES";
			// A forced show is toggled only when no hardware keyboard is exposed.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		boolean mForcedKeyboardDisplay=true;
		// The flag is constant true, so this step runs on every call. HIDE_IMPLICIT_ONLY leaves a
		// keyboard that was shown with SHOW_FORCED on screen.
		if (mForcedKeyboardDisplay) {
			m +=";HIDE_IMPLICIT_ONLY";
			imm.hideSoftInputFromWindow(activity.getWindow().peekDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		mycallbackContext.success("OK:"+m);
		
	}
	

	/**
	 * Rewrites the app's resource configuration to mark the soft keyboard visible and the hardware
	 * keyboard hidden, restarts input on the decor view, and then toggles the soft input. It
	 * reports the old and new keyboard types.
	 */
	public void showSoftKeyboard1111(){
		Configuration originalConfiguration = this.context.getResources().getConfiguration();
		Configuration newConfiguration = new Configuration(originalConfiguration);
		String old = String.valueOf(newConfiguration.keyboard);
		
		newConfiguration.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
		newConfiguration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		
		this.context.getResources().updateConfiguration(newConfiguration, this.context.getResources().getDisplayMetrics());

			InputMethodManager inputmanger = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.restartInput(this.activity.getWindow().peekDecorView());
			InputMethodManager inputManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			//软键盘
			inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
		
		String tt="";
		Configuration config = new Configuration(this.context.getResources().getConfiguration());
		mycallbackContext.success("nameIME="+tt+" old="+old+" config.keyboard="+config.keyboard+"   Configuration.KEYBOARD_NOKEYS="+Configuration.KEYBOARD_NOKEYS+"\n"+tt);
	}
	

	/**
	 * Presses both keys down, holds them for one second, and then releases them in the same order.
	 * This runs on a new thread because Instrumentation.sendKeySync throws when called on the main
	 * thread.
	 */
	private void sendKeyCode(final int firstKeyCode,final int secondKeyCode) {
		new Thread() {
			@Override
			public void run() {
				try {
									KeyEvent keyEvent2 = new KeyEvent(KeyEvent.ACTION_DOWN, firstKeyCode);
									Instrumentation inst2 = new Instrumentation();
									inst2.sendKeySync(keyEvent2);
									
									KeyEvent keyEvent3 = new KeyEvent(KeyEvent.ACTION_DOWN, secondKeyCode);
									Instrumentation inst3 = new Instrumentation();
									inst3.sendKeySync(keyEvent3);
									
									Thread.sleep(1000); 
									
									KeyEvent keyEvent2_up = new KeyEvent(KeyEvent.ACTION_UP, firstKeyCode);
									inst2.sendKeySync(keyEvent2_up);
									KeyEvent keyEvent3_up = new KeyEvent(KeyEvent.ACTION_UP, secondKeyCode);
									inst3.sendKeySync(keyEvent3_up);
									
				} catch (Exception e) {
					Log.e("Exception when sendPointerSync", e.toString());
				}
			}
		}.start();
	}

	public void openBlueTooth(){
		// When the adapter is already on, nothing happens, and no discovery is started either.
		if(!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
			mBluetoothAdapter.startDiscovery();
		}
	}
	
	public void closeBlueTooth(){
		// Success is reported whether or not the adapter was on.
		if(mBluetoothAdapter.isEnabled()){
			mBluetoothAdapter.disable();
		}
		mycallbackContext.success("success");
	}
	
	
}
