/*
 * Sends the app's shop requests through one static Apache HttpClient shared by every call;
 * HttpClients.createSystem makes it honour JVM properties such as http.proxyHost. httpPost
 * form-encodes its map as UTF-8 and posts it to the vipshop.api address, while httpGet fetches a
 * whole URL. Both block the caller and pass connection failures up as IOException.
 */
package com.example.vipshop.net;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 商城接口的HTTP访问,接口地址取系统属性 vipshop.api
 */
public class MyHttpClient {
	private static final HttpClient client = HttpClients.createSystem();

	public static String httpPost(Map<String,String> map, Context context) throws ClientProtocolException, IOException {
		// The property is read on every call, so setting vipshop.api later redirects the requests
		// that follow; if it is unset, they go to localhost:8080.
		HttpPost post = new HttpPost(System.getProperty("vipshop.api", "http://localhost:8080/"));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String,String> entry : map.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
	}

	public static String httpGet(String url) throws ClientProtocolException, IOException {
		HttpResponse response = client.execute(new HttpGet(url));
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		// The body is read whatever the status, but any status other than 200, such as 404, gives
		// empty text instead of an error.
		return response.getStatusLine().getStatusCode() == 200 ? body : "";
	}
}
