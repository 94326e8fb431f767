/*
 * Robolectric tests of the receipt printing screen, from the bridge call that starts it to the
 * bytes a shadowed Bluetooth printer receives. Each test saves or leaves unset the printer address
 * and builds PrintActivity with a receipt string. In that string, "^" separates entries, each
 * entry is a four-digit format prefix or "image", and "$" separates its fields. The test then
 * compares what arrives on the printer's socket with bytes assembled by bytes() and line(). The
 * static PrintActivity.mService is shared across activities and tests, so the setup clears it, and
 * later prints in one test reuse the connection an earlier print made. Toasts and main-looper work
 * are awaited by polling, because connecting and printing run off the test thread.
 */
package com.selsaren.hnHeZhiJia.blueToothPrint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.selsaren.Bridge;
import com.selsaren.hnHeZhiJia.R;
import com.selsaren.javascript.bluetooth.BluetoothTest;
import com.selsaren.util.ProperUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintActivityTest {
	/**
	 * Address of the shadowed printer. It is also the address saved under "address", and the
	 * device that discovery reports in the menu test.
	 */
	private static final String PRINTER = "00:11:22:33:44:66";
	/**
	 * Reset command that closes every text line and opens and closes the picture block.
	 */
	private static final byte[] RESET = { 0x1B, 0x40 };
	/**
	 * Robolectric's shadowed default adapter; each test sets its enabled state, bonded devices and
	 * discovery through shadowOf.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Read end of the socket's sink: every byte PrintActivity writes to the printer can be read
	 * here, and available() tells how many are waiting.
	 */
	private InputStream printer;

	@Before
	public void bluetoothOnAndPrinterInReach() throws Exception {
		// Grants the runtime Bluetooth permissions, so the code under test runs as if the user had
		// allowed them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(adapter).setEnabled(true);
		// Without this, a test would start on the connection an earlier test left open.
		PrintActivity.mService = null;
		// The shadows give every device the same socket: what the app writes to it, the printer receives.
		BluetoothDevice device = adapter.getRemoteDevice(PRINTER);
		// This name is what the connect button shows once connected, as checked in the menu test.
		shadowOf(device).setName("Printer");
		// The UUID does not matter because the shadow hands back that shared socket; only its sink
		// is kept.
		printer = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
	}

	/**
	 * Strings are encoded as GBK so that Chinese text compares byte for byte with the printer
	 * output. Any part that is neither a String nor a byte[] throws ClassCastException.
	 */
	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			out.writeBytes(part instanceof String ? ((String) part).getBytes(Charset.forName("GBK")) : (byte[]) part);
		}
		return out.toByteArray();
	}

	/** A text line: the reset, alignment, bold, size and inverse commands, then the text. */
	private static byte[] line(int align, int bold, int size, int inverse, String text) {
		// Each int is cast to one byte, so only its low 8 bits reach the command, and every line
		// ends with its own RESET.
		return bytes(RESET, new byte[] { 0x1B, 0x61, (byte) align, 0x1B, 0x45, (byte) bold, 0x1D, 0x21, (byte) size,
				0x1D, 0x42, (byte) inverse }, text, "\n", RESET);
	}

	private static Intent receipt(String strings) {
		// The Intent carries the receipt under "strings", the same extra the bridge call starts
		// PrintActivity with in the first test.
		return new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class).putExtra("strings", strings);
	}

	/** What the printer has received once `length` bytes came (at most 20 s); a receipt fits the pipe's buffer. */
	private byte[] received(int length) throws Exception {
		// Polls every 10 ms, at most 2000 times, until `length` bytes are waiting. If fewer ever
		// come, it falls through and returns what there is, so the comparison fails rather than
		// hangs.
		for (int i = 0; i < 2000 && printer.available() < length; i++) {
			Thread.sleep(10);
		}
		// The extra 50 ms lets bytes beyond `length` arrive too, so a receipt that sends more than
		// expected also fails the comparison.
		Thread.sleep(50);
		byte[] bytes = new byte[printer.available()];
		// A single read is enough because the bytes are already buffered in the pipe.
		printer.read(bytes);
		return bytes;
	}

	/** Waits (at most 10 s) for a toast that starts with `prefix`. */
	private static void awaitToast(String prefix) throws InterruptedException {
		// String.valueOf turns a missing toast into "null", so startsWith never sees null. Idling
		// the main looper each round runs toasts posted from worker threads.
		for (int i = 0; i < 1000 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The latest toast text is the assertion message, so a wrong toast shows up in the report.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(prefix));
	}

	@Test
	public void printsTheReceiptOnTheSavedPrinter() throws Exception {
		ProperUtil.setConfigProperties("address", PRINTER);
		// A 2x24 picture whose left column is black and right column white, small enough to give a
		// short, fixed block of image bytes.
		Bitmap image = Bitmap.createBitmap(2, 24, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		for (int y = 0; y < 24; y++) {
			image.setPixel(0, y, Color.BLACK);
		}
		String base64 = PrintActivity.bitmapToBase64(image);

		Bridge bridge = new Bridge();
		// Traced from the expected bytes below. The four prefix digits give align, bold, size and
		// inverse: "2011" becomes line(2, 0, 1, 1, ...), and "0020" gives size 0x11. The fields
		// are spread over 32 columns with each Chinese character counting two, so "*$合计" prints 14
		// asterisks, 合计, then 14 more. "0020$A$B$C$D" prints only A, B and C.
		String strings = "0000$=^1100$*$合计^0000$品名$金额^2011$苹果$2$10.00^0020$A$B$C$D^image$data:image/png;base64,"
				+ base64;
		// The bridge answers "ssuccess" at once and only starts PrintActivity; printing happens
		// once that activity is built below.
		assertEquals(new Bridge.Reply(true, "ssuccess"),
				bridge.call("BlueToothScanPlugin", "print", new JSONArray().put(strings).toString()));
		Intent started = shadowOf(bridge.activity).getNextStartedActivity();
		assertEquals(PrintActivity.class.getName(), started.getComponent().getClassName());
		// Building the activity connects to the saved address and prints on another thread, so the
		// bytes are awaited, not read at once.
		Robolectric.buildActivity(PrintActivity.class, started).setup();
		byte[] expected = bytes(line(0, 0, 0, 0, "================================"),
				line(1, 1, 0, 0, "**************合计**************"),
				line(0, 0, 0, 0, "品名                        金额"),
				line(2, 0, 1, 1, "苹果            2          10.00"),
				line(0, 0, 0x11, 0, "A              B               C"),
				RESET, new byte[] { 0x1B, 0x61, 1, 0x1B, 0x33, 24 },
				new byte[] { 0x1B, 0x2A, 33, 2, 0, -1, -1, -1, 0, 0, 0, 0x0A }, new byte[] { 0x1B, 0x32 }, "\n\n\n", RESET,
				"\n\n");
		assertArrayEquals(expected, received(expected.length));
		// The shared service is left in state 3, which the next receipt relies on.
		assertEquals(3, PrintActivity.mService.getState());

		// Already connected: printed at once.
		long start = System.currentTimeMillis();
		Robolectric.buildActivity(PrintActivity.class, receipt("0000$-")).setup();
		expected = bytes(line(0, 0, 0, 0, "--------------------------------"), "\n\n");
		assertArrayEquals(expected, received(expected.length));
		// The 6 s bound is how the test tells that the second receipt did not wait for a new
		// connection.
		assertTrue(System.currentTimeMillis() - start < 6000);
	}

	@Test
	public void oneReceiptAtATimeAndAFailedOneIsTold() throws Exception {
		ProperUtil.setConfigProperties("address", PRINTER);
		// While the first receipt waits for the connection, a second one is turned away.
		Robolectric.buildActivity(PrintActivity.class, receipt("0000$=^image")).setup();
		Robolectric.buildActivity(PrintActivity.class, receipt("0000$-")).setup();
		// The refusal is immediate: the toast is already there when setup() returns.
		assertTrue(ShadowToast.showedToast("正在打印中请稍后再试！"));
		// "image" without its picture fails after the first line.
		byte[] expected = bytes(line(0, 0, 0, 0, "================================"), RESET);
		assertArrayEquals(expected, received(expected.length));
		awaitToast("打印失败：java.lang.ArrayIndexOutOfBoundsException");

		// Connected: the same on the printing thread, and the next receipt prints.
		Robolectric.buildActivity(PrintActivity.class, receipt("image")).setup();
		awaitToast("打印失败：java.lang.ArrayIndexOutOfBoundsException");
		Robolectric.buildActivity(PrintActivity.class, receipt("0000$-")).setup();
		// The leading reset was sent by the failed "image" receipt and is only read now.
		expected = bytes(RESET, line(0, 0, 0, 0, "--------------------------------"), "\n\n");
		assertArrayEquals(expected, received(expected.length));
	}

	@Test
	public void printingWithoutAConnectionIsTold() throws Exception {
		ProperUtil.setConfigProperties("address", PRINTER);
		// Out of reach: the printer's socket is closed, so connecting fails.
		adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		Robolectric.buildActivity(PrintActivity.class, receipt("0000$=")).setup();
		awaitToast("蓝牙没有连接");
		assertEquals(0, printer.available());
	}

	@Test
	public void noSavedPrinterAsksForSettings() throws Exception {
		// This test saves no address, so the activity only shows a toast and never connects.
		Robolectric.buildActivity(PrintActivity.class, receipt("0000$=")).setup();
		assertEquals("首次连接，请至设置页面手动扫描后选择正确的打印机！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, printer.available());
	}

	@Test
	public void connectsToTheDeviceChosenFromTheMenu() throws Exception {
		// A bonded device fills the paired list. Its address differs from PRINTER, which discovery
		// then reports.
		shadowOf(adapter).setBondedDevices(
				Collections.singleton(BluetoothTest.device("00:11:22:33:44:77", "Paired", BluetoothDevice.BOND_BONDED)));
		PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, receipt("0000$=")).setup().get();
		shadowOf(activity).clickMenuItem(R.id.scan);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), started.intent.getComponent().getClassName());

		Activity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		assertEquals("Paired\n00:11:22:33:44:77", paired.getAdapter().getItem(0));
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		// The broadcast reaches the screen's receiver only once the main looper runs, hence the
		// idle below.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
				adapter.getRemoteDevice(PRINTER)));
		shadowOf(Looper.getMainLooper()).idle();
		ListView found = (ListView) list.findViewById(R.id.new_devices);
		// Tapping the found device puts its address into the list screen's result intent.
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		assertEquals(PRINTER, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

		// Hands the list's result back as Android would, which makes PrintActivity connect to that
		// address.
		shadowOf(activity).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// Connecting runs off the main thread, so this waits up to 2 s for state 3. It then idles
		// so the button text posted to the main looper is applied.
		for (int i = 0; i < 200 && PrintActivity.mService.getState() != 3; i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Printer", ((Button) activity.findViewById(R.id.print_connect_btn)).getText().toString());

		activity.findViewById(R.id.print_out_btn).performClick();
		// The print button sends a space and a newline.
		assertArrayEquals(" \n".getBytes(), received(2));

		shadowOf(activity).clickMenuItem(R.id.disconnect);
		// Disconnecting puts the shared service back in state 0 before the menu click returns.
		assertEquals(0, PrintActivity.mService.getState());
	}
}
