package com.weltaria.common.utils;

/**
 * 类型转换
 */
public class TypeUtil {

	public static String objToString(Object value) {
		return value == null ? "" : value.toString();
	}

	public static String getString(Object value) {
		return objToString(value);
	}

	public static double parseDouble(String text, double defValue) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException | NullPointerException e) {
			return defValue;
		}
	}
}
