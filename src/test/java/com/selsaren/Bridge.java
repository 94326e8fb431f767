package com.selsaren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;

import com.selsaren.hnHeZhiJia.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts MainActivity and calls plugins through Cordova's prompt bridge, as
 * cordova.exec does, reading the replies from Cordova's message queue.
 */
public class Bridge {
	public static final String START_PAGE = "file:///android_asset/www/index.html";

	/** A plugin's reply: success or error, and its payload as the bridge encodes it ("s..." for a string). */
	public record Reply(boolean ok, String payload) {
	}

	/**
	 * setup() runs create, start and resume, so MainActivity.onCreate has already loaded the page.
	 */
	public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	public final MainActivity activity = controller.get();
	public final CordovaWebView appView;
	private final String secret;
	private final List<String> messages = new ArrayList<>();
	private int callbacks;

	public Bridge() {
		try {
			// appView is not public on CordovaActivity, so it is read by reflection.
			java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
			field.setAccessible(true);
			appView = (CordovaWebView) field.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// The page loads as a WebView reports it, which also stops Cordova's load watchdog.
		appView.getWebViewClient().onPageStarted(appView, START_PAGE, null);
		appView.getWebViewClient().onPageFinished(appView, START_PAGE);
		// The reply to gap_init is the bridge secret, which every later gap: and gap_poll: prompt
		// must carry.
		secret = prompt("", "gap_init:0");
	}

	private String prompt(String message, String defaultValue) {
		JsPromptResult result = new JsPromptResult(r -> {
		});
		appView.getWebChromeClient().onJsPrompt(appView, START_PAGE, message, defaultValue, result);
		return result.getStringResult();
	}

	/** cordova.exec(ok, fail, service, action, args); returns the callback id. */
	public String exec(String service, String action, String args) {
		// Ids are unique per Bridge: GeoLocationPlugin1, GeoLocationPlugin2, ...
		String id = service + ++callbacks;
		// The prompt may already return queued replies, so they are collected here.
		collect(prompt(args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + id + "\"]"));
		return id;
	}

	/** Waits (at most 20 s) for the first reply to the callback id. */
	public Reply reply(String id) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			for (String m : messages) {
				// Assumes four characters come before the id, as in "S11 GeoLocationPlugin1
				// {...}".
				if (m.substring(4).startsWith(id + " ")) {
					// Removing the message is safe only because the method returns right away,
					// before the loop goes on.
					messages.remove(m);
					return new Reply(m.charAt(0) == 'S', m.substring(5 + id.length()));
				}
			}
			if (System.currentTimeMillis() > end) {
				// fail() throws AssertionError, which ends the wait.
				fail("no reply to " + id + " in " + messages);
			}
			// Runs the main thread's pending work so plugin callbacks can queue their replies
			// before polling.
			shadowOf(Looper.getMainLooper()).idle();
			collect(prompt("0", "gap_poll:" + secret));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public Reply call(String service, String action, String args) {
		return reply(exec(service, action, args));
	}

	/** Splits the queue's encoding ("LEN MESSAGE" repeated, maybe a trailing '*'). */
	private void collect(String encoded) {
		int i = 0;
		while (encoded != null && i < encoded.length() && encoded.charAt(i) != '*') {
			int space = encoded.indexOf(' ', i);
			// Example: "5 hello3 abc" yields "hello" and "abc".
			int length = Integer.parseInt(encoded.substring(i, space));
			messages.add(encoded.substring(space + 1, space + 1 + length));
			i = space + 1 + length;
		}
	}
}
