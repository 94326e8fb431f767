/*
 * Holds one RFCOMM connection to a printer and reports state changes, the device name and error
 * toasts to a Handler as messages keyed by PrintActivity constants. connect drops any earlier
 * connection and opens the socket on its own thread. On success, connected stores the socket's
 * output stream for write. The methods that change or read mState, mSocket and mOutStream are
 * synchronized on the instance, so these fields change together. The print helpers send ESC/POS
 * commands through write, so they do nothing while not connected.
 */
package com.selsaren.hnHeZhiJia.blueToothPrint;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙打印机连接（串口协议 RFCOMM）与 ESC/POS 打印设置
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	// 串口服务 (SPP) 的 UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 连接状态，PrintActivity 按这些数字判断
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private Handler mHandler;
	private int mState = STATE_NONE;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
	}

	/** 状态改由新的界面接收 */
	public synchronized void setHandler(Handler handler) {
		// Later messages go to the new handler; messages already sent stay with the old one.
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state; arg2 is unused and set to -1.
		mHandler.obtainMessage(PrintActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * 在新线程中连接设备
	 */
	public synchronized void connect(final BluetoothDevice device) {
		// Closes any earlier socket first, so only one connection is held at a time.
		stop();
		setState(STATE_CONNECTING);
		new Thread() {
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// Blocks until the link is up or fails, so it runs off the caller's thread;
					// the thread holds no lock here, and connected and fail take it themselves.
					socket.connect();
					connected(socket, device);
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
					// socket is still null if creating it threw, and close accepts null.
					close(socket);
					fail("无法连接设备");
				}
			}
		}.start();
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) throws IOException {
		mSocket = socket;
		// An IOException here reaches the connect thread's catch, which closes the socket and
		// posts the failure toast.
		mOutStream = socket.getOutputStream();
		Message msg = mHandler.obtainMessage(PrintActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(PrintActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// The device name message is sent before the STATE_CONNECTED message.
		setState(STATE_CONNECTED);
	}

	/**
	 * 断开连接
	 */
	public synchronized void stop() {
		close(mSocket);
		mSocket = null;
		mOutStream = null;
		// Sends no STATE_NONE message when already idle, so calling stop on an idle service is
		// quiet.
		if (mState != STATE_NONE) {
			setState(STATE_NONE);
		}
	}

	private static void close(BluetoothSocket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	/** 断开并提示 */
	private synchronized void fail(String text) {
		stop();
		Message msg = mHandler.obtainMessage(PrintActivity.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(PrintActivity.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * 向打印机写数据，未连接时忽略
	 */
	public synchronized void write(byte[] out) {
		// Data written before a connection exists is dropped without a message.
		if (mState != STATE_CONNECTED) {
			return;
		}
		try {
			mOutStream.write(out);
			mOutStream.flush();
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
			// fail calls stop, so every later write is ignored until connect succeeds again.
			fail("设备连接已断开");
		}
	}

	/** 打印复位 ESC @ */
	public void printReset() {
		write(new byte[] { 0x1B, 0x40 });
	}

	/** 左对齐 ESC a 0 */
	public void printLeft() {
		write(new byte[] { 0x1B, 0x61, 0 });
	}

	/** 居中 ESC a 1 */
	public void printCenter() {
		write(new byte[] { 0x1B, 0x61, 1 });
	}

	/** 右对齐 ESC a 2 */
	public void printRight() {
		write(new byte[] { 0x1B, 0x61, 2 });
	}

	/** 粗体 ESC E n：0 正常，1 加粗 */
	public void printStrong(int n) {
		write(new byte[] { 0x1B, 0x45, (byte) n });
	}

	/** 字号 GS ! n：0 正常，1 倍高，2 倍宽倍高 */
	public void printSize(int size) {
		// Any size other than 1 or 2 sends 0, the normal size.
		byte n = size == 1 ? (byte) 0x01 : size == 2 ? (byte) 0x11 : 0;
		write(new byte[] { 0x1D, 0x21, n });
	}

	/** 反白 GS B n：0 白底黑字，1 黑底白字 */
	public void printBlackWhite(int n) {
		write(new byte[] { 0x1D, 0x42, (byte) n });
	}
}
