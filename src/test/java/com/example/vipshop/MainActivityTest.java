/*
 * A single test walks through the started activity: the packaged page, the WebView and its
 * settings, and the registered bridge. It then checks how the bridge's helpers and the back key
 * act on the loading dialog, the history and the activity.
 */
package com.example.vipshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.vipshop.overwrite.JsObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startShowsThePageWithTheBridgeAndPageHelpersWork() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("com.example.vipshop", activity.getPackageName());
		assertTrue(new String(activity.getAssets().open("index.html").readAllBytes()).contains("getSellingMap"));
		// MainActivity sets the WebView as its whole content, so it is the only child of
		// android.R.id.content.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView shadow = Shadows.shadowOf(webView);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
		JsObject bridge = (JsObject) shadow.getJavascriptInterface("jsObject");
		assertNotNull(bridge);
		ProgressDialog loading = activity.getWebViewClient().getProgDlg();
		loading.show();
		bridge.diaLogHide();
		assertFalse(loading.isShowing());
		shadow.setCanGoBack(true);
		bridge.goBack();
		// The bridge's goBack is expected to reach the WebView by way of the main looper, so the
		// looper is run before counting.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadow.getGoBackInvocations());

		pressBack(activity);
		// With history present and isBool true, back moves back in the WebView and the activity
		// stays open.
		assertFalse(activity.isFinishing());
		assertEquals(2, shadow.getGoBackInvocations());
		bridge.setBool();
		// After setBool, the same key press finishes the activity even though history remains.
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(MainActivity activity) {
		// Both down and up are sent because the default back handling finishes the activity on key
		// up, not on key down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
