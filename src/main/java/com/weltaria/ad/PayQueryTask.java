package com.weltaria.ad;

import android.content.Context;
import android.os.AsyncTask;

import com.weltaria.common.net.NetHelper;
import com.weltaria.common.net.NetUserApp;

import org.json.JSONObject;

/**
 * 向支付服务器查询订单状态：code 为 "0" 表示已支付
 */
public class PayQueryTask extends AsyncTask<PaymentQueryIn, Void, Object> {

	private final NetUserApp app;

	private final PayQueryCallback callback;

	public PayQueryTask(Context context, PayQueryCallback callback) {
		this.app = (NetUserApp) context.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(PaymentQueryIn... ins) {
		try {
			return app.getUrlJsonData(app.getCtServerUrl() + "pay/query.do?appId=" + ins[0].getAppId()
					+ "&orderNos=" + NetHelper.urlEncode(ins[0].getOrderNos()), null, 0);
		} catch (Exception e) {
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof Exception) {
			callback.onResultError(result.toString());
			return;
		}
		JSONObject json = (JSONObject) result;
		String code = json.optString("code");
		if ("0".equals(code)) {
			callback.onResultSuccess(code, json.optString("msg"));
		} else {
			callback.onResultFail(code, json.optString("msg"));
		}
	}
}
