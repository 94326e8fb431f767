/*
 * Checks whether the running app still matches reference values kept in its string resources.
 * safeCheck runs three tests in order: no debugger is attached, the first signing certificate's
 * hash equals a stored key, and the CRC of classes.dex inside the installed package equals a
 * stored number. It returns false at the first test that fails. The emulator probe and the
 * reflective property reader are separate from that chain.
 */
package com.selsaren.safe;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.Log;

import com.selsaren.hnHeZhiJia.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SafeUtil {
	private static String TagName="zzj";
	
	/**
	 * Returns true only when all three tests pass; a failing test logs which one failed and keeps
	 * the later tests from running.
	 */
	public static boolean safeCheck(Context ctx,String pkgName){
		if(Debug.isDebuggerConnected()){
			Log.e(TagName,"app is changed to debugger status！！！");
			return false;
		}
		if(!chekSignature(ctx,pkgName)){
			Log.e(TagName,"App is changed ,and re Signature！");
			return false;
		}
		if(!checkCRC(ctx)){
			Log.e(TagName,"App hash code is changed,maybe It is a rebuild apk file！");
			return false;
		}
		return true;
	}


	 private static boolean checkCRC(Context ctx ){ 
	     // The resource holds the expected CRC as a decimal string, so parseLong throws if it is
	     // not a number.
	     long crc = Long.parseLong(ctx.getString(R.string.crc));
	     boolean beModified = false;
		 try {
				ZipFile zi = new ZipFile(ctx.getPackageCodePath());
				ZipEntry ze = zi.getEntry("classes.dex");
				// A match sets the flag to true, so the method returns true when the dex checksum
				// is unchanged, and false on a mismatch or on an IOException while opening the
				// package.
				if(ze.getCrc() == crc){
					beModified=true;
				}else{
					 Log.i(TagName, "new crc="+String.valueOf(ze.getCrc())+" ;xml define crc="+String.valueOf(crc));
				}
				zi.close();
				
		 } catch (IOException e) {
				e.printStackTrace();
				beModified = false;
		 }
		return beModified;


	}
	private static boolean chekSignature(Context ctx,String packageName){
		/****************签名验证********************
		 * 对目标程序的签名进行验证
		 * 如果和预先定义的签名不一致，
		 */
		int  sign= getSignature(ctx,packageName);
		// The int hash is converted to its decimal text, so -12345 becomes "-12345" and can be
		// compared with the stored resource string.
		String progKey=String.valueOf(sign);
		String oriKey=ctx.getString(R.string.signKey);
		if(!progKey.equals(oriKey)){
			Log.i(TagName, "progkey="+progKey+" oriKey="+oriKey);
			return false;
		}else{
			return true;
		}
	}
	public static int getSignature(Context ctx,String packageName){
        PackageManager pkgMag = ctx.getPackageManager();
		int ret=0;
        try {
        	// Only the first signature is hashed; any exception leaves ret at 0.
        	ret=pkgMag.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].hashCode();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
		return ret;
	}

	/*
	 * 通过 getprop 读取 ro.kernel.qemu 属性，值为 1 时视为模拟器运行环境
	 * */
	private static boolean isRunningInEmualtor() {
		boolean ok = false;
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("getprop ro.kernel.qemu");
			os = new DataOutputStream(process.getOutputStream());
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream(), "GBK"));
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			// The first output line is parsed as an integer; an empty or non-numeric line throws,
			// is caught, and is reported as no emulator.
			int i=Integer.valueOf(in.readLine());
			ok = i == 1;
			Log.i(TagName, "检测到模拟器:"+ok);
		} catch (Exception e) {
			ok = false;
			Log.i(TagName, "run failed" + e.getMessage());
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
			}
			Log.d(TagName,"run finally");
		}
		return ok;
	}


	/**
	 * 从系统属性中提取手机信息
	 */
	public static String getProp(Context context, String property) {
		String value = null;
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			//参数类型
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = { String.class };
			// android.os.SystemProperties is loaded by name through reflection and its get(String)
			// method is invoked; any failure is swallowed and null is returned.
			Method get = SystemProperties.getMethod("get", paramTypes);
			//参数
			Object[] params = { new String(property) };
			value = (String) get.invoke(SystemProperties, params);
		} catch (Exception e) {

		}
		return value;
	}

}
