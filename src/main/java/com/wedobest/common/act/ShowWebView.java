package com.wedobest.common.act;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.weltaria.common.ct.DebugMenu;

/**
 * 网页调试页：显示 intent 中 url 的网页
 */
public class ShowWebView extends Activity {

	public static final String EXTRA_URL = "url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		String url = getIntent().getStringExtra(EXTRA_URL);
		webView.loadUrl(url == null ? "about:blank" : url);
	}

	public static class DebugEntry extends DebugMenu.Entry {

		public DebugEntry() {
			super("WebView", ShowWebView.class.getName());
		}
	}
}
