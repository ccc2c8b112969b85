package com.weltaria.common.ct;

/**
 * 登录结果回调
 */
public interface LoginCallback {

	void onLoginSuccess(Object result);

	void onLoginFailed(String message);
}
