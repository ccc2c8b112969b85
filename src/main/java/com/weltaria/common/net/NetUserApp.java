package com.weltaria.common.net;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.ConvertUtil;
import com.weltaria.common.utils.DataUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联网应用：用户信息、共享参数、服务器地址、缓存数据库
 */
public class NetUserApp extends UserApp {

	public static final String TASK_CANCEL_MESSAGE = "请求已取消";

	/** 备用服务器地址，每行一个 */
	public static String serverAddrList = "";

	private static String serverAddr;

	private static boolean autoSetServer;

	private static boolean appExited;

	public String usessionId;

	private final Map<String, Object> userProps = new HashMap<String, Object>();

	private SharedPreferences prefs;

	public static NetUserApp curApp() {
		return (NetUserApp) UserApp.curApp();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("NetUserApp", MODE_PRIVATE);
		serverAddr = getString(R.string.server_addr);
		serverAddrList = TextUtils.join("\n", getResources().getStringArray(R.array.server_addr_list));
		autoSetServer = getResources().getBoolean(R.bool.auto_set_server);
	}

	public static String getServerAddr() {
		return serverAddr;
	}

	public static void setServerAddr(String addr) {
		serverAddr = addr;
	}

	public static boolean isAutoSetServer() {
		return autoSetServer;
	}

	public static boolean isAppExited() {
		return appExited;
	}

	public static boolean isTaskCancelMessage(Object result) {
		Object msg = result instanceof Throwable ? ((Throwable) result).getMessage() : result;
		return TASK_CANCEL_MESSAGE.equals(msg);
	}

	public String getCtServerUrl() {
		return "http://" + serverAddr + "/";
	}

	public String getCtSignOnUrl() {
		return "ctsys/signon.do?act=signon";
	}

	public String getCtSignOffUrl() {
		return getCtServerUrl() + "ctsys/signoff.do?act=signoff&usessionId=" + NetHelper.urlEncode(usessionId);
	}

	public JSONObject getUrlJsonData(String url, String params, int method) throws IOException, JSONException {
		return NetHelper.checkAnswer(NetHelper.requestJson("url", params, url, null, this, method, 10));
	}

	/**
	 * 执行缓存数据库命令：sqldb://表名/clear 清空表，加 ?droptable=YES 删除表
	 */
	public void executeCacheUrl(String url) {
		Uri uri = Uri.parse(url);
		String table = uri.getHost();
		if (!"sqldb".equals(uri.getScheme()) || !"/clear".equals(uri.getPath()) || table == null) return;
		SQLiteDatabase db = openOrCreateDatabase("cache.db", MODE_PRIVATE, null);
		try {
			Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
			boolean exists = c.moveToFirst();
			c.close();
			if (exists) {
				boolean drop = "YES".equals(uri.getQueryParameter("droptable"));
				db.execSQL((drop ? "DROP TABLE \"" : "DELETE FROM \"") + table.replace("\"", "\"\"") + "\"");
			}
		} finally {
			db.close();
		}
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

	public void initDefUserProps() {
		userProps.clear();
		setIsLoggedIn(false);
	}

	public void setIsLoggedIn(boolean loggedIn) {
		userProps.put("LOGGEDIN", loggedIn ? "1" : "0");
	}

	public String getUserName() {
		return getUserPropValue("USERNAME");
	}

	public String getUserPropValue(String key) {
		return ConvertUtil.toStr(userProps.get(key));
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
