/*
 * Shows one progress dialog, built from the given context, while each page loads: onPageStarted
 * shows it, onPageFinished dismisses it, and getProgDlg lets other code hide it early.
 */
package com.example.vipshop.overwrite;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
	private ProgressDialog progDlg;

	public MyWebViewClient(Context context) {
		progDlg = new ProgressDialog(context);
		progDlg.setMessage("请稍候,正在加载...");
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		progDlg.show();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		progDlg.dismiss();
	}

	public ProgressDialog getProgDlg() {
		return progDlg;
	}
}
