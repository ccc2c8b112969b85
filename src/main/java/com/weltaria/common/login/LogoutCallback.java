package com.weltaria.common.login;

/**
 * 注销结果回调
 */
public interface LogoutCallback {

	void onLogoutSuccess();
}
