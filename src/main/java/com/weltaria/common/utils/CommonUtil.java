package com.weltaria.common.utils;

import android.content.Context;

/**
 * 通用工具
 */
public class CommonUtil {

	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
