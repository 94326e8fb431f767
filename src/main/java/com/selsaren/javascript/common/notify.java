package com.selsaren.javascript.common;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.selsaren.hnHeZhiJia.R;

/**
 * 发送通知
 */
public class notify {
	private Context context = null;
	private WebView view = null;
	private Intent intent = null;
	
	public notify(Intent intent, Context context, WebView view) { 
		this.context = context;
		this.view = view;
		this.intent = intent;
	}

	/**
	 * 弹出提示信息
	 */
	private void showMsg(String msg) {
		// AlertDialog must be shown on the UI thread with an Activity context.
		new AlertDialog.Builder(context).setTitle("标题").setMessage(msg)
		.setPositiveButton("确定", null).show();

	}

	/**
	 * Posts a notification whose tap fires the Intent given to the constructor.
	 * FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent, and the fixed
	 * tag "sino" and id mean each message replaces the previous notification instead of adding
	 * another.
	 */
	public void sendMessage(String title,String msg) { 
		// 创建一个NotificationManager的引用
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		Notification notification = new Notification(R.drawable.ic_launcher,
				"来自exampleco的消息", System.currentTimeMillis());
		//FLAG_AUTO_CANCEL  该通知能被状态栏的清除按钮给清除掉
		//FLAG_NO_CLEAR      该通知不能被状态栏的清除按钮给清除掉
		//FLAG_ONGOING_EVENT 通知放置在正在运行
		//FLAG_INSISTENT     是否一直进行，比如音乐一直播放，知道用户响应
		notification.flags |= Notification.FLAG_AUTO_CANCEL;	
		
		/*set pendingintent*/ 
		/*FLAG_ONE_SHOT            Flag indicating that this PendingIntent can be used only once.           
		FLAG_NO_CREATE          Flag indicating that if the described PendingIntent does not already exist, then simply return null instead of creating it.           
		FLAG_CANCEL_CURRENT     Flag indicating that if the described PendingIntent already exists, the current one should be canceled before generating a new one.           
		FLAG_UPDATE_CURRENT     Flag indicating that if the described PendingIntent already exists, then keep it but replace its extra data with what is in this new Intent
		 * */
		        
		 PendingIntent contentIntent = PendingIntent.getActivity(context, 0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
		
		// 定义下拉通知栏时要展现的内容信息
		
		notification.setLatestEventInfo(context, title,msg, contentIntent);
		// 用notificationManager的notify方法通知用户生成标题栏消息通知
		notificationManager.notify("sino", R.drawable.ic_launcher
				, notification);
    	
	}
	

}
