/*
 * Adds debug entries to DebugMenu: one built from ShowWebView.DebugEntry and one activity entry
 * given by class name; openDebugPages adds both.
 */
package com.weltaria.common.share;

import com.weltaria.common.ct.DebugMenu;
import com.wedobest.common.act.ShowWebView;

/**
 * @Class:DebugLauncher
 * @Description: 调试入口
 */

public class DebugLauncher {
	/**
	 * @Description: 添加网页调试入口
	 */
	public void openWebView() {
		DebugMenu.addEntry(new ShowWebView.DebugEntry());
	}
	/**
	 * @Description: 添加日志调试入口
	 */
	public void openTraceLog() {
		DebugMenu.addActivityEntry("TraceLog", "com.weltaria.common.ct.TraceLogActivity");
	}
	
	/**
	 * @Description: 添加全部调试入口
	 */
	public void openDebugPages() {
		// Adds the web view entry before the trace log entry.
		openWebView();
		openTraceLog();
	}
	
	
}
