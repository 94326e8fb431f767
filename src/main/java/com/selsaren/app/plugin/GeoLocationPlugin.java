/*
 * Cordova plugin that gives JavaScript GPS coordinates through the initGPS, getLocation and setLog
 * actions. initGPS gets the LocationManager. If GPS is off, it opens the system location settings;
 * otherwise it seeds the cached coordinates from the best provider's last known fix. In both cases
 * it then registers a GPS status listener and GPS location updates. Every location callback goes
 * through updateView, which writes longitude and latitude as strings into fields that getLocation
 * only reads, so getLocation returns the last cached values, which stay empty strings until
 * initGPS has run and a fix has arrived.
 */
package com.selsaren.app.plugin;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPS定位插件
 * 
 * 
 */
public class GeoLocationPlugin extends CordovaPlugin {

	/**
	 * Replaced on every execute call, so it always refers to the most recent caller's callback.
	 */
	private CallbackContext mycallbackContext;// 方便方法间调用
	private Context ctx;// 全局变量上下文Context
	private static final String TAG = "GPS Services";

	public LocationManager lm;// 位置管理器

	private String Longitude = "";// 经度
	private String Latitude = "";// 纬度

	private String logFlag = "0";// 日志标志
	/**
	 * 保存应用上下文
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The application context, not the activity, is used later to look up the location
		// service.
		this.ctx = this.cordova.getActivity().getApplicationContext();
	}

	/**
	 * 唯一接口.
	 * 
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext  callbackContext) throws JSONException {
		boolean result;
		try {
			// Stays true for every known action; only the unknown-action branch and the outer
			// catch set it false, which tells Cordova the call was not handled.
			result = true;
			JSONObject jo;
			mycallbackContext=callbackContext;
			
			/**
			 * 说明：方法：initGPS（初始化GPS）， getLocation（当前所在位置地理信息），setLog
			 */
			if ("initGPS".equals(action)) {// 初始化GPS
				jo = new JSONObject();
				try {
					registerGPS(mycallbackContext);
					jo.put("info", "gps ok");
					// Also reached when GPS was off and the settings page was opened, because
					// registerGPS returns normally in that case.
					mycallbackContext.success(jo);
				} catch (Exception e) {
					Log.e("", e.toString());
					// Failures from registerGPS are reported as a plain string built from the
					// exception, not as a JSON object.
					mycallbackContext.error("{info:" + e.toString() + "}");
				}
			} else if ("getLocation".equals(action)) {
				jo = getLocation();
				// Answers at once from the cached fields and does not wait for a new fix.
				callbackContext.success(jo);
			} else if ("setLog".equals(action)) {
				jo = new JSONObject();
				// Replies with info "1" and changes no state.
				jo.put("info", "1");
				callbackContext.success(jo);
			} else {
				result = false;
				jo = new JSONObject();
				jo.put("info", "Method Not Found:" + action);
				callbackContext.error(jo);
			}

		} catch (Exception e) {
			result = false;
			 JSONObject jo  = new JSONObject();
			jo.put("info", "Exception:"+e.toString());
			callbackContext.error(jo);
			Log.e("", e.toString());
		}

		return result;
	}

	// 用于调试时打印
	private void showLog(String msg) {
		Log.d("", msg);
	}

	/* 初始化GPS定位器等 */
	private void registerGPS(CallbackContext callbackContext) throws Exception {
		Log.d("", "1");
		lm = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);

		Log.d("", "2");
		// When GPS is disabled, no last known location is read, so the cached coordinates keep
		// their previous values.
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			JSONObject btnJson = new JSONObject();
			btnJson.put("info", "");
			Log.d("", "");
			// 这个Intent跟{@link  Settings.ACTION_LOCATION_SOURCE_SETTINGS }这个action搭配
			// 会打开Android系统GPS设置页
			Intent intent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			cordova.startActivityForResult(this, intent, 0);

		} else {
			Log.d("", "3");
			// With enabledOnly true, only enabled providers that match the criteria are
			// considered; getLastKnownLocation may then return null, which updateView turns into
			// null coordinates.
			String provider = lm.getBestProvider(getCriteria(), true);
			Log.d("", "4");
			Location location = lm.getLastKnownLocation(provider);
			Log.d("", "5");
			updateView(location);
		}

		Log.d("", "6");
		// Listeners are registered in both branches, so updates begin once the user turns GPS on
		// in settings.
		lm.addGpsStatusListener(listener);
		Log.d("", "7");
		// Updates arrive at most about once per 1000 ms and only after a move of at least 1 meter.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F,
				locationListener);
		Log.d("", "8");
	}

	@Override
	public void onDestroy() {
		// lm is only set by registerGPS, so it is null if initGPS never ran.
		if (lm != null) {
			lm.removeUpdates(locationListener);
			lm.removeGpsStatusListener(listener);
		}
	}

	/**
	 * Asks for fine accuracy at low power with no cost, and does not need speed, bearing or
	 * altitude.
	 */
	private Criteria getCriteria() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setSpeedRequired(false);

		criteria.setCostAllowed(false);

		criteria.setBearingRequired(false);

		criteria.setAltitudeRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			Log.d("", "onLocationChanged");
			updateView(location);
			showLog("" + location.getTime() + "" + location.getLongitude()
					+ "" + location.getLatitude() + ""
					+ location.getAltitude());
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				showLog("");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				showLog("");
				break;
			case LocationProvider.AVAILABLE:
				showLog("");

				break;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Reseeds the cache from the newly enabled provider's last fix, which may be null.
			Location location = lm.getLastKnownLocation(provider);
			updateView(location);
		}

		@Override
		public void onProviderDisabled(String provider) {

			// Sets both coordinates to null; Android's JSONObject.put drops a key whose value is
			// null, so getLocation then returns an object without those keys.
			updateView(null);
		}
	};

	GpsStatus.Listener listener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				showLog("");
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
				showLog("");
				// 统计可见卫星数
				GpsStatus gpsStatus = lm.getGpsStatus(null);
				int maxSatellites = gpsStatus.getMaxSatellites();
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
				int count;
				// Only advances the iterator to count satellites, stopping when it runs out or
				// when count passes maxSatellites; the count is used only for logging.
				for (count = 0; iters.hasNext() && count <= maxSatellites; count++) {
					GpsSatellite satellite = iters.next();
				}
				showLog("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + count
						+ "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

				break;
			}

			case GpsStatus.GPS_EVENT_STARTED:
				showLog("");

				break;

			case GpsStatus.GPS_EVENT_STOPPED:
				showLog("");

				break;
			}
		};
	};

	private void updateView(Location location) {// 刷新经纬度信息
		try {

			// A null location throws here; the catch below then sets both coordinates to null.
			Longitude = String.valueOf(location.getLongitude());// 经度信息
			Latitude = String.valueOf(location.getLatitude());// 纬度信息

		} catch (Exception e) {
			Longitude = null;
			Latitude = null;
		}

	}

	private JSONObject getLocation() throws JSONException {// 获取当前位置
		JSONObject jo = new JSONObject();
		jo.put("Longitude", Longitude);// 经度
		jo.put("Latitude", Latitude);// 纬度

		return jo;
	}
}
