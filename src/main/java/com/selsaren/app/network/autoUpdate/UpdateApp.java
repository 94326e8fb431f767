/*
 * Checks a server's version.json against the installed versionCode on a background thread, then
 * posts the result to the UI thread, which offers the update or, when showNoUpdate is set, shows
 * an up-to-date toast. Accepting the offer opens a progress dialog and starts a second thread that
 * downloads the package to external storage through the same fetch helper, then starts the system
 * installer. The UI and download threads share progressBar and cancelUpdate: the cancel button or
 * a failed download sets the flag, which stops fetch's read loop and skips installation.
 */
package com.selsaren.app.network.autoUpdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selsaren.hnHeZhiJia.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 版本检查与更新：读取服务器上的 version.json（versionCode、versionName），
 * 有新版本时提示下载安装包并安装
 */
public class UpdateApp {
	private static final String TAG = "UpdateApp";
	/** 服务器上的版本文件 */
	public static final String VERSION_FILE_NAME = "version.json";

	private Context context;
	private Activity activity;
	private String serverUrl;
	private String apkFileName;
	private boolean showNoUpdate;// 已是最新版本时是否提示

	private ProgressBar progressBar;
	private Dialog downloadDialog;
	/**
	 * Volatile because the UI thread's cancel button and the download thread both write it, while
	 * fetch's loop and the posted UI runnable read it.
	 */
	private volatile boolean cancelUpdate = false;

	public UpdateApp(Context context, Activity activity, String serverUrl, String apkFileName, boolean showNoUpdate) {
		this.context = context;
		this.activity = activity;
		this.serverUrl = serverUrl;
		this.apkFileName = apkFileName;
		this.showNoUpdate = showNoUpdate;
	}

	/**
	 * 在后台线程读取服务器版本并与本应用的 versionCode 比较
	 */
	public void updateVersion() {
		new Thread() {
			public void run() {
				try {
					ByteArrayOutputStream json = new ByteArrayOutputStream();
					fetch(serverUrl + VERSION_FILE_NAME, json);
					JSONObject version = new JSONObject(json.toString("UTF-8"));
					int serverCode = version.getInt("versionCode");
					int localCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					// Strict comparison: a server code equal to or lower than the installed one
					// counts as up to date.
					final boolean newer = serverCode > localCode;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (newer) {
								showNoticeDialog();
							} else if (showNoUpdate) {
								Toast.makeText(context, R.string.soft_update_no, Toast.LENGTH_LONG).show();
							}
						}
					});
				} catch (Exception e) {
					// Network, JSON and package lookup errors are only logged, so a failed check
					// shows no toast even when showNoUpdate is set.
					Log.e(TAG, "update check failed: " + e.toString());
				}
			}
		}.start();
	}

	/** 把 url 的内容写入 out；下载安装包时更新进度，取消时停止 */
	private void fetch(String url, OutputStream out) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		// Is -1 when the server sends no length, and the length > 0 test then skips progress
		// updates.
		int length = conn.getContentLength();
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[1024];
			int count = 0;
			// Stops when cancelUpdate is set before the next read, or when read returns -1 at the
			// end of the stream.
			for (int n; !cancelUpdate && (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				count += n;
				if (progressBar != null && length > 0) {
					// Long arithmetic keeps count * 100 from overflowing an int on large files;
					// 51200 of 204800 bytes gives 25.
					progressBar.setProgress((int) (count * 100L / length));
				}
			}
		} finally {
			conn.disconnect();
		}
	}

	/** 提示有新版本 */
	private void showNoticeDialog() {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				})
				.setNegativeButton(R.string.soft_update_later, null)
				.show();
	}

	/** 下载进度框，取消即停止下载 */
	private void showDownloadDialog() {
		View view = LayoutInflater.from(activity).inflate(R.layout.softupdate_progress, null);
		// Assigned before the download thread starts, so fetch sees it and reports progress.
		progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
		downloadDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.soft_updating)
				.setView(view)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				})
				.show();
		new Thread() {
			public void run() {
				downloadApk();
			}
		}.start();
	}

	private void downloadApk() {
		// Saved under the server's file name at the external storage root; FileOutputStream
		// replaces any earlier file.
		final File apkFile = new File(Environment.getExternalStorageDirectory(), apkFileName);
		try (FileOutputStream out = new FileOutputStream(apkFile)) {
			fetch(serverUrl + apkFileName, out);
		} catch (Exception e) {
			Log.e(TAG, "download failed: " + e.toString());
			// A failure reuses the cancel flag, so the posted runnable skips installation.
			cancelUpdate = true;
		}
		// Runs after success, failure or cancel alike, because the dialog must be dismissed on the
		// UI thread in every case.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				downloadDialog.dismiss();
				if (!cancelUpdate) {
					installApk(apkFile);
				}
			}
		});
	}

	/** 调用系统安装程序 */
	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because context need not be an Activity, and starting an activity from another
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
