/*
 * Takes print content from the launching intent's "strings" extra, splits it on '^' into pieces
 * and sends each piece to a Bluetooth printer on a background thread, through a static
 * BluetoothService shared by every instance of this activity. If the service is not connected, it
 * connects to the printer address from the configuration properties, waits six seconds, then
 * prints; if it is already connected, it prints at once. printFromUtils parses each piece: a
 * '$'-separated code of digits drives the style commands in formSetting, and the rest is laid out
 * by TextFormatUtil or decoded as a Base64 image. The static printFlag refuses a new job while one
 * is running. State reports from the service come back through mHandler, which updates the connect
 * button.
 */
package com.selsaren.hnHeZhiJia.blueToothPrint;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selsaren.hnHeZhiJia.R;
import com.selsaren.util.ProperUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 蓝牙打印机
 */
public class PrintActivity extends Activity {
	/**
	 * Pieces of the current job. They are written on the main thread before the print thread
	 * starts, and that thread then reads them.
	 */
	private String[] strings;

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * mHandler handles only STATE_CHANGE, DEVICE_NAME and TOAST; a message with any other code is
	 * ignored.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	public static final String CONNECT_ERROR = "connectError";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * These codes are matched in onActivityResult to tell the device picker's result from the
	 * Bluetooth-enable answer.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	// 打印分隔符
	private static final String SEPARATOR = "$"; // 表格打印分隔符
	// 标记打印是否还在进行中，以及标记打印机是否可用
	private static boolean printFlag = true;
	private static boolean connectError = false;
	// Name of the connected device
	private String mConnectedDeviceName = null;
	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the services
	public static BluetoothService mService = null;

