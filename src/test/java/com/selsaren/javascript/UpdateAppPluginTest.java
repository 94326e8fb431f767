package com.selsaren.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.selsaren.Bridge;
import com.selsaren.Bridge.Reply;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppPluginTest {
	/**
	 * Relative to the working directory of the test run; it holds the version.json and
	 * hnHeZhiJia.apk that the first test serves.
	 */
	private static final File STUB = new File("stubs/update-server");
	private Process server;

	/** The update server as the README runs it, on Constant's port. */
	private void serve(File dir) throws Exception {
		// Output goes to a log file so a server that fails to start leaves a trace. The process is
		// kept so that stopServer can end it.
		server = new ProcessBuilder("python3", "-m", "http.server", "8089", "--bind", "127.0.0.1", "--directory",
				dir.getPath()).redirectErrorStream(true).redirectOutput(new File("target/update-server.log")).start();
		// Waits up to 10 s (100 tries, 100 ms apart) until the port accepts a connection. If it
		// never does, serve() still returns and the test's own assertions fail.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8089)) {
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// waitFor makes sure the process has ended, so the port is free before the next test
			// starts its server.
			server.waitFor();
		}
	}

	private static <T> T await(Supplier<T> value) throws InterruptedException {
		// Up to 1000 rounds of 10 ms. Idling first runs anything the background work has posted to
		// the main looper, and the null after the last round lets assertNotNull report the
		// timeout.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = value.get();
			if (result != null) {
				return result;
			}
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void newerVersionDownloadsAndInstalls() throws Exception {
		serve(STUB);
		Bridge bridge = new Bridge();
		assertEquals(new Reply(true, "s"), bridge.call("UpdateAppPlugin", "check", "[]"));

		AlertDialog notice = await(ShadowAlertDialog::getLatestAlertDialog);
		assertNotNull(notice);
		assertEquals("软件更新", shadowOf(notice).getTitle().toString());
		assertEquals("检测到新版本，立即更新吗？", shadowOf(notice).getMessage().toString());
		assertEquals("稍后更新", notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Accepting shows the progress dialog checked next and starts the download.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在更新", shadowOf(progress).getTitle().toString());

		Intent install = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file the install intent points to must match the served APK byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(STUB, "hnHeZhiJia.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertTrue(!progress.isShowing());
	}

	@Test
	public void sameVersionShowsNoUpdate() throws Exception {
		File dir = Files.createTempDirectory("update-server").toFile();
		// A version.json that the plugin does not treat as newer, so it shows a toast and no
		// dialog.
		Files.writeString(new File(dir, "version.json").toPath(), "{\"versionCode\":51,\"versionName\":\"1.2.1\"}");
		serve(dir);
		Bridge bridge = new Bridge();
		assertEquals(new Reply(true, "s"), bridge.call("UpdateAppPlugin", "check", "[]"));
		assertEquals("已经是最新版本", await(ShadowToast::getTextOfLatestToast));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noServerStillAnswersOk() throws Exception {
		Bridge bridge = new Bridge();
		assertEquals(new Reply(true, "s"), bridge.call("UpdateAppPlugin", "check", "[]"));
		// Nothing listens on 8089 here, so the failure is only logged under "UpdateApp". The
		// lambda maps an empty log list to null so that await keeps polling.
		assertNotNull(await(() -> ShadowLog.getLogsForTag("UpdateApp").isEmpty() ? null : true));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getVersionOfTheSelsarenPackage() {
		Bridge bridge = new Bridge();
		// Before com.selsaren is installed the reply is "s1.0"; after installing it, the reply
		// carries that package's versionName.
		assertEquals(new Reply(true, "s1.0"), bridge.call("UpdateAppPlugin", "getVersion", "[]"));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.selsaren";
		info.versionName = "3.1";
		shadowOf(bridge.activity.getPackageManager()).installPackage(info);
		assertEquals(new Reply(true, "s3.1"), bridge.call("UpdateAppPlugin", "getVersion", "[]"));
	}
}
