package com.weltaria.common.ct;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.weltaria.common.net.NetHelper;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.DataUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台请求任务：在后台请求服务器，应答由 onResponse 检查，结果由 onResult 交给回调
 */
public class BaseRequestTask {

	protected Context appContext;
	protected int maxRetry;
	protected LoginCallback callback;
	protected int loginState;
	protected long startTime;
	protected boolean manualLogin;
	protected String message;
	protected String loginUrl;
	protected int cvId = 0;
	protected Map<String, Object> resultData;

	private RequestTask task;
	private ProgressDialog progressDialog;

	public void setup(Context context, int maxRetry) {
		this.appContext = context;
		this.maxRetry = maxRetry;
	}

	public void setCvtDataEvt(LoginCallback callback) {
		this.callback = callback;
	}

	public void startRequest(int state) {
		this.loginState = state;
		this.startTime = System.currentTimeMillis();
		if (message != null && appContext instanceof Activity) {
			progressDialog = ProgressDialog.show(appContext, null, message, true, false);
		}
		task = new RequestTask(this);
		task.execute();
	}

	public void cancel() {
		if (task != null) {
			task.cancel(false);
			NetHelper.cancelRequest(loginUrl);
		}
	}

	public String buildUrl() {
		return loginUrl;
	}

	public String buildCvParams(int cvId) {
		return "cvId=" + cvId;
	}

	public JSONObject requestData() throws Exception {
		loginUrl = buildUrl();
		return NetHelper.requestJson("ctsys_cv", buildCvParams(cvId), loginUrl, callback, appContext, 1, 4);
	}

	public void onResponse(JSONObject jsonData) throws JSONException {
		resultData = DataUtil.toMap(NetHelper.checkAnswer(jsonData));
	}

	public void onResult(Object result) {
		if (progressDialog != null) progressDialog.dismiss();
		if (NetUserApp.isTaskCancelMessage(result)) return;
		if (result instanceof Throwable) {
			NetUserApp.curApp().setIsLoggedIn(false);
			if (callback != null) callback.onLoginFailed(((Throwable) result).getMessage());
		} else if (callback != null) {
			callback.onLoginSuccess(result);
		}
	}

	/**
	 * 清除 cv 的缓存表
	 */
	public static void clearCvCache(int cvId) {
		NetUserApp.curApp().executeCacheUrl("sqldb://cv_" + cvId + "/clear");
	}

	private static class RequestTask extends AsyncTask<Void, Void, Object> {

		private final BaseRequestTask owner;

		RequestTask(BaseRequestTask owner) {
			this.owner = owner;
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				owner.onResponse(owner.requestData());
				return owner.resultData;
			} catch (Throwable e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			owner.onResult(result);
		}

		@Override
		protected void onCancelled(Object result) {
			owner.onResult(NetUserApp.TASK_CANCEL_MESSAGE);
		}
	}
}
