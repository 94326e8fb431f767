/*
 * Runs Cordova's init to set up the web view, then loads launchUrl into it.
 */
package com.selsaren.hnHeZhiJia;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * 启动页：Cordova 加载 config.xml 指定的首页
 */
public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		loadUrl(launchUrl);
	}
}
