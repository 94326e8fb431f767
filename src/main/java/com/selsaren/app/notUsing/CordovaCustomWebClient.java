/*
 * Cordova web view client whose URL-loading hook returns false for every URL, so the WebView
 * itself loads each requested page and no link is intercepted here.
 */
package com.selsaren.app.notUsing;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

/**
 * Client that overrides URL loading.
 * 
 */
public class CordovaCustomWebClient extends CordovaWebViewClient {

	public CordovaCustomWebClient(CordovaInterface cordova, CordovaWebView view) {
		super(cordova, view);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		return false;
	}
}