	private Button print_connect_btn;
	private Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取本地蓝牙适配器
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// 设备不支持蓝牙时仅提示
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "您的设备不支持蓝牙", Toast.LENGTH_SHORT).show();
		} else {
			// The service is static, so an open connection outlives this activity and a later
			// instance reuses it, swapping in only its own handler.
			if (mService == null) {
				mService = new BluetoothService(this, mHandler);
			} else {
				mService.setHandler(mHandler); // 连接状态报给当前界面
			}
			final Bundle bundle = this.getIntent().getExtras();// 获取打印信息内容
			// Requires the intent to carry extras. A bundle without "strings" skips printing and
			// just shows the layout.
			if (bundle.getString("strings") != null) {
				if (mService.getState() != BluetoothService.STATE_CONNECTED) { // 未连接
					final String address = ProperUtil.getConfigProperties("address");
					if (address != "") {
						if (printFlag) {
							// The flag is cleared before the thread starts, so a second launch
							// during a job gets the busy toast. Because it is static, this holds
							// even after the earlier instance has finished.
							printFlag = false;
							// 启动一个新的线程来进行打印
							new Thread() {
								public void run() {
									// 确保蓝牙是可用的在本地设备
									if (!mBluetoothAdapter.isEnabled()) {
										Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
										startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
										printFlag = true;
									} else {
										// 得到的设备
										BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
										// 试图连接到设备
										try {
											mService.connect(device);
											// The fixed wait gives the connection time to come up.
											// If it is still not connected, each sendMessage call
											// only shows the not-connected toast and nothing
											// prints.
											Thread.sleep(6000);// 延迟6s待连接后再进行打印操作，如果连接还没成功，就等待，6s后打印机打印操作

											// 信息分割处理用于区分打印格式
											strings = bundle.getString("strings").split("\\^");
											// 打印出的单据
											sendMessageStrs(strings);
											// The two trailing newlines feed paper past the last
											// printed line.
											PrintActivity.this.sendMessage("\n");
											PrintActivity.this.sendMessage("\n");
											printFlag = true;

										} catch (Exception e) {
											// Resetting the flag on failure keeps the next job
											// from being refused as busy.
											printFlag = true;
											showToast("打印失败：" + e);
										}
									}
								}
							}.start();
							// This toast appears as soon as the thread starts, before anything is
							// known about the result.
							Toast.makeText(PrintActivity.this, "打印请求已发送！", 2000).show();
						} else {
							Toast.makeText(PrintActivity.this, "正在打印中请稍后再试！", 2000).show();
						}

						// The activity closes at once; the print thread keeps running and still
						// uses this instance's service calls and toasts.
						finish();
					} else {
						Toast.makeText(PrintActivity.this, "首次连接，请至设置页面手动扫描后选择正确的打印机！", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Already connected, so the job prints without the connect-and-wait step.
					strings = bundle.getString("strings").split("\\^");
					// Input made only of '^', such as "^^", splits to an empty array because split
					// drops trailing empty strings. Then nothing is queued and the activity stays
					// open.
					if (strings.length > 0) {
						if (printFlag) {
							printFlag = false;
							new Thread() {
								public void run() {
									try {
										// 打印出的单据
										sendMessageStrs(strings);
										PrintActivity.this.sendMessage("\n");
										PrintActivity.this.sendMessage("\n");
									} catch (Exception e) {
										showToast("打印失败：" + e);
									}
									// This sits after the try, so the flag is reset whether
									// printing succeeded or threw.
									printFlag = true;
								}
							}.start();
							Toast.makeText(PrintActivity.this, "打印请求已发送！", 2000).show();
						} else {
							Toast.makeText(PrintActivity.this, "正在打印中请稍后再试！", 2000).show();
						}

						finish();
					}
				}
			}

			// Set up the window layout
			setContentView(R.layout.activity_app_print);
			// mHandler writes connection state into this button.
			print_connect_btn = (Button) findViewById(R.id.print_connect_btn);
		}

	}

	/**
	 * 格式化打印数据
	 *
	 * @return 返回格式化数据
	 */
	private String printFromUtils(String printStr) {
		// The reset clears the style left by the previous piece. The piece is split on '$',
		// escaped because '$' is a regex anchor. The number of pieces picks the layout: one is
		// printed as is, two is a single text, three is two columns, four is three columns, and
		// five uses printThreeMiddleData with the fifth part ignored. In every case but one, the
		// first part's digits set the styles. For example, "1100$Total" centres the text, sets
		// bold, normal size and black on white, then prints "Total".
		mService.printReset(); // 打印复位
		String[] strings = printStr.split("\\" + SEPARATOR);

		// An image piece looks like "image$prefix,BASE64". The text after the first comma, as in a
		// data URI, is decoded and sent as raster rows.
		if (strings[0].equals("image")) {
			bitmap = stringtoBitmap(strings[1].split(",")[1]);
			sendMessage(bitmap);
			sendMessage("\n");
			// The caller sends the returned text, so an image yields only a newline after the
			// picture.
			printStr = "\n";
		} else if (strings.length == 1) {
			printStr = strings[0];
		} else if (strings.length == 2) {
			String form = strings[0];
			for (int i = 0; i < form.length(); i++) {
				char temp = form.charAt(i);
				formSetting(i, temp);
			}
			// A one-character text goes through printAAAData instead of being sent as is.
			if (strings[1].length() == 1) {
				printStr = TextFormatUtil.printAAAData(strings[1]);
			} else {
				printStr = strings[1];
			}
		} else if (strings.length == 3) {
			String form = strings[0];
			for (int i = 0; i < form.length(); i++) {
				char temp = form.charAt(i);
				formSetting(i, temp);
			}
			if (strings[1].length() == 1) {
				printStr = TextFormatUtil.printABAData(strings[1], strings[2]);
			} else {
				printStr = TextFormatUtil.printTwoData(strings[1], strings[2]);
			}
		} else if (strings.length == 4) {
			String form = strings[0];
			for (int i = 0; i < form.length(); i++) {
				char temp = form.charAt(i);
				formSetting(i, temp);
			}
			printStr = TextFormatUtil.printThreeData(strings[1], strings[2], strings[3]);
		}

		else if (strings.length == 5) {
			String form = strings[0];
			for (int i = 0; i < form.length(); i++) {
				char temp = form.charAt(i);
				formSetting(i, temp);
			}
			printStr = TextFormatUtil.printThreeMiddleData(strings[1], strings[2], strings[3]);
		}
		// Six or more parts match no branch, so the raw piece, '$' signs included, is returned
		// unchanged.
		return printStr;
	}

	/**
	 * 使用本地路径的文件，获得图片
	 */
	private Bitmap getImgFromSrc(String src) {
		// Returns null when the file is missing or decoding throws. The toast ties this to a
		// thread with a looper.
		Bitmap bitmap = null;
		File localFile = new File(src);
		getPackageCodePath();
		if (!localFile.exists()) {
			Toast.makeText(this, "路径图片不存在", Toast.LENGTH_SHORT).show();
		} else {
			try {
				FileInputStream localStream = new FileInputStream(localFile);
				bitmap = BitmapFactory.decodeStream(localStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * 表单设置
	 *
	 * @param i
	 *            格式位序号：0对齐，1粗细，2大小，3黑白
	 * @param temp
	 *            该格式位的数字字符
	 */
	private void formSetting(int i, char temp) {
		// Widening the char gives its code, so '7' (55) minus 48 gives 7. A non-digit gives a
		// value that matches no case and sends nothing.
		int charInt = Integer.valueOf(temp) - 48; // 查看Assic码得知，数字0-9的字符ASCLL码是0-9加48得到的
		// Position 0 sets alignment, 1 weight, 2 size and 3 colour; a digit outside a position's
		// cases is ignored.
		if (i == 0) {
			switch (charInt) {
			case 0:
				mService.printLeft(); // 左对齐
				break;
			case 1:
				mService.printCenter(); // 中间对齐
				break;
			case 2:
				mService.printRight(); // 右对齐
				break;
			default:
				break;
			}
		} else if (i == 1) {
			switch (charInt) {
			case 0:
				mService.printStrong(0); // 正常粗细
				break;
			case 1:
				mService.printStrong(1); // 设置粗体
				break;
			default:
				break;
			}
		} else if (i == 2) {
			switch (charInt) {
			case 0:
				mService.printSize(0); // 正常大小
				break;
			case 1:
				mService.printSize(1); // 高度大1倍
				break;
			case 2:
				mService.printSize(2); // 宽度和高度大1倍
				break;
			default:
				break;
			}
		} else if (i == 3) {
			switch (charInt) {
			case 0:
				mService.printBlackWhite(0); // 白底黑字
				break;
			case 1:
				mService.printBlackWhite(1); // 黑底白字
				break;
			default:
				break;
			}
		} else {
			// Any position past 3 resets the printer, so "11001" undoes the four styles set just
			// before it.
			mService.printReset(); // 打印复位
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// If BT is not on, request that it be enabled.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		// When the adapter is missing, onCreate never creates the service, so it is created here.
		if (mService == null) {
			mService = new BluetoothService(this, mHandler);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	/**
	 * 监听打开options Menu,点击连接，弹出是否断开按钮
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.print_connect_btn:
			this.openOptionsMenu(); // 打开options Menu
			break;
		case R.id.print_out_btn:
			// A space and a newline feed the paper by one line when connected.
			sendMessage(" \n");

			break;
		default:
			break;
		}
	}

	/**
	 * 将Base64字符串解码为图片
	 *
	 * @param string
	 *            Base64编码的图片数据
	 * @return 解码后的图片
	 */
	public Bitmap stringtoBitmap(String string) {
		byte[] bitmapArray;
		// DEFAULT decoding accepts the line breaks that bitmapToBase64 inserts. decodeByteArray
		// returns null for bytes it cannot decode.
		bitmapArray = Base64.decode(string, Base64.DEFAULT);
		Bitmap bitmapTemp = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
		return bitmapTemp;
	}

	/**
	 * Sends a message to打印机
	 *
	 * @param message
	 *            A string of text to send.
	 */
	private void sendMessage(final String message) {
		// Check that we're actually connected before trying anything
		if (mService.getState() != BluetoothService.STATE_CONNECTED) { // 未连接
			// showToast is used because this method runs on the print thread.
			showToast("蓝牙没有连接");
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {// 获得前端发生的字符串转换成字节类型写入连接到打印机的输出流中
			// Get the message bytes and tell the BluetoothService to write
			byte[] send;
			try {
				// GBK is tried first; if that charset is unsupported, the platform default charset
				// is used instead. An empty message sends nothing.
				send = message.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				send = message.getBytes();
			}
			mService.write(send);
		}
	}

	/**
	 * 多行形式打印
	 * <p/>
	 * 前端信息以数组的形式发送给打印机，打印机再以垂直显示
	 */
	private void sendMessageStrs(String[] strings) {
		// Each piece is formatted, sent and followed by a newline. The printer is then reset so
		// one piece's style does not carry into the next.
		for (String string : strings) {
			if (string != "" && string != null) {
				// 获得前端发生的字符串转换成字节类型写入连接到打印机的输出流中
				sendMessage(printFromUtils(string)); // 格式化打印数据
				// 打印回车
				sendMessage("\n");
				mService.printReset(); // 打印复位
			}
		}
	}
	/**
	 * 发送图片信息并对其进行处理
	 *
	 * @param bitmap
	 *            要打印的图片
	 */
	private void sendMessage(Bitmap bitmap) {
		if (mService.getState() != BluetoothService.STATE_CONNECTED) { // 未连接
			showToast("蓝牙没有连接");
			return;
		}
		byte[] send = {};
		mService.write(send);
		// Centring is sent before the raster rows so the image prints centred. Each row array from
		// PicFromPrintUtils is then written in order.
		mService.printCenter(); // 中间对齐
		byte[][] data2p = PicFromPrintUtils.draw2PxPoint(bitmap);
		for (int i = 0; i < data2p.length; i++) {
			mService.write(data2p[i]);
		}
		mService.write(send);
	}

	/**
	 * 提示信息，打印线程中也可调用（在主线程显示）
	 */
	private void showToast(final String text) {
		// Posting to the UI thread lets the print thread show toasts, since a toast needs a looper
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The Handler that gets information back from the BluetoothService
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created during construction on the main thread, so these updates run
			// there.
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				// Shows the name stored by an earlier MESSAGE_DEVICE_NAME; the other states clear
				// the button text.
				case BluetoothService.STATE_CONNECTED:// 已连接
					print_connect_btn.setText("");
					print_connect_btn.append(mConnectedDeviceName);
					break;
				case BluetoothService.STATE_CONNECTING:// 正在连接
					print_connect_btn.setText("");
					break;
				case BluetoothService.STATE_LISTEN:
				case BluetoothService.STATE_NONE:
					print_connect_btn.setText("");
					break;
				}
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				// The "" + prefix turns a null name into the text "null" instead of failing.
				Toast.makeText(getApplicationContext(), "" + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				print_connect_btn.setText("");
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The address comes from the picker screen, and the outcome of the connect attempt is
		// reported back through mHandler.
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				// Attempt to connect to the device
				mService.connect(device);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
			} else {
				// User did not enable Bluetooth or an error occured
				Toast.makeText(this, "蓝牙没有打开", Toast.LENGTH_SHORT).show();
				// Refusing Bluetooth closes the activity, since nothing can print without it.
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent = null;
		switch (item.getItemId()) {
		case R.id.scan:// 跳转到搜索蓝牙deviceListActivity
			// Launch the DeviceListActivity to see devices and do scan
			serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;
		case R.id.disconnect:
			// Stopping the shared static service drops the connection for every instance, not just
			// this screen.
			mService.stop();
			return true;
		}
		return false;
	}

	public static String bitmapToBase64(Bitmap bitmap) {

		// Returns null for a null bitmap or an IO failure. PNG is lossless, so the quality of 100
		// has no effect.
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				baos.flush();
				baos.close();

				// A ByteArrayOutputStream still returns its bytes after close. DEFAULT encoding
				// adds line breaks to the output.
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
