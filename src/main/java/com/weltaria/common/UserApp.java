package com.weltaria.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * 应用基类：当前应用、日志、提示和设备检查
 */
public class UserApp extends Application {

	private static final String TAG = "UserApp";

	private static UserApp curApp;

	/** 是否拒绝模拟器登录 */
	public boolean checkEmulator = false;

	public static UserApp curApp() {
		return curApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		curApp = this;
	}

	/**
	 * 恢复保存的用户信息，基类不保存用户
	 */
	public boolean isRestored() {
		return false;
	}

	public static String getAppSecret(Context context) {
		return getMetaData(context, "APP_SECRET");
	}

	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return ai.metaData == null ? null : ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 应用是否已安装，context 为 null 时用当前应用
	 */
	public static boolean checkInstallPkg(Context context, String packageName) {
		try {
			(context == null ? curApp : context).getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 从 Build 信息判断是否运行在模拟器上
	 */
	public boolean isEmulator(Context context) {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}

	public static void LogD(String msg) {
		LogD(TAG, msg);
	}

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogE(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void showToast(String msg) {
		showToast(curApp, msg);
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
