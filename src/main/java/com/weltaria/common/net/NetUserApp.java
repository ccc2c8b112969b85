package com.weltaria.common.net;

import android.content.SharedPreferences;

import com.weltaria.common.UserApp;
import com.weltaria.common.utils.DataUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联网应用：用户信息、共享参数
 */
public class NetUserApp extends UserApp {

	private final Map<String, Object> userProps = new HashMap<String, Object>();

	private SharedPreferences prefs;

	public static NetUserApp curApp() {
		return (NetUserApp) UserApp.curApp();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("NetUserApp", MODE_PRIVATE);
	}

	@Override
	public boolean isRestored() {
		String saved = prefs.getString("userInfo", null);
		if (saved == null) return false;
		try {
			userProps.clear();
			userProps.putAll(DataUtil.toMap(new JSONObject(saved)));
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public void saveUserInfo() {
		prefs.edit().putString("userInfo", new JSONObject(userProps).toString()).apply();
	}

	public Map<String, Object> getUserProps() {
		return userProps;
	}

	public String getSharePrefParamValue(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void setSharePrefParamValue(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}
}
