/*
 * Starts the H5 package update. On a first install it extracts the zip bundled in the app's assets
 * on a background AsyncTask. Only if that succeeds does it clear the first-install flag and ask
 * UpdateChecker for newer packages; when it is not a first install, it goes straight to the update
 * check. A failed extraction leaves the flag set, so the next update() call repeats the
 * extraction.
 */
package com.weltaria.app.common.update;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.RequestQueue;
import com.weltaria.app.common.UpdateConfig;
import com.weltaria.common.UserApp;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class H5Updater {

	public static String logTag = "H5BuliderDug";
	
	public static void update(Context context, UpdateConfig updateConfig, RequestQueue queue){
		UpdateChecker updateChecker = new UpdateChecker();
		if (updateConfig.isFirstInstall()) {
			UserApp.LogD(logTag, "第一次安装(解压本地包和更新最新包)");
			startUnzip(context, updateConfig, queue, updateChecker);
		} else {
			UserApp.LogD(logTag, "不是第一次安装只更新最新包");
			updateChecker.checkUpdate(context, updateConfig.getUpdateUrl(), updateConfig, queue);
		}
	}
	
    private static void startUnzip(Context context, UpdateConfig updateConfig, RequestQueue queue, UpdateChecker callback) {
        new UnzipTask(context, updateConfig, queue, callback).execute();
    }
    
	/**
	 * Holds the Context weakly so a pending task does not keep it alive. If the Context has been
	 * collected, both the background step and the result step return without touching the flag.
	 */
	private static class UnzipTask extends AsyncTask<String, Void, String> {

		private final WeakReference<Context> contextRef;
		private final UpdateConfig updateConfig;
		private final RequestQueue queue;
		private final UpdateChecker callback;

		public UnzipTask(Context context, UpdateConfig updateConfig, RequestQueue queue, UpdateChecker callback) {
			this.contextRef = new WeakReference<Context>(context);
			this.updateConfig = updateConfig;
			this.queue = queue;
			this.callback = callback;
		}

		protected String unzip(String... args) {
			if(contextRef.get() == null){
				// An empty result is neither "true" nor "false"; onUnzipResult then finds the
				// reference cleared and returns early.
				return "";
			}
			Context context = contextRef.get();
			String result = "false";
			try {
				ZipAssetExtractor.extractAsset(context, updateConfig.getAssetZipPath(), 
						updateConfig.getZipDir(), updateConfig.getZipName(),updateConfig.getUnzipDir());
				result = "true";
				UserApp.LogD(logTag, "解压本地包成功");
			} catch (IOException e) {
				UserApp.LogD(logTag, "解压本地包失败");
				e.printStackTrace();
			}
			return result;
		}

		protected void onUnzipResult(String result) {
            if(contextRef.get() == null){
                return;
            }
            Context context = contextRef.get();
			if ("true".equals(result)) {
				// The flag is cleared before the check so the asset zip is not extracted again on
				// later runs.
				updateConfig.setFirstInstall(false);
				callback.checkUpdate(context, updateConfig.getUpdateUrl(), updateConfig, queue);
			} else {
				// Failed to unzip, should run again next time
				updateConfig.setFirstInstall(true);
			}
		}

		@Override
		protected String doInBackground(String... args) {
			return unzip(args);
		}

		@Override
		protected void onPostExecute(String s) {
			onUnzipResult(s);
		}

	}
}
