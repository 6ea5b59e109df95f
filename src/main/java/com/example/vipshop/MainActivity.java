/*
 * Hosts the shop's page in a full-screen WebView with JavaScript on, a progress-dialog client and
 * a JsObject bridge exposed to the page as jsObject, and then loads the bundled index.html.
 */
package com.example.vipshop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.example.vipshop.overwrite.JsObject;
import com.example.vipshop.overwrite.MyWebViewClient;

public class MainActivity extends Activity {
	public boolean isBool = true;
	private WebView webview;
	private MyWebViewClient webViewClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webview = new WebView(this);
		setContentView(webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webViewClient = new MyWebViewClient(this);
		webview.setWebViewClient(webViewClient);
		// The bridge is registered before loadUrl because an added interface is only visible to
		// pages loaded after the call.
		webview.addJavascriptInterface(new JsObject(this, webview), "jsObject");
		getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
		webview.loadUrl("file:///android_asset/index.html");
	}

	public MyWebViewClient getWebViewClient() {
		return webViewClient;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While isBool is true, back walks the WebView's history. With no history, or with isBool
		// false, the key falls to the default handling, which finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && isBool && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
