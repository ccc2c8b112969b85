package com.weltaria.ad;

/**
 * 计费点配置
 */
public class ProductConfig {

	public static String[] productIds = { "1", "2", "3" };

	public static String[] productNames = { "60颗星星", "300颗星星", "去广告" };

	public static String[] productDescriptions = { "购买60颗星星", "购买300颗星星", "永久去除广告" };

	public static String[] productPrices = { "6.00", "30.00", "12.00" };
}
