package com.weltaria.app.common;

import android.content.Context;

import com.weltaria.common.R;

/**
 * H5 热更新配置：首次安装标记和更新版本保存在 SharedPreferences
 */
public class UpdateConfig extends AppInfo {

	public UpdateConfig(Context context) {
		super(context);
	}

	public boolean isFirstInstall() {
		return prefs.getBoolean("firstInstall", true);
	}

	public void setFirstInstall(boolean firstInstall) {
		prefs.edit().putBoolean("firstInstall", firstInstall).apply();
	}

	public void setUpdateVersion(String version) {
		prefs.edit().putString("lastUpdateVersion", version).apply();
	}

	public String getUpdateUrl() {
		return context.getString(R.string.h5_update_url);
	}

	public String getAssetZipPath() {
		return "h5/h5.zip";
	}
}
