package com.weltaria.common.utils;

/**
 * 应用运行错误，消息可直接提示给用户
 */
public class AppRuntimeException extends RuntimeException {

	public AppRuntimeException(String message) {
		super(message);
	}
}
