package com.weltaria.common.dialog;

/**
 * 退出对话框显示和关闭的通知
 */
public interface ExitDialogListener {

	void onDialogStart();

	void onDialogStop();
}
