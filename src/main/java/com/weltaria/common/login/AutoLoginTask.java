/*
 * Logs the user back in with the name and password remembered in shared preferences, keeping at
 * most one such login in the static instance slot. callAutoLogin and startLogin cancel any running
 * attempt, build and init a fresh task, then doCallAutoLogin registers the callback and starts the
 * request. The base class then calls requestData, which retries the current server or walks a
 * newline-separated list of fallback servers. onResponse copies the returned user info and session
 * into the app, and onResult frees the slot.
 */
package com.weltaria.common.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.BaseRequestTask;
import com.weltaria.common.ct.LoginCallback;
import com.weltaria.common.net.NetHelper;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.common.utils.ConvertUtil;
import com.weltaria.common.utils.DataUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLoginTask extends BaseRequestTask
{
	/**
	 * The login currently running, or null; isLoginRunning tests it, and only onResult clears it,
	 * and only when it still holds that same task.
	 */
	protected static AutoLoginTask instance;
	
	public static boolean isLoginRunning() { return instance != null; }
	
	public static void stopCurrentLogin()
	{
		if (instance != null) instance.cancel();
	}
	
	public static void callAutoLogin(LoginCallback callback)
	{
		stopCurrentLogin();
		
		instance = new AutoLoginTask();
		instance.init(null);
		
		instance.doCallAutoLogin(callback);
	}
	
	public static void startLogin(LoginCallback callback, Context context, String msg)
	{
		stopCurrentLogin();
		
		instance = new AutoLoginTask();
		instance.init(context);
		instance.manualLogin = true;
		instance.message = msg;
		
		instance.doCallAutoLogin(callback);
	}
	
	public void doCallAutoLogin(LoginCallback callback)
	{
		// On a detected emulator with checking enabled, this returns before any request, so the
		// callback is never invoked.
		if (UserApp.curApp().checkEmulator && UserApp.curApp().isEmulator(UserApp.curApp()))
		{
			return;
		}
		
		this.setCvtDataEvt(callback);
		
		NetUserApp.curApp().getUserProps().put("LOGGEDIN", "2");// 尝试登

		this.startRequest(this.loginState);
	}
	
	protected int cacheUpId = 0;
	private int maxRetry = 999;
	private String token = "";
	
	public String userName;
	protected String password;
	protected String channel;
	
	public void init(Context context)
	{
		// A null context falls back to the application. A stored password equal to
		// CLIENT_LOGIN_FLAG marks a client-flag login, so the same flag is sent as the token;
		// otherwise the token stays empty.
		this.setup(context == null ? NetUserApp.curApp() : context, maxRetry);
		
		userName = NetUserApp.curApp().getSharePrefParamValue("lastUserName", "");
		password = NetUserApp.curApp().getSharePrefParamValue("lastPassword", "");
		if (PasswordLoginTask.CLIENT_LOGIN_FLAG.equals(password)) {
			token = PasswordLoginTask.CLIENT_LOGIN_FLAG;
		}
		cacheUpId = ConvertUtil.toInt(NetUserApp.curApp().getSharePrefParamValue("lastCacheUpId", "0"));
		

		this.loginState = 1;
		this.startTime = 0;
		this.manualLogin = false;
		try {
            PackageManager pm = appContext.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            // Missing application meta-data leaves metaData null; the resulting
            // NullPointerException is caught, and channel stays null.
            channel = ai.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            NetUserApp.LogD("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            NetUserApp.LogD("Failed to load meta-data, NullPointer: " + e.getMessage());
        }
	}
	
	protected Throwable lastError = null;
	
	@Override
	public JSONObject requestData()
	{
		if (NetUserApp.isAutoSetServer())
			return requestWithFailover();
		else
			return requestWithRetry();
	}

	private JSONObject requestWithRetry()
	{
		// retryTimes runs from -1 to 3, which gives at most five attempts. The loop stops early
		// once the app has exited or the network is unavailable. If it exits before any attempt,
		// lastError may be null and the generic error is thrown.
		for(int retryTimes = -1; retryTimes <= 3 && !NetUserApp.isAppExited(); retryTimes++)
		{
			try
			{
				loginUrl = buildLoginUrl(NetUserApp.getServerAddr());
				return NetHelper.requestJson("ctsys_cv", buildCvParams(cvId), loginUrl, callback, NetUserApp.curApp(), 1, 4);
			}
			catch(Throwable ex) {
				// Only the first failure is kept, so the rethrown exception describes the first
				// attempt that failed.
				if (lastError == null) lastError = ex;
				
				if (!NetHelper.isNetworkAvailable(appContext)) break;
			}
		}
		
		if (lastError == null)
		{
			throw new RuntimeException("自动登录出错：未知错误");
		}
		else if (lastError instanceof RuntimeException)
		{
			throw (RuntimeException)lastError;
		}
		else
		{
			throw new RuntimeException(lastError);
		}
	}
	
	private JSONObject requestWithFailover()
	{
		// i = -1 tries the current server; i from 0 to 10 indexes the fallback list. Example: list
		// "a\nb" with current server "a" tries a, skips index 0 (it equals a), tries b, then index
		// 2 resolves to null and the loop breaks.
		for(int i= -1; i <= 10 ; i++)
		{
			try
			{
				String serverAddr = resolveServerAddr(i);
				if (serverAddr == null) break;
				
				// 尝试登陆备用服务器
				if (i >= 0)
				{
					if (NetUserApp.isAppExited()) break;
					if (serverAddr.equals(NetUserApp.getServerAddr())) continue;
					
					NetUserApp.LogD("原服务连接出错，尝试备用服务" + serverAddr);
				}
				
				loginUrl = buildLoginUrl(serverAddr);
				JSONObject jsonData = NetHelper.requestJson("ctsys_cv", buildCvParams(cvId), loginUrl, callback, NetUserApp.curApp(), 1, 4);
				// The app switches servers only when a fallback, not the current server, returned
				// non-null data.
				if (jsonData != null && i >= 0 && !serverAddr.equals(NetUserApp.getServerAddr()))
				{
					NetUserApp.setServerAddr(serverAddr);
					NetUserApp.LogD("原服务连接出错，已切换到备用服务" + serverAddr);
				}
				return jsonData;
			}
			catch(Throwable ex) {
				if (lastError == null) lastError = ex;
				
				if (!NetHelper.isNetworkAvailable(appContext)) break;
			}
		}
		
		if (lastError == null)
		{
			throw new RuntimeException("自动登录出错：未知错误");
		}
		else if (lastError instanceof RuntimeException)
		{
			throw (RuntimeException)lastError;
		}
		else
		{
			throw new RuntimeException(lastError);
		}
	}
	
	/**
	 * Index -1 returns the current server address; other indexes pick that line of serverAddrList.
	 * Out-of-range indexes and empty strings both return null, which the failover loop treats as
	 * the end of the list.
	 */
	public String resolveServerAddr(int index)
	{
		String retval = null;
		if (index == -1)
			retval = NetUserApp.getServerAddr();
		else
		{
			String[] addrs = NetUserApp.serverAddrList.split("\n");
			if (index < addrs.length)
				retval = addrs[index];
		}
		
		if (retval != null && retval.length() == 0) retval = null;
		
		return retval;
	}
	
	String buildLoginUrl(String serverAddr)
	{
		String loginUrl = "http://"
				+ serverAddr + "/"
				+ NetUserApp.curApp().getCtSignOnUrl()
				+ "&cvId=" + Integer.toString(cvId)
				+ "&itemId=1&rememberMe=1"
				+"&m=2&lastupid=" + Integer.toString(cacheUpId)
				+"&token=" + NetHelper.urlEncode(token);

		// The current time in milliseconds is appended so each built URL differs from the last.
		loginUrl += "&tk=" + Long.toString(System.currentTimeMillis());
		
		return loginUrl;
	}
	
	@Override
	public String buildCvParams(int cvId)
	{
		// The URL-encoded credentials are appended to the base cv parameters rather than to the
		// login URL.
		return super.buildCvParams(cvId) + "&username=" + NetHelper.urlEncode(userName)
				+ "&password=" + NetHelper.urlEncode(password);
	}
	
	@Override
	public void onResponse(JSONObject jsonData) throws JSONException
	{
		super.onResponse(jsonData);

		// Both checks throw before any app state changes, so a response without USERINFO or
		// USERNAME leaves the user logged out.
		Map<String, Object> userProps = DataUtil.toMap(resultData.get("USERINFO"));
		String sessionid = ConvertUtil.toStr(resultData.get("USESSIONID"));
		if (userProps == null) throw new AppRuntimeException("获取用户信息失败");
		
		userName = (String)userProps.get("USERNAME");
		if (userName == null || userName.length() == 0)
			throw new AppRuntimeException("获取用户信息失败.");
			
		NetUserApp.curApp().getUserProps().putAll(userProps);
		NetUserApp.curApp().usessionId = sessionid;
		NetUserApp.curApp().setIsLoggedIn(true);
		NetUserApp.curApp().saveUserInfo();
		// Applies the server's cache-update records and advances the stored lastCacheUpId that
		// buildLoginUrl sends next time.
		PasswordLoginTask.updateCacheRecords(DataUtil.toMapList(resultData.get("CACHEUPREC")));
	}
	
	@Override
	public void onResult(Object result)
	{
		super.onResult(result);
		
		if (instance == this) instance = null;
	}
}
