/*
 * Logs in with a name and password the user enters, or with the client flag as token, and records
 * what later auto-logins need. login stops any running auto-login, and init reads defaults that
 * doLogin then overwrites before starting the request. onResponse stores the user info, the
 * session and the password according to savePassword. It then applies cache-update records through
 * updateCacheRecords, which AutoLoginTask also calls.
 */
package com.weltaria.common.login;

import android.app.Activity;
import android.content.Context;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.BaseRequestTask;
import com.weltaria.common.ct.LoginCallback;
import com.weltaria.common.net.NetHelper;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.common.utils.ConvertUtil;
import com.weltaria.common.utils.CryptUtil;
import com.weltaria.common.utils.DataUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordLoginTask extends BaseRequestTask
{
	public boolean savePassword = true;
	public static final String CLIENT_LOGIN_FLAG = "LOGIN_BY_CLIENT";
	public static void login(Activity activity, String userName, String password, String token, boolean savePassword,
			LoginCallback callback)
	{
		AutoLoginTask.stopCurrentLogin();
		
		PasswordLoginTask task = new PasswordLoginTask();
		task.init(activity);
		task.doLogin(activity, userName, password, token, savePassword, callback);
	}
	
	public void doLogin(Activity activity, String userName, String password, String token, boolean savePassword,
			LoginCallback callback)
	{
		// On a detected emulator the user gets a toast and the callback is never invoked.
		if (UserApp.curApp().checkEmulator && UserApp.curApp().isEmulator(activity))
		{
			UserApp.curApp().showToast("不支持的设备，无法登录");
			return;
		}
		
		NetUserApp.curApp().initDefUserProps();
		NetUserApp.curApp().saveUserInfo();
		// The stored password is cleared before the request, so it stays empty if this login
		// fails.
		NetUserApp.curApp().setSharePrefParamValue("lastPassword", "");
		
		this.userName = userName;
		this.token = token;
		try
		{
			// For a client-flag token the flag itself replaces the password, which
			// AutoLoginTask.init later recognises to resend the flag as its token. Any other
			// password is encrypted, and a failure there becomes an AppRuntimeException.
			if (CLIENT_LOGIN_FLAG.equals(token)) {
				this.password = CLIENT_LOGIN_FLAG;
			} else {
				this.password = CryptUtil.encrypt(password);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new AppRuntimeException("信息加密失败");
		}
		this.savePassword = savePassword;
		
		this.setCvtDataEvt(callback);
		this.message = "正在登录...";

		this.startRequest(this.loginState);
	}

	protected int cacheUpId = 0;
	
	private String token;

	public String userName;
	protected String password;

	private int maxRetry = 999;
	
	public void init(Context context)
	{
		this.setup(context == null ? NetUserApp.curApp() : context, maxRetry);
		
		userName = NetUserApp.curApp().getUserName();
		password = NetUserApp.curApp().getUserPropValue("PASSWORD");
		// savePassword is true only when the stored SAVEPWD is exactly "1".
		this.savePassword = "1".equals(NetUserApp.curApp().getUserPropValue("SAVEPWD"));
		cacheUpId = ConvertUtil.toInt(NetUserApp.curApp().getSharePrefParamValue("lastCacheUpId", "0"));
		
		this.loginState = 1;
		this.startTime = 0;
	}
	
	@Override
	public String buildUrl()
	{
        String loginUrl = NetUserApp.curApp().getCtServerUrl()
				+ NetUserApp.curApp().getCtSignOnUrl()
				+ "&cvId=" + Integer.toString(cvId)
				+ "&itemId=1&rememberMe=1"
				+"&m=2&lastupid=" + Integer.toString(cacheUpId)
				+"&token=" + NetHelper.urlEncode(token);

        loginUrl += "&tk=" + Long.toString(System.currentTimeMillis());

		return loginUrl;
	}
	
	@Override
	public String buildCvParams(int cvId)
	{
		return super.buildCvParams(cvId) + "&username=" + NetHelper.urlEncode(userName)
				+ "&password=" + NetHelper.urlEncode(password);
	}
	
	@Override
	public void onResponse(JSONObject jsonData) throws JSONException
	{
		super.onResponse(jsonData);

		Map<String, Object> userProps = DataUtil.toMap(resultData.get("USERINFO"));
		String sessionid = ConvertUtil.toStr(resultData.get("USESSIONID"));
		if (userProps == null) throw new AppRuntimeException("获取用户信息失败");
			
		userName = (String)userProps.get("USERNAME");
		if (userName == null || userName.length() == 0)
			throw new AppRuntimeException("获取用户信息失败.");
			
		Map<String, Object> userInfo = NetUserApp.curApp().getUserProps();
		userInfo.putAll(userProps);
		
		// A saved password is stored in encrypted form in both the user props and lastPassword,
		// where AutoLoginTask reads it back; otherwise both are emptied.
		if (this.savePassword)
		{
			userInfo.put("PASSWORD", this.password);
			NetUserApp.curApp().setSharePrefParamValue("lastPassword", this.password);
			userInfo.put("SAVEPWD", "1");
		}
		else
		{
			userInfo.put("PASSWORD", "");
			NetUserApp.curApp().setSharePrefParamValue("lastPassword", "");
			userInfo.put("SAVEPWD", "0");
		}
			
		NetUserApp.curApp().usessionId = sessionid;
		NetUserApp.curApp().setIsLoggedIn(true);
		
		NetUserApp.curApp().saveUserInfo();
		updateCacheRecords(DataUtil.toMapList(resultData.get("CACHEUPREC")));

		// A client-flag login stores an empty lastUserName instead of the returned name.
		if (!CLIENT_LOGIN_FLAG.equals(this.token)) {
			NetUserApp.curApp().setSharePrefParamValue("lastUserName", userName);
		} else {
			NetUserApp.curApp().setSharePrefParamValue("lastUserName", "");
		}

	}
	
	/**
	 * Null or empty input is a no-op. CV records pass UPITEMID to clearCvCache. TABLE records
	 * clear the sqldb table named by UPTABLE, or by PARAM1 if UPTABLE is empty, and are skipped
	 * when neither is set; PARAM2 "droptable=YES" adds the drop flag. Records of other types are
	 * ignored, but their IDs still count.
	 */
	public static void updateCacheRecords(List<Map<String, Object>> cacheUpRecords)
	{
		if (cacheUpRecords == null || cacheUpRecords.size() == 0) return;
		
		int lastUpId = ConvertUtil.toInt(NetUserApp.curApp().getSharePrefParamValue("lastCacheUpId", "0"));
		int largestUpId = 0;
		for(Map<String, Object> record: cacheUpRecords)
		{
			int upId = ConvertUtil.toInt(record.get("ID"));
			String upType = ConvertUtil.toStr(record.get("UPTYPE"));
			int upItemId = ConvertUtil.toInt(record.get("UPITEMID"));
			String upTable = ConvertUtil.toStr(record.get("UPTABLE"));
			String param1 = ConvertUtil.toStr(record.get("PARAM1"));
			String param2 = ConvertUtil.toStr(record.get("PARAM2"));
			
			if (upId > largestUpId) largestUpId = upId;
			
			if ("CV".equals(upType))
			{
				clearCvCache(upItemId);
			}
			else if ("TABLE".equals(upType))
			{
				String tableName = null;
				if (upTable != null && upTable.length() > 0) tableName = upTable;
				else if (param1 != null && param1.length() > 0) tableName = param1;
				
				if (tableName == null || tableName.length() == 0) continue;
				
				if ("droptable=YES".equals(param2))
					NetUserApp.curApp().executeCacheUrl("sqldb://" + tableName + "/clear?droptable=YES");
				else
					NetUserApp.curApp().executeCacheUrl("sqldb://" + tableName + "/clear");
			}
		}
		
		// The stored id only ever grows: with 12 stored, records with IDs 9 and 15 save 15, while
		// IDs 5 and 9 leave 12.
		if (largestUpId > lastUpId)
			NetUserApp.curApp().setSharePrefParamValue("lastCacheUpId", Integer.toString(largestUpId));
	}
}
