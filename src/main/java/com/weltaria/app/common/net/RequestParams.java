/*
 * Builds the parameter map for backend calls. Nine app and device fields from AppInfo are merged
 * with the extra parameters, and the merged map is serialized either as JSON or as a key=value
 * string. The result is handed to the native jniCall with the argument "3", and the method returns
 * a two-entry map of an encode-version value plus ENCODE_DATA. Extra parameters are put after the
 * base fields, so a duplicate key replaces the AppInfo value.
 */
package com.weltaria.app.common.net;

import android.content.Context;

import com.weltaria.app.common.AppInfo;
import com.weltaria.common.UserAppEnv;
import com.weltaria.common.utils.TypeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

public class RequestParams {

	/**
	 * 构造后台 APP 相关参数
	 * 
	 * @param context
	 * @param appInfo
	 * @param otherParams
	 * @param encoder
	 * @return
	 */
	public static HashMap<String, String> buildJsonEncodedParams(Context context, AppInfo appInfo, Map<String, String> otherParams, String encoder) {
		HashMap<String, String> newRequestParams = new HashMap<String, String>();
		newRequestParams.put("appid", appInfo.getAppId());
		newRequestParams.put("lang", appInfo.getLanguage());
		newRequestParams.put("chnl", appInfo.getChannel());
		newRequestParams.put("pkg", appInfo.getPackageName());
		newRequestParams.put("appver", appInfo.getAppVersion());
		newRequestParams.put("dever", appInfo.getDeviceVersion());
		newRequestParams.put("model", appInfo.getModel());
		newRequestParams.put("os", "android");
		newRequestParams.put("osver", appInfo.getOsVersion());
		if(otherParams != null && otherParams.size() > 0){
			newRequestParams.putAll(otherParams);
		}
		// JSON text of the merged map; its key order follows HashMap iteration and is not fixed.
		String dataJson = JSONObject.toJSONString(newRequestParams);
		HashMap<String, String> encodedRequestParams = new HashMap<String, String>();
    	// The caller chooses the key for the encode version here, whereas buildEncodedParams
    	// always uses ENVER.
    	encodedRequestParams.put(encoder, appInfo.getEncodeVersion());
		encodedRequestParams.put("ENCODE_DATA", TypeUtil.getString(UserAppEnv.getAppEnv().jniCall("3", dataJson)));
    	return encodedRequestParams;
	}

	/**
	 * 构造后台 APP 相关参数
	 * 
	 * @param context
	 * @param appInfo
	 * @param otherParams
	 * @return
	 */
	public static HashMap<String, String> buildEncodedParams(Context context, AppInfo appInfo, HashMap<String, String> otherParams) {
		HashMap<String, String> newRequestParams = new HashMap<String, String>();
		newRequestParams.put("appid", appInfo.getAppId());
		newRequestParams.put("lang", appInfo.getLanguage());
		newRequestParams.put("chnl", appInfo.getChannel());
		newRequestParams.put("pkg", appInfo.getPackageName());
		newRequestParams.put("appver", appInfo.getAppVersion());
		newRequestParams.put("dever", appInfo.getDeviceVersion());
		newRequestParams.put("model", appInfo.getModel());
		newRequestParams.put("os", "android");
		newRequestParams.put("osver", appInfo.getOsVersion());
		if(otherParams != null && otherParams.size() > 0){
			newRequestParams.putAll(otherParams);
		}
		HashMap<String, String> encodedRequestParams = new HashMap<String, String>();
    	encodedRequestParams.put("ENVER", appInfo.getEncodeVersion());
		// Unlike the JSON variant, the merged map is flattened by joinQuery before the native
		// call.
		encodedRequestParams.put("ENCODE_DATA", TypeUtil.getString(UserAppEnv.getAppEnv().jniCall("3", joinQuery(context, newRequestParams))));
    	return encodedRequestParams;
	}
	
    /**
     * Joins the entries as key=value pairs separated by '&', in HashMap iteration order; for
     * example, {a=1, b=2} may give "a=1&b=2" or "b=2&a=1".
     */
    public static String joinQuery(Context context, HashMap<String, String> params) {
        StringBuffer sb = new StringBuffer();

        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        
        for (Map.Entry<String, String> entry : entrySet) {
            String argn = entry.getKey();
            String argv = entry.getValue();
            sb.append(argn).append("=").append(argv).append("&");
        }

        // Strips the trailing '&' after the last pair. The map needs at least one entry, which
        // buildEncodedParams guarantees with its nine fixed keys.
        int idx = sb.lastIndexOf("&");
        sb.delete(idx, sb.length());

        return sb.toString();
    }
}
