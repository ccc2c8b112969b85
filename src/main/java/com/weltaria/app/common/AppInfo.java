package com.weltaria.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.UserAppEnv;

import java.util.Locale;

/**
 * 应用信息：来自包、Build、Locale 和应用设置
 */
public class AppInfo {

	protected final Context context;

	protected final SharedPreferences prefs;

	public AppInfo(Context context) {
		this.context = context.getApplicationContext();
		this.prefs = this.context.getSharedPreferences("h5_update", Context.MODE_PRIVATE);
	}

	public String getAppId() {
		return context.getString(R.string.h5_app_id);
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getChannel() {
		return UserApp.getMetaData(context, "UMENG_CHANNEL");
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getDeviceVersion() {
		return Build.DISPLAY;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getEncodeVersion() {
		return UserAppEnv.ENCODE_VERSION;
	}

	public String getLastUpdateVersion() {
		return prefs.getString("lastUpdateVersion", "0");
	}

	public String getZipDir() {
		return context.getFilesDir() + "/h5zip/";
	}

	public String getZipName() {
		return "h5.zip";
	}

	public String getUnzipDir() {
		return context.getFilesDir() + "/h5/";
	}
}
