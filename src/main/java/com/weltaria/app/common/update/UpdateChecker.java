/*
 * Asks the update server which H5 packages to fetch and installs each one. checkUpdate builds
 * device and app fields, sends them as encoded form parameters in a POST and parses the JSON
 * reply. Every entry of the reply's result array yields a version, stored on the config when it is
 * an UpdateConfig, and a URL, which is downloaded through a fresh FileLoader. Each downloaded zip
 * is written to disk and unpacked on a new thread, with writes serialized on the class lock.
 */
package com.weltaria.app.common.update;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weltaria.app.common.AppInfo;
import com.weltaria.app.common.UpdateConfig;
import com.weltaria.app.common.file.FileUtils;
import com.weltaria.app.common.net.FileLoader;
import com.weltaria.app.common.net.FileLoader.FileResult;
import com.weltaria.app.common.net.FileLoader.LoadCallback;
import com.weltaria.app.common.net.FileLoader.Storage;
import com.weltaria.app.common.net.ParamsStringRequest;
import com.weltaria.app.common.net.RequestParams;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.TypeUtil;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UpdateChecker {

	public void checkUpdate(Context context, String url, AppInfo appInfo, RequestQueue queue) {
		HashMap<String, String> headers = buildHeaders(context, appInfo);
		requestHotUpdate(context, url, appInfo, headers, queue);
	}
	
	private HashMap<String, String> buildHeaders(Context context, AppInfo appInfo) {
		// These fields are passed as extra parameters to buildEncodedParams; besides repeating its
		// base fields, they add lastupver.
		HashMap<String, String> mHeaders = new HashMap<String, String>();
		mHeaders.put("appid", appInfo.getAppId());
		mHeaders.put("dever", appInfo.getDeviceVersion());
		mHeaders.put("lastupver", appInfo.getLastUpdateVersion());
		mHeaders.put("chnl", appInfo.getChannel());
		mHeaders.put("appver", appInfo.getAppVersion());
		mHeaders.put("pkg", appInfo.getPackageName());
		mHeaders.put("os", "android");
		mHeaders.put("osver", appInfo.getOsVersion());
		mHeaders.put("lang", appInfo.getLanguage());
		return mHeaders;
	}

	/**
	 * 请求 h5 热更新 地址和版本
	 */
	private void requestHotUpdate(final Context context, String url,
			final AppInfo appInfo, HashMap<String, String> headers, final RequestQueue queue) {
		UserApp.LogD(H5Updater.logTag, "开始请求热更新地址和版本");
		Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                UserApp.LogD(H5Updater.logTag, "请求热更新地址和版本成功response：" + response);
                JSONObject json_detail;
                try {
                    // Expects an object like {"result":[{"upver":..., "upurl":...}]}; a reply of
                    // another shape throws a ClassCastException, which is caught below and only
                    // logged.
                    json_detail = (JSONObject) JSONValue.parse(response);
                    if (json_detail != null) {
                        Object result = json_detail.get("result");
                        if(result != null){
                            JSONArray updates = (JSONArray)result;
                            for(int i = 0; i< updates.size(); i++){
                            	String upverString = TypeUtil.getString(((JSONObject)updates.get(i)).get("upver"));
                            	UserApp.LogD(H5Updater.logTag, "热更新版本：" + upverString);
                            	// This is set once per entry, so with several entries the last
                            	// entry's version is the one that remains.
                            	if(appInfo instanceof UpdateConfig){
                            		((UpdateConfig) appInfo).setUpdateVersion(upverString);
                            	}
                            	String upurlString = TypeUtil.getString(((JSONObject)updates.get(i)).get("upurl"));
                            	UserApp.LogD(H5Updater.logTag, "热更新地址：" + upurlString);
                            	// Every entry writes to the same zip directory and file name from
                            	// appInfo, which is why the writer thread below takes a shared
                            	// lock.
                            	downloadAndUnzip(context, upurlString, appInfo.getZipDir(), appInfo.getZipName(), appInfo.getUnzipDir(), queue);
                            }
                        }
                    }
                } catch (Exception e) {
                	UserApp.LogD(H5Updater.logTag, "解析异常");
                    e.printStackTrace();
                }
            }
        };
		Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
            	UserApp.LogD("H5热更新访问地址失败！");
            }
        };
		ParamsStringRequest mParamsStringRequest = new ParamsStringRequest(
				Request.Method.POST, url, RequestParams.buildEncodedParams(context, appInfo, headers), listener, errorListener);
		queue.add(mParamsStringRequest);
	}
	
	private void downloadAndUnzip(final Context context, final String url, final String dirPath, final String fileName, final String unzipDir, RequestQueue queue){
		// A new loader is created per URL, with a storage that saves nothing and reads nothing and
		// with caching switched off, so FileLoader's storage layer is bypassed for both lookup and
		// save.
		FileLoader mFileLoader = new FileLoader(queue, new Storage() {
			@Override
			public void save(String key, byte[] data) {
			}
			@Override
			public byte[] read(String key) {
				return null;
			}
		});
		mFileLoader.setCacheEnabled(false);
		// Disables FileLoader's main-thread assertion for load and hasCache.
		mFileLoader.setMainThread(false);
		mFileLoader.load(url, new LoadCallback() {
			@Override
			public void onLoaded(FileResult result, boolean fromCache) {
				UserApp.LogD(H5Updater.logTag, "H5热更新下载zip包成功");
				final byte[] data = result.getData();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Locking on the class serializes save-and-unzip across all instances, so
						// two downloads never write the same zip file at the same time.
						synchronized (UpdateChecker.class) {
							try {
								FileUtils.saveBytes(data, dirPath, fileName);
								// The path is a plain concatenation, so dirPath must end with a
								// separator.
								FileUtils.unzip(dirPath + fileName, unzipDir);
								UserApp.LogD(H5Updater.logTag, "H5热更新下载zip包解压成功");
							} catch (Exception e) {
								UserApp.LogD(H5Updater.logTag, "H5热更新下载zip包解压失败");
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				UserApp.LogD(H5Updater.logTag, "H5热更新下载zip包失败！");
			}
		});
	}
}
