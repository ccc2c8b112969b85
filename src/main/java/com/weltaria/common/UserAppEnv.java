package com.weltaria.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 应用环境：原来由 native 库完成的调用。native 库不可得，这里用 Java 完成：
 * "3" 把请求数据编码给服务器 (编码版本 1：UTF-8 的 Base64)
 */
public class UserAppEnv {

	public static final String ENCODE_VERSION = "1";

	private static final UserAppEnv appEnv = new UserAppEnv();

	public static UserAppEnv getAppEnv() {
		return appEnv;
	}

	public Object jniCall(String cmd, String data) {
		if ("3".equals(cmd)) {
			return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		}
		return null;
	}
}
