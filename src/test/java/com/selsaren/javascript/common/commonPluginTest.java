/*
 * Robolectric tests of the common plugin's actions through the bridge: a notification, the temp
 * path, image compression and watermarking, string encode and decode, the host string, and an
 * unknown action. Each JSON argument array is built as a string, with file paths under external
 * storage. path() turns a successful reply into the written file's path, which the test decodes
 * with BitmapFactory to check size, type or pixels. Native graphics mode makes the bitmaps real,
 * so pixel colours and JPEG sizes can be measured.
 */
package com.selsaren.javascript.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.selsaren.Bridge;
import com.selsaren.Bridge.Reply;
import com.selsaren.hnHeZhiJia.MainActivity;
import com.selsaren.hnHeZhiJia.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class commonPluginTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own bridge.
	 */
	private final Bridge bridge = new Bridge();
	/**
	 * Ends in "/" so file names and the targetfile directory can be appended directly.
	 */
	private final String dir = Environment.getExternalStorageDirectory().getPath() + "/";

	/** A noisy picture, so that JPEG quality matters for its size. */
	private File picture(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The fixed seed gives the same noise on every run, so the size checks repeat.
		java.util.Random random = new java.util.Random(1);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
			}
		}
		// Every call writes src.png, replacing the previous picture.
		File file = new File(dir, "src.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static String path(Reply reply) {
		// Fails with the payload as message when the reply is not ok. Otherwise it drops the first
		// character, the "s" every payload in these tests starts with.
		assertTrue(reply.payload(), reply.ok());
		return reply.payload().substring(1);
	}

	@Test
	public void sendMessageShowsTheNotification() {
		assertEquals(new Reply(true, "sok"),
				bridge.call("commonPlugin", "sendMessage", "[{\"title\":\"订单\",\"msg\":\"已送达\"}]"));
		NotificationManager manager = (NotificationManager) bridge.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by tag "sino" and the launcher icon's id, the pair the
		// plugin must post it under for this test to pass.
		Notification notification = shadowOf(manager).getNotification("sino", R.drawable.ic_launcher);
		assertEquals("订单", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("已送达", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void tempFilePathIsExternalStorage() {
		assertEquals(new Reply(true, "s" + Environment.getExternalStorageDirectory().getPath()),
				bridge.call("commonPlugin", "getTempFilePath", "[]"));
	}

	@Test
	public void compressImageSamplesDownAndMeetsTheSizeLimit() throws Exception {
		File src = picture(800, 400);
		// exec returns before compression ends; the reply is read below.
		String id = bridge.exec("commonPlugin", "compressImage", "[{\"srcfile\":\"file://" + src
				+ "\",\"targetfile\":\"" + dir + "\",\"pic_height\":200,\"pic_width\":200,\"max_size\":20}]");
		// A call made while the picture is compressed gets its own reply.
		assertEquals(new Reply(true, "s"), bridge.call("commonPlugin", "host", "[]"));
		String target = path(bridge.reply(id));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(target, bounds);
		assertEquals("image/jpeg", bounds.outMimeType);
		// The 800x400 source comes out 200 wide. max_size 20 is in KiB, matching the 20 * 1024
		// check.
		assertEquals(200, bounds.outWidth);
		assertTrue(new File(target).length() <= 20 * 1024);

		// A missing source file makes the call fail instead of answering ok.
		assertFalse(bridge.call("commonPlugin", "compressImage", "[{\"srcfile\":\"file://" + dir
				+ "missing.png\",\"targetfile\":\"" + dir + "\",\"pic_height\":200,\"pic_width\":200,\"max_size\":60}]").ok());
	}

	@Test
	public void watermarkDrawsTextAndPictureMarks() throws Exception {
		File src = picture(200, 100);
		// The second array holds picture marks and the third text marks. markX and markY are
		// fractions of the picture, so on 200x100 the picture mark goes at (150, 10) and the text
		// at (10, 90).
		String target = path(bridge.call("commonPlugin", "watermarkImage", "[{\"srcfile\":\"file://" + src
				+ "\",\"targetfile\":\"" + dir + "\"},"
				+ "[{\"markImg\":\"www/mark.png\",\"rotate\":0,\"alpha\":255,\"markX\":0.75,\"markY\":0.1}],"
				+ "[{\"title\":\"WWW\",\"bold\":\"Y\",\"fontName\":\"serif\",\"fontSize\":40,\"rotate\":0,"
				+ "\"fontColor\":\"black\",\"alpha\":255,\"markX\":0.05,\"markY\":0.9}]]"));
		Bitmap marked = BitmapFactory.decodeFile(target);
		assertEquals(200, marked.getWidth());
		assertEquals(100, marked.getHeight());
		int dark = 0;
		// Counts pixels whose red plus green is under 60 in the strip just above (10, 90); more
		// than 100 of them shows the fontSize 40 text was drawn.
		for (int x = 10; x < 60; x++) {
			for (int y = 65; y < 90; y++) {
				dark += Color.red(marked.getPixel(x, y)) + Color.green(marked.getPixel(x, y)) < 60 ? 1 : 0;
			}
		}
		assertTrue("text pixels: " + dark, dark > 100);
		// (158, 18) lies inside the picture mark placed at (150, 10); the pixel must be strongly
		// green with little red.
		int mark = marked.getPixel(158, 18);
		assertTrue(Color.green(mark) > 110 && Color.red(mark) < 50);

		// A text mark without its fontSize
		assertFalse(bridge.call("commonPlugin", "watermarkImage", "[{\"srcfile\":\"" + src + "\",\"targetfile\":\""
				+ dir + "\"},[],[{\"title\":\"W\",\"bold\":\"N\",\"fontName\":\"serif\"}]]").ok());
	}

	@Test
	public void encodeDecodeAndHost() {
		String input = "合肥 order-42";
		Reply encoded = bridge.call("commonPlugin", "encode", "[{\"str\":\"" + input + "\"}]");
		assertTrue(encoded.ok());
		// The encoded text must differ from the input, and decoding it must give the input back.
		assertNotEquals("s" + input, encoded.payload());
		assertEquals(new Reply(true, "s" + input),
				bridge.call("commonPlugin", "decode", "[{\"str\":\"" + encoded.payload().substring(1) + "\"}]"));
		// A Base64 string that encode did not produce is rejected.
		assertFalse(bridge.call("commonPlugin", "decode", "[{\"str\":\"bm90IGVuY29kZWQ=\"}]").ok());

		// The tree's host string is empty
		assertEquals(new Reply(true, "s"), bridge.call("commonPlugin", "host", "[]"));
	}

	@Test
	public void unknownActionIsAnError() {
		// The error names the plugin, and the reply is a failure.
		assertEquals(new Reply(false, "scommonPlugin:ACTION参数错误"), bridge.call("commonPlugin", "fly", "[]"));
	}
}
