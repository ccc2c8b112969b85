/*
 * Signs the user off by requesting the sign-off URL on an AsyncTask, optionally behind a progress
 * dialog that Back can abort. logout is the entry point and does nothing when there is no session
 * id. start stores the settings, shows the dialog, builds the URL and launches LogoutTask. The
 * task holds its manager only weakly and, after the request finishes, dismisses the dialog and
 * passes the result to onResult.
 */
package com.weltaria.common.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.weltaria.common.net.NetHelper;
import com.weltaria.common.net.NetUserApp;

import java.lang.ref.WeakReference;

public class LogoutManager
{
	private Context context;
	private LogoutCallback callback;
	private boolean silent;
	private String signOffUrl;
	
	public void start(Context context, boolean silent, LogoutCallback callback)
	{
		if (context == null) context = NetUserApp.curApp();
		this.context = context;
		this.callback = callback;
		this.silent = silent;
		
		if (!silent)
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
			progressDialog.setMessage("正在注销...");
			progressDialog.setCancelable(false);
			
			progressDialog.setOnKeyListener(new ProgressDialog.OnKeyListener()
			{
				// Back cancels the request by its URL and closes the dialog. By the time a key
				// event is dispatched, start has returned and signOffUrl is set.
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						NetHelper.cancelRequest(signOffUrl);
						
						if (progressDialog != null)
							progressDialog.dismiss();
						return true;
					}
					else
						return false;
				}
			});

			progressDialog.setOnDismissListener(new ProgressDialog.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					// Clearing the field on dismiss stops onPostExecute and the key handler from
					// dismissing the dialog a second time.
					progressDialog = null;
				}
			});

			progressDialog.show();
		}
		
		signOffUrl = this.buildSignOffUrl();

		// 开启异步任务
		new LogoutTask(this).execute(signOffUrl);
	}
	
	public void onResult(Object result)
	{
		// A task-cancel message is ignored entirely. A silent logout shows no error toast and also
		// never calls onLogoutSuccess.
		if (NetUserApp.isTaskCancelMessage(result)) return;
		
		if (result instanceof Throwable)
		{
			if (!silent) NetUserApp.showToast(context, "注销出错-" + ((Exception) result).getMessage());
		}
		else
		{
			if (!silent) {
				if (callback != null) callback.onLogoutSuccess();
			}
		}
	}
	
	private ProgressDialog progressDialog = null;
	
	public String buildSignOffUrl()
	{
		String url = NetUserApp.curApp().getCtSignOffUrl();
		url += "&tk=" + Long.toString(System.currentTimeMillis());
		return url;
	}
	
	// 异步注销任务
	static class LogoutTask extends AsyncTask<String, Integer, Object>
	{
		private final WeakReference<LogoutManager> ownerRef;
		
		public LogoutTask(LogoutManager owner)
		{
			this.ownerRef = new WeakReference<LogoutManager>(owner);
		}
		
		protected Object requestJson(String... urls)
		{
			try
			{
				// Failures are returned rather than thrown, so onPostExecute on the UI thread
				// receives them as the result.
				return NetUserApp.curApp().getUrlJsonData(urls[0], null, 0);
			}
			catch (Throwable e)
			{
				return e;
			}
		}

		@Override
		protected Object doInBackground(String... params)
		{
			return requestJson(params);
		}

		// 关闭进度框并处理结果
		@Override
		protected void onPostExecute(Object result)
		{
			// If the manager has already been garbage-collected, the result is dropped.
			if (ownerRef.get() == null)
				return;
			
			if (ownerRef.get().progressDialog != null) ownerRef.get().progressDialog.dismiss();
			
			ownerRef.get().onResult(result);
		}
	}
	
	public static void logout(Context context, boolean silent, LogoutCallback callback)
	{
		if (NetUserApp.curApp().usessionId == null
				|| NetUserApp.curApp().usessionId.length() == 0)
		{
			return;
		}

		LogoutManager manager = new LogoutManager();
		manager.start(context, silent, callback);
	}
}
