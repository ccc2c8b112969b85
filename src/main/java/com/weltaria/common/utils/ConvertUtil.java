package com.weltaria.common.utils;

import org.json.JSONObject;

/**
 * 类型转换
 */
public class ConvertUtil {

	public static int toInt(Object value) {
		if (value instanceof Number) return ((Number) value).intValue();
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String toStr(Object value) {
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}
}
