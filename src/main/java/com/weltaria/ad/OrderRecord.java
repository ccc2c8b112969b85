package com.weltaria.ad;

/**
 * 订单记录
 */
public class OrderRecord {

	public static final int STATUS_NEW = 0;
	public static final int STATUS_PAID = 1;
	public static final int STATUS_FAILED = 2;

	public String orderId;
	public String tradeId;
	public String productId;
	public String productName;
	public float price;
	public int status = STATUS_NEW;
}
