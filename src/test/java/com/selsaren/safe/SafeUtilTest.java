/*
 * Robolectric tests of the app's integrity helpers. safeCheck is run on the test build, and its
 * "zzj" log shows which step failed. getSignature reads a package installed with two signatures,
 * and getProp reads a system property under the test runtime.
 */
package com.selsaren.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SafeUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void safeCheckFailsAtTheSignatureStepOnThisBuild() {
		// The log must show the signature step failing and no hash failure message.
		assertFalse(SafeUtil.safeCheck(context, context.getPackageName()));
		boolean signatureFailed = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("zzj")) {
			signatureFailed |= item.msg.startsWith("App is changed ,and re Signature");
			assertFalse(item.msg.startsWith("App hash code is changed"));
		}
		assertTrue(signatureFailed);
	}

	@Test
	public void getSignatureHashesTheFirstSignature() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.signed";
		info.signatures = new Signature[] { new Signature("0a1b2c3d"), new Signature("ffee") };
		shadowOf(context.getPackageManager()).installPackage(info);

		// Only the first of the two signatures counts, and its Signature hashCode is the result.
		assertEquals(new Signature("0a1b2c3d").hashCode(), SafeUtil.getSignature(context, "com.example.signed"));
	}

	@Test
	public void getPropReadsSystemProperties() {
		// Robolectric reports the SDK level it runs under, 35 here.
		assertEquals("35", SafeUtil.getProp(context, "ro.build.version.sdk"));
	}
}
