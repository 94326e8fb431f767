/*
 * Checks that the manifest routes the WeChat refresh broadcast to AppRegister as its first
 * matching receiver. It also checks that delivering the broadcast reaches the WeChat SDK, which
 * logs a refused registration under its own tag when WeChat is absent.
 */
package com.selsaren.app.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

	@Test
	public void refreshBroadcastRegistersWithWeChat() {
		Application app = RuntimeEnvironment.getApplication();
		Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
		// get(0) checks only the first matching receiver.
		assertEquals(AppRegister.class, shadowOf(app).getReceiversForIntent(refresh).get(0).getClass());

		app.sendBroadcast(refresh);
		// Running the main looper delivers the broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// No WeChat on this device: the SDK refuses the registration and says why.
		boolean refused = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
			// Scans every entry under the tag, since the refusal may not be the only or the last
			// message.
			refused |= item.msg.equals("register app failed for wechat app signature check failed");
		}
		assertTrue(refused);
	}
}
