/*
 * Shows a titled web page. onCreate sets the layout and calls updateUI, which configures the
 * WebView and then runs init to read url, title and type from the intent. Nothing loads unless
 * both url and title are non-empty. A type of URL_CONTENT_TYPE treats url as HTML text, and any
 * other type loads it as an address. MyWebViewClient shows the loading dialog for each navigation
 * and dismisses it when a page finishes.
 */
package com.ralvavo.mmt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

public class WebViewActivity extends BaseActivity implements InitMethod {

	@ViewInject(id = R.id.wv_view)
	private WebView myWebView;
	@ViewInject(id = R.id.title_tv)
	private TextView title_tv;

	/**
	 * These are values for the "type" extra. Only URL_CONTENT_TYPE is checked, so URL_TYPE and a
	 * missing extra (0) both load by address.
	 */
	public static final int URL_TYPE = 1;
	public static final int URL_CONTENT_TYPE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		updateUI();
	}

	public void updateUI() {
		findById();
		init();
	}

	public void findById() {
		// The client is set before init loads anything, so the first page's finish also dismisses
		// the dialog.
		this.myWebView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
	}

	@Override
	public void init() {
		Intent intent = this.getIntent();
		if (intent != null) {
			String url = intent.getStringExtra("url");
			String title = intent.getStringExtra("title");
			if (!(TextUtils.isEmpty(url)) && !(TextUtils.isEmpty(title))) {
				// 启动加载提示框
				optDailogShow("");
				if (intent.getIntExtra("type", 0) == URL_CONTENT_TYPE)
					this.myWebView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
				else
					this.myWebView.loadUrl(url);
				title_tv.setText(title);
			}
		}
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 加载提示框显示
			optDailogShow("");
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// 关闭对话框
			optDailogDismiss();
		}
	}

	@Override
	protected void handleOtherMessage(Message msg) {

	}
}
