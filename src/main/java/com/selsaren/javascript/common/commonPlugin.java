/*
 * Exposes native actions to Cordova JavaScript and picks the action by its name. sendMessage posts
 * a status-bar notification through notify, and getTempFilePath returns the external storage root.
 * compressImage and watermarkImage hand the file work to a new pictureUtil on a background thread.
 * encode, decode and host pass strings through SinoEncryptor with a fixed key, also on a
 * background thread. initialize caches the activity, web view and launch intent, and execute later
 * reads them, so initialize must run first.
 */
package com.selsaren.javascript.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import com.selsaren.util.SinoEncryptor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共插件类
 */
public class commonPlugin extends CordovaPlugin {
	/**
	 * Error text sent back when no branch matches the action name.
	 */
	private static final String RESULT_UNDEFINED_ACTION = "commonPlugin"+":ACTION参数错误";
	private static final String ACTION_ENCRYPT_ENCODE = "encode";
	private static final String ACTION_ENCRYPT_DECODE = "decode";
	private static final String ACTION_SERVER_HOST = "host";
	private static final String ACTION_SEND_MSG_CODE = "sendMessage";
	
	private static final String ACTION_GET_TMP_FILE_PATH = "getTempFilePath";
	private static final String ACTION_COMPRESS_IMAGE = "compressImage";
	private static final String ACTION_WATERMARK_IMAGE = "watermarkImage";
	
	private static final String TAG="commonPlugin";
	
	/**
	 * The same key is passed to every SinoEncryptor call below.
	 */
	private static final String keyCode = "CHANGEME";
	/**
	 * The input string that the host action passes to decodeEx.
	 */
	private static final String host = "";
	/**
	 * Overwritten on every execute call. The background threads use the final parameters
	 * callbackContext and args, not these fields.
	 */
	private CallbackContext mycallbackContext;
	private Context commonContext = null;
	private WebView commonWebView = null;
	private Intent commonIntent = null; // 当前接收到的Intent
	private JSONArray myArgs = new JSONArray();
	/**
	 * 初始化操作
	 */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The context, web view and intent cached here are what execute hands to notify and
		// pictureUtil.
		super.initialize(cordova, webView);

		commonContext = this.cordova.getActivity();
		commonWebView = webView;
		
		// The intent that started the activity is kept as the tap target for notifications built
		// by notify.
		commonIntent = this.cordova.getActivity().getIntent();
	}

	@Override
	public boolean execute(String action,final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		// Any synchronous failure, such as a missing argument or a bad JSON type, reaches the
		// catch below and becomes an error callback with false.
		try {
			Log.d("zzj", "action");
			myArgs = args;
			mycallbackContext = callbackContext;
			if(ACTION_SEND_MSG_CODE.equals(action)){
				notify myNotify = new notify(commonIntent,commonContext, commonWebView);
				// args[0] must be an object with string fields title and msg, or getString throws
				// before anything is posted.
				JSONObject jo = args.getJSONObject(0);
				String title = jo.getString("title");
				String msg = jo.getString("msg");
				myNotify.sendMessage(title, msg);// 发送消息
				String carrier="ok";
				callbackContext.success(carrier);
				
				return true;
			}else if (ACTION_GET_TMP_FILE_PATH.equals(action)) {
				// 获取临时文件路径
				String path = Environment.getExternalStorageDirectory().getPath();
				// Returns the root of external storage as is; no file or folder is created here.
				callbackContext.success(path);
				return true;
			} else if(ACTION_COMPRESS_IMAGE.equals(action)){
				// 图片压缩
				Log.d("zzj","图片压缩");
				// The image work runs off the calling thread, and true is returned at once. The
				// result comes later through success or error. Errors inside the thread are caught
				// here because the outer catch cannot see them.
				new Thread() {
					public void run() {
						try {
							pictureUtil pc = new pictureUtil(commonContext);
							JSONObject jo = args.getJSONObject(0);

							String srcfile = jo.getString("srcfile");
							String targetfilepath = jo.getString("targetfile");

							// pic_height and pic_width bound the downsampling, and max_size is the
							// size limit in KB for the quality loop in pictureUtil.
							int pic_height = jo.getInt("pic_height");
							int pic_width = jo.getInt("pic_width");
							int maxFileByteSize = jo.getInt("max_size");
							Log.d("zzj", "targetfile="+targetfilepath);
							String targetFile = pc.compressImage(srcfile, pic_height,
									pic_width, maxFileByteSize, targetfilepath);
							
							callbackContext.success(targetFile);
						} catch (Exception ee) {
							callbackContext.error(ee.toString());
						}
					}
				}.start();
				return true;
			} else if(ACTION_WATERMARK_IMAGE.equals(action)){
				// 图片水印
				Log.d("zzj","图片水印");
				new Thread() {
					public void run() {
						try {
							pictureUtil pc = new pictureUtil(commonContext);
							JSONObject jo = args.getJSONObject(0);

							String srcfile = jo.getString("srcfile");
							String targetfilepath = jo.getString("targetfile");

							// args[1] holds the image marks and args[2] the text marks. Both must
							// be arrays, and an empty args[1] means no image marks.
							JSONArray markpic = args.getJSONArray(1);
							JSONArray marktext = args.getJSONArray(2);
							Log.d("zzj", "targetfile="+targetfilepath);
							String targetFile = pc.watermarkBitmap(srcfile, targetfilepath, markpic, marktext);
							callbackContext.success(targetFile);
						} catch (Exception ee) {
							callbackContext.error(ee.toString());
						}
					}
				}.start();
				return true;
			} else if(action.equals(ACTION_ENCRYPT_ENCODE)){
				
					new Thread() {
						public void run() {
							try {
								JSONObject jo = args.getJSONObject(0);
								String str = jo.getString("str");
								// Encodes the str field of args[0] with the fixed key.
								String encode = SinoEncryptor.encodeEx(keyCode, str);
								callbackContext.success(encode);
							} catch (Exception ee) {
								callbackContext.error(ee.toString());
							}
						}
					}.start();
				return true;
			}
			else if(action.equals(ACTION_ENCRYPT_DECODE)){
				
					new Thread() {
						public void run() {
							try {
								JSONObject jo = args.getJSONObject(0);
								String str = jo.getString("str");
								String decode = SinoEncryptor.decodeEx(keyCode, str);
								callbackContext.success(decode);
							} catch (Exception ee) {
								callbackContext.error(ee.toString());
							}
						}
					}.start();
				return true;
			}
			else if(action.equals(ACTION_SERVER_HOST)){
			
					new Thread() {
						public void run() {
							try {
								// Unlike encode and decode, this action takes no arguments and
								// works only on the fixed key and host.
								String serverHost = SinoEncryptor.decodeEx(
										keyCode, host);
								callbackContext.success(serverHost);
							} catch (Exception ee) {
								callbackContext.error(ee.toString());
							}
						}
					}.start();
				return true;
			}
			
			// Reached only when no action matched; returning false tells Cordova the action is
			// unknown.
			callbackContext.error(RESULT_UNDEFINED_ACTION);
			return false;
	
		} catch (Exception e) {
			callbackContext.error(e.toString());
			return false;
		}
	}

	// 弹出提示信息
	private void showMsg(String msg){
		Dialog dialog = new AlertDialog.Builder(commonContext)
				.setTitle("信息").setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}
}
