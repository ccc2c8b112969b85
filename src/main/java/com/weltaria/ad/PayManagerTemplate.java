package com.weltaria.ad;

import android.content.Context;

import com.weltaria.common.ct.LoginCallback;

/**
 * 支付管理模板：支付状态 (1 开始, 2 支付中, 3 成功, 4 失败) 和订单结果
 */
public abstract class PayManagerTemplate {

	protected Context mContext;

	private int payStatus;

	public void init(Context context) {
		this.mContext = context;
	}

	public abstract void init(Context context, boolean isPort);

	public void setPayStatus(int status) {
		this.payStatus = status;
	}

	public int getPayStatus() {
		return payStatus;
	}

	public abstract String buyProduct(String productId);

	public abstract void buyProduct(String productId, String orderId);

	public abstract int getMarketType();

	public void resume() {
	}

	public void pause() {
	}

	public void stop() {
	}

	public abstract void exit(Context context);

	public abstract String getProductName(String productId);

	public abstract void thirdUserLogin(LoginCallback callback);

	public abstract String getPlatKey();

	public abstract void mainToast(String msg);

	/**
	 * 平台支付成功：订单记为已支付并告诉玩家
	 */
	public void platSucceed(String orderId, String tradeId) {
		setPayStatus(3);
		PaySqliteHelper.getInstance(mContext).updateOrder(orderId, OrderRecord.STATUS_PAID, tradeId);
		mainToast("支付成功");
	}

	/**
	 * 支付失败：告诉玩家；recorded 为 true 时订单已记录，记为失败
	 */
	public void payFailed(String orderId, String msg, boolean recorded) {
		setPayStatus(4);
		if (recorded) {
			PaySqliteHelper.getInstance(mContext).updateOrder(orderId, OrderRecord.STATUS_FAILED, null);
		}
		mainToast(msg);
	}
}
