package com.selsaren.javascript;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selsaren.app.Constant;
import com.selsaren.app.network.autoUpdate.UpdateApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * This class exposes methods in Cordova that can be called from JavaScript.
 */
public class UpdateAppPlugin extends CordovaPlugin {

	private CallbackContext mycallbackContext;
	private static final String LOG_TAG = "UpgradePlugin";

	/**
	 * Handles the "check" and "getVersion" actions and sends a PluginResult.
	 */
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) {
		String result = "";
		// Every path reports OK with a string; an unknown action also succeeds, with an empty
		// result.
		PluginResult.Status status = PluginResult.Status.OK;
		if (action.equals("check")) {
			// The final true argument is passed to UpdateApp as given; the update check runs
			// before the empty result is sent.
			UpdateApp um = new UpdateApp(this.cordova.getActivity().getBaseContext(),
					this.cordova.getActivity(),
					Constant.UPDATE_SERVER_URL, Constant.UPDATE_SERVER_APK_FILE_NAME,true);
			um.updateVersion();
		}
		if (action.equals("getVersion")){
			PackageInfo pi;
			try {
				// The version is read for the fixed package name "com.selsaren", not for this
				// app's own package.
				pi = this.cordova.getActivity().getBaseContext().getPackageManager().getPackageInfo("com.selsaren", 0);
				result = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// When that package is missing, "1.0" is reported and the call still succeeds.
				result = "1.0";
				e.printStackTrace();
			}
		}
		callbackContext.sendPluginResult(new PluginResult(status, result));
		return true;
	}

}
