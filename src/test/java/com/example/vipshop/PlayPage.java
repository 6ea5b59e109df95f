/*
 * Turns each line of the calls file into a reflective call, where the first word names a bridge
 * method and the rest are its arguments, split on whitespace. Every @JavascriptInterface method
 * with that name and that many parameters is called, so a line may match several overloads or
 * none. A line that matches none, such as a blank one, prints nothing.
 */
package com.example.vipshop;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.example.vipshop.overwrite.JsObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stub.ShopStub;

/**
 * The start: the shop stand-in, then MainActivity; plays the page's part by calling the bridge it registered,
 * one call a line of the file named by -Dcalls ("getCity null 0"), and prints each result.
 * Not a test: run it with mvn -B -q test -Dtest=PlayPage -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PlayPage {
	@Test
	public void play() throws Exception {
		ShopStub.start();
		Object bridge = bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			String[] words = line.trim().split("\\s+");
			for (Method method : bridge.getClass().getMethods()) {
				if (method.getName().equals(words[0]) && method.isAnnotationPresent(JavascriptInterface.class)
						&& method.getParameterCount() == words.length - 1) {
					Object[] args = new Object[words.length - 1];
					for (int i = 0; i < args.length; i++) {
						boolean number = method.getParameterTypes()[i] == int.class;
						// The word null passes null. Other words are passed as strings, or parsed
						// for int parameters, where a non-number throws NumberFormatException and
						// ends the run.
						args[i] = "null".equals(words[i + 1]) ? null : number ? Integer.valueOf(words[i + 1]) : words[i + 1];
					}
					Object result;
					try {
						result = method.invoke(bridge, args);
					} catch (InvocationTargetException e) {
						// An exception thrown by the bridge is printed as the result instead of
						// stopping the run.
						result = e.getCause();
					}
					System.out.println("> " + line + "\n" + result);
				}
			}
		}
	}

	/** The bridge that MainActivity registered for its page. */
	public static JsObject bridge(MainActivity activity) {
		// The WebView is the only child of the content view, and Robolectric's shadow returns the
		// object registered under jsObject.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (JsObject) Shadows.shadowOf(webView).getJavascriptInterface("jsObject");
	}
}
