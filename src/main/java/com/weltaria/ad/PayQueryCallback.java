package com.weltaria.ad;

/**
 * 订单查询结果回调
 */
public interface PayQueryCallback {

	void onResultSuccess(String resCode, String resMsg);

	void onResultFail(String resCode, String resMsg);

	void onResultError(String exception);
}
