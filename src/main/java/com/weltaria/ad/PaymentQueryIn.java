package com.weltaria.ad;

/**
 * 订单查询参数
 */
public class PaymentQueryIn {

	private int appId;

	private String orderNos;

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getOrderNos() {
		return orderNos;
	}

	public void setOrderNos(String orderNos) {
		this.orderNos = orderNos;
	}
}
