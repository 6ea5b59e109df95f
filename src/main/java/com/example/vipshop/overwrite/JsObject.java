/*
 * Connects a WebView page to a remote shop service: most methods marked @JavascriptInterface put a
 * "service" name and its parameters into a map, send it with MyHttpClient.httpPost and return the
 * reply, and some turn the reply into HTML fragments for the page. All calls share session fields:
 * warehouse and warehouseName, the userID token sent as user_token, and the userAct account kept
 * in SharedPreferences. On a run that is not the first, and once a warehouse is known, the
 * constructor starts a background thread that loads the home menu into menuMap and pre-renders the
 * selling rows into sellingMap. getSellingMap then serves those rows from the cache, and
 * setWarehouse clears both caches and loads the menu again.
 */
package com.example.vipshop.overwrite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.example.vipshop.MainActivity;
import com.example.vipshop.net.MyHttpClient;
import com.example.vipshop.utils.Installation;
import com.example.vipshop.utils.MD5Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsObject {
	private MainActivity activity;
	private String tag = this.getClass().toString();
	/**
	 * Read from the "isFirstRun" preference with a default of true; this class only reads it, so
	 * the constructor's prefetch runs only after something else has stored false.
	 */
	private boolean isFirstRun = false;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private WebView webview;
	/**
	 * The first comma-separated part of the string from Installation.getWarehouse; it is sent as
	 * "warehouse" in catalogue, cart and order requests and stays null until a warehouse string
	 * has been resolved.
	 */
	private String warehouse;
	private String warehouseName;
	/**
	 * The login account, loaded lazily by getUserAct and written through setUserAct; coupon,
	 * favourable and mark requests send it as user_id, login_id or user_name.
	 */
	private String userAct;
	/**
	 * Scratch request map used only by getHomeJson; each call replaces it.
	 */
	private Map<String,String> map;
	/**
	 * The unfiltered area list from getCity, fetched once and then returned for the life of this
	 * object.
	 */
	private String area;
	/**
	 * The user_token from the login or register reply, sent with every user, cart and order
	 * request; it is null until login, and login resets it to null for a blacklisted account.
	 */
	private String userID;
	/**
	 * The childrenMenu array of the home entry; a non-null value tells getHomeJson the menu is
	 * already loaded.
	 */
	private JSONArray homeJson;
	/**
	 * Maps a menu key such as "today" or "last" to "parentId,id", the two ids that getSellingMap
	 * passes to sellingOfswitch.
	 */
	private Map<String,String> menuMap;
	/**
	 * Cache from menu key to a rendered HTML fragment; getSellingMap fills it and setWarehouse
	 * clears it.
	 */
	private Map<String,Object> sellingMap;
	private ProgressDialog progDlg;

	public JsObject(MainActivity activity,WebView view) {
		this.activity=activity;
		this.webview=view;
		// One private preferences file named "share" backs the cookie and account values, and
		// every write through the shared editor is committed at once.
		sharedPreferences=this.activity.getSharedPreferences("share", Context.MODE_PRIVATE);
		editor=sharedPreferences.edit();
		isFirstRun = sharedPreferences.getBoolean("isFirstRun",true);
		if(!isFirstRun){
			// The string must hold "code,name" with a comma; for example "A,B" gives warehouse "A"
			// and warehouseName "B".
			String str1=Installation.getWarehouse(warehouse,this.activity);
			if(str1!=null){
				warehouse=str1.split(",")[0];
				warehouseName = str1.split(",")[1];
			}
			if(warehouse!=null){
				// Network calls run on a separate thread, off the main thread. getHomeJson must go
				// first so menuMap holds the ids that the later getSellingMap calls look up. Rows
				// 2 to 5 match the show_div_N popups in the fragments. The first exception stops
				// the remaining fetches and is only logged.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							getHomeJson();
							getSellingMap("yesterday", 2);
							getSellingMap("last", 3);
							getSellingMap("tomorrow", 4);
							getSellingMap("beauty", 5);
						} catch (Exception e) {
							Log.e(tag, "数据抓取异常",e);
						}
					}
				}).start();
			}
		}
	}
	
	
	@JavascriptInterface
	public String getSellingMap(final String str,final int row) {
		String str1="";
		try {
			if(sellingMap==null || sellingMap.isEmpty()){
				sellingMap=new HashMap<String, Object>();
			}
			if(sellingMap.containsKey(str)){
				str1 = sellingMap.get(str).toString();
			}else{
				if("beauty".equals(str)){
					str1 = getBeauty();
				}else{
					// If the background menu load has not finished, this waits five seconds once.
					// A key that is still missing then throws, and the catch below shows the toast
					// and returns "".
					if(menuMap==null || menuMap.get(str)==null){
						Thread.sleep(5000);
					}
					// For example, if menuMap maps "last" to "10,25", this calls
					// sellingOfswitch("10", "25", 3).
					String[] st = menuMap.get(str).split(",");
					str1 = sellingOfswitch(st[0], st[1],row);
				}
				sellingMap.put(str, str1);
			}
		} catch (Exception e) {
			// The toast is posted to the UI thread because bridge calls arrive on a background
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "网络故障,数据加错误,请稍候再试", Toast.LENGTH_LONG).show();
				}
			});
			Log.e(tag, "数据抓取异常",e);
		}
		return str1;
	}
	/**
	 * 获取美妆图片
	 */
	@JavascriptInterface
	public String getBeauty() throws Exception{
		// Builds two HTML rows of discounted products and returns them joined; a "NO_DATA" reply
		// yields "".
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.brand.beauty.get");
		map.put("warehouse", warehouse);
		String str=MyHttpClient.httpPost(map, activity);
		if("NO_DATA".equals(str)){
			return "";
		}
		JSONArray ja = new JSONArray(str);
		// The first container also holds the hidden popup show_div_5, which the page can show over
		// a tile; 5 is the row number of this selection.
		String brandHtml = "<div class='images_container' style='height:190px;padding-top:52px;'>";
		brandHtml +="<div id='show_div_5' class='images_container_box' style='box-shadow: 0px 0px 40px 8px #0f0f0f;width:300px;height:204px;position:absolute; z-index:999;border:2px solid white;display:none'>";
		brandHtml +="<img style='width:300px;height:160px;'/>";
		brandHtml +="<div class='images_container_box_titlebox ellipsis' style='height:22px; line-height:22px; padding-left:5px;width:295px;'></div>";
		brandHtml +="<div class='images_container_box_title' style='width:295px;height:22px;line-height:22px;background-color:#0b0b0b;margin-top:0px'></div>";
		brandHtml +="</div>";
		String brandHtml1 = "<div class='images_container' style='padding-top:0px;padding-bottom:45px;height:190px;'>";
		int brandRow=0;
		for(int i = 0; i < ja.length(); i++){
			JSONObject json = ja.getJSONObject(i);
			String small_image = json.getString("small_image");
			String product_name = json.getString("product_name");
			String agio = json.getString("agio");
			// Items with no discount text are skipped without advancing brandRow, so tile ids stay
			// consecutive.
			if(agio==null || "<span></span>".equals(agio) || agio.isEmpty()){
				continue;
			}
			// An image name without "http" is treated as relative and prefixed with the brand
			// image base; full URLs are kept as they are.
			if(small_image.indexOf("http") ==-1){
				small_image = "http://img1.vipshop.com/upload/brand/"+small_image;
			}
			StringBuilder sbd = new StringBuilder("<div class='images_container_box' id='show_5_val_"+(brandRow+1)+"' url='" +small_image+ "'");
			sbd.append(" productId='"+json.getString("product_id")+"' timeTo='"+json.getString("end_time")+"' title='"+product_name+"'>");
			sbd.append("<div><img src='"+small_image+"'></div>");
			sbd.append("<div class='images_container_box_titlebox ellipsis' style='height:20px;line-height:20px;padding-left:5px;width:275px;font-size:16px'>"+product_name+"</div>");
			sbd.append("<div class='images_container_box_title' style='height:20px;line-height:20px;background-color:#0b0b0b;margin-top:0px'>");
			sbd.append("<span style='font-weight:bold;font-size:16px;'>￥"+json.getString("vipshop_price")+"</span>");
			sbd.append("<span style='text-decoration:line-through;'>&nbsp;￥"+json.getString("market_price")+"</span>");
			// agio is known to be non-empty here, so dropping its last character is always in
			// range; a fixed suffix follows it.
			sbd.append("<p><span style='font-weight:bold;font-size:16px;color:#D50080;'>&nbsp;"+agio.substring(0, (agio.length()-1))+"&nbsp;</span>折</p></div>");
			sbd.append("</div>");
			// Tiles alternate between rows: brandRow 0 goes to the top row with id show_5_val_1,
			// brandRow 1 to the bottom row with show_5_val_2, and so on.
			if(brandRow%2==0){
				brandHtml +=sbd.toString();
   		}else{
   			brandHtml1 +=sbd.toString();
   		}
			brandRow++;
	 	 }
		brandHtml +="</div>";
		brandHtml1 +="</div>";
		return brandHtml+brandHtml1;
	}
	/**
	 * 优惠券管理
	 * @param coupon_status 为空时查询 "3,1"
	 */
	@JavascriptInterface
	public String getCoupon(String coupon_status) throws Exception{
		 Map<String,String> map=new HashMap<String, String>();
		 map.put("service", "vipshop.user.coupon.get");
		 map.put("user_token", userID);
		 map.put("user_id", userAct);
		 map.put("size", "99");
		 map.put("offset", "0");
		// A null or blank status falls back to "3,1". Up to 99 coupons come back in one page
		// starting at offset 0.
		if(coupon_status==null || coupon_status.trim().isEmpty()){
			map.put("status", "3,1");
		}else{
			map.put("status", coupon_status);
		}
		 String str=MyHttpClient.httpPost(map, activity);
		 // "NO_DATA" is turned into "" so the page gets an empty string instead of the marker;
		 // getFavourable and getGiftcard do the same.
		 if("NO_DATA".equals(str)){
			 str="";
		 }
		return str;
	}
	/**
	 * 获取用户的优惠活动
	 */
	@JavascriptInterface
	public String getFavourable() throws Exception{
		 Map<String,String> map=new HashMap<String, String>();
		 map.put("service", "vipshop.user.favourables.get");
		 map.put("user_token", userID);
		 map.put("login_id", userAct);
		 String str=MyHttpClient.httpPost(map, activity);
		 if("NO_DATA".equals(str)){
			 str="";
		 }
		return str;
	}
	/**
	 * 唯品金余额查询
	 */
	@JavascriptInterface
	public String getGiftcard() throws Exception {
		 Map<String,String> map=new HashMap<String, String>();
		 map.put("service", "vipshop.user.giftcard.get");
		 map.put("user_token", userID);
		 map.put("login_id", userAct);
		 String str=MyHttpClient.httpPost(map, activity);
		 if("NO_DATA".equals(str)){
			 str="";
		 }
		return str;
	}
	/**
	 * 用户注册
	 */
	@JavascriptInterface
	public String register(String act,String pas,String sex) throws Exception{
		 Map<String,String> map=new HashMap<String, String>();
		 map.put("service", "vipshop.user.base.add");
		 map.put("login_id", act);
		 // The password is sent only as its MD5Util hash, and the birthday is a fixed value.
		 map.put("password", MD5Util.SharedMD5Util().Md5(pas));
		 map.put("gender", sex);
		 map.put("birthday", "18881119");
		 String str="";
		 try {
			str = MyHttpClient.httpPost(map, activity);
			// Returns "OK" only when the reply is JSON with a non-empty user_token, which also
			// becomes userID and stores the account. "USER_EXISTS" becomes a message. An empty
			// token returns the raw reply, and a reply that is not JSON, or has no token, is
			// logged and returned as it came.
			if("USER_EXISTS".equals(str)){
			 	return "用户已存在!";
			}
			JSONObject json = new JSONObject(str);
			userID = json.getString("user_token");
			if(!userID.isEmpty()){
				setUserAct(act);// 保存用户登录帐号
				return "OK";
			}
		} catch (Exception e) {
			Log.e(tag, "用户注册结果转换异常",e);
		}
		return str;
	}
	
	/**
	 * 获取当前品牌的类别
	 */
	@JavascriptInterface
	public String getCategory(String id) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.brand.category.get");
		map.put("brand_id", id);
		String str = MyHttpClient.httpPost(map, activity);
		if("NO_DATA".equals(str)){
			return "";
		}
		JSONArray ja = new JSONArray(str);
		StringBuilder stringBuilder = new StringBuilder();
		for(int i=0;i<ja.length();i++){
			JSONObject json = ja.getJSONObject(i);
			// Item ids are "cat_id_4" followed by the index, so the first is cat_id_40 and the
			// eleventh is cat_id_410.
			stringBuilder.append("<li id='cat_id_4"+i+"' cat_id='"+json.getString("cat_id")+"'>"+json.getString("cat_name")+"</li>");
		}
		return stringBuilder.toString();
	}
	/**
	 * 获取地址的城市
	 */
	@JavascriptInterface
	public String getCity(String pid,int sign) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.shop.areanew.get");
		// A null pid, or the literal text "null" as the page may pass it, asks for the top-level
		// list, which is cached in area. Otherwise sign picks the filter key: 1 for province, 2
		// for city, 3 for district. Any other sign sends no filter but still makes a fresh request
		// each time.
		if(pid!=null && !"null".equals(pid)){
			switch (sign) {
			case 1:
				map.put("province", pid);
				break;
			case 2:
				map.put("city", pid);
				break;
			case 3:
				map.put("district", pid);
				break;
			}
			return MyHttpClient.httpPost(map, activity);
		}else{
			if(area==null){
				area = MyHttpClient.httpPost(map, activity); 
			}
			return area;
		}
	}

/**
 * 修改购物车数量
 */
@JavascriptInterface
	public String updateCartUnm(String cartId,String num) throws Exception {
		// Uses the session token, unlike updateCart, which takes the token from its caller.
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.shop.cart.changenum");
		map.put("user_token", userID);
		map.put("cart_id", cartId);
		map.put("num", num);
		 return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * 删除购物车中数据
	 */
	@JavascriptInterface
	public String delCart(String sku_id) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.shop.cart.apiDelete");
		map.put("user_token", userID);
		// The SKU id is sent under the key size_id.
		map.put("size_id", sku_id);
		map.put("warehouse", warehouse);
		 return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * 获取明日上新数据
	 */
	@JavascriptInterface
	public String getTomorrow(String id,String children_id) throws Exception{
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "mobile.brand.sellingsoon.get");
		map.put("client_type", "android");
		map.put("warehouse", warehouse);
		map.put("menu_id", id);
		map.put("child_menu_id", children_id);
		// The installation UUID from getUUID goes out as mars_cid, as it does in getShopList and
		// sellingOfswitch.
		map.put("mars_cid", getUUID());
		map.put("app_version", "1.0");
		return MyHttpClient.httpPost(map, activity);
	}
	
	/**
	 * 用户登录
	 */
	@JavascriptInterface
	public String login(String loginId, String loginPs) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.user.base.login");
		map.put("login_id", loginId);
		map.put("password", MD5Util.SharedMD5Util().Md5(loginPs));
		String str="";
		try {
			str = MyHttpClient.httpPost(map, activity);
			// On success, loginId is stored as "userCookie" for getUserCookie and as the account
			// through setUserAct. A blacklist flag of "1" clears userID so no token stays active.
			// Parse failures are logged and the raw reply is returned.
			if("user not exists".equals(str)){
				return "用户不存在!";
			}
			
			JSONObject json = new JSONObject(str);
			userID = json.getString("user_token");
			if(!userID.isEmpty()){
				if("1".equals(json.getString("user_blacklist"))){
					userID=null;
					return "该用户是黑名单用户,请重新输入";
				}
				editor.putString("userCookie", loginId);
				editor.commit();
				setUserAct(loginId);// 保存用户登录帐号
				return "OK";
			}
		} catch (Exception e) {
			Log.e(tag, "用户登录结果转换异常,str:"+str,e);
		}
		return str;
	}
	/**
	 * js 获取本地客户登录cookie.
	 */
	@JavascriptInterface
	public String getUserCookie(){
		// Returns "" if no one has logged in or setUserID has since removed the cookie.
		return sharedPreferences.getString("userCookie", "");
	}
	
	/**
	 * 获取地址列表
	 */
	@JavascriptInterface
	public String getAddresses() throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.user.addresses.get");
		map.put("user_token", userID);
		 return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * 删除地址
	 */
	@JavascriptInterface
	public String delAddresses(String id) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.user.addresses.delete");
		map.put("user_token", userID);
		map.put("address_id", id);
		return MyHttpClient.httpPost(map, activity);
	}
	
	@JavascriptInterface
	public String locationCityCode(String id) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "global.util.location.city");
		map.put("city_id", id);
		String str=MyHttpClient.httpPost(map, activity);
		// Returns only the "warehouse" field of the reply, or "" if the reply is not JSON or has
		// no such field; this.warehouse is not changed here.
		try {
			JSONObject json = new JSONObject(str);
			str = json.getString("warehouse");
		} catch (Exception e) {
			Log.e(tag, "地址分仓获取失败,str:"+str,e);
			str="";
		}
		return str;
	}
	
	/**
	 * 添加或修改地址
	 * @param opt 0:添加,其他:修改
	 */
	@JavascriptInterface
	public String UIAddresses(int opt,String consignee,String area_id,String address,String mobile,String addressId) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		// opt 0 adds an address and ignores addressId; any other value updates the address given
		// by addressId. transport_day and postcode are always sent as fixed values.
		if(opt==0){//添加记录
			map.put("service", "vipshop.user.addresses.add");
		}else{//修改记录
			map.put("service", "vipshop.user.addresses.update");
			map.put("address_id", addressId);
		}
		map.put("user_token", userID);
		map.put("consignee", consignee);
		map.put("area_id", area_id);
		map.put("address", address);
		 map.put("mobile", mobile);
		 map.put("transport_day", "1");
		 map.put("postcode", "510000");
		 return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * 添加卡券信息
	 */
	@JavascriptInterface
	public String addCard(String cardNo) throws Exception{
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.user.favourable.add");
		map.put("user_token", userID);
		map.put("user_id", userAct);
		map.put("favourable_code", cardNo);
		String str =  MyHttpClient.httpPost(map, activity);
		// Returns the reply's "msg" text; a reply that is not JSON, or has no msg, becomes a fixed
		// failure message. Only httpPost itself can throw out of this method; activeCoupon below
		// works the same way.
		try {
			 JSONObject json = new JSONObject(str);
			 str=json.getString("msg");
		} catch (Exception e) {
			Log.e(tag, "激活优惠券失败,str:"+str,e);
			str="激活失败";
		}
		return str;
	}
	/**
	 * 激活优惠券
	 */
	@JavascriptInterface
	public String activeCoupon(String card_sn) throws Exception{
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "mobile.user.coupon.active");
		map.put("user_token", userID);
		map.put("user_id", userAct);
		map.put("coupon_sn", card_sn);
		String str =  MyHttpClient.httpPost(map, activity);
		try {
			 JSONObject json = new JSONObject(str);
			 str=json.getString("msg");
		} catch (Exception e) {
			Log.e(tag, "激活优惠券失败,str:"+str,e);
			str="激活失败";
		}
		return str;
	}
	
	/**
	 * 获取当前用户的订单集合
	 */
	@JavascriptInterface
	public String getUserOrder(String page,String status) throws Exception{
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.user.orders.get");
		map.put("user_token", userID);
		
		map.put("fields", "order_sn,money,order_status,order_status_name");
		// A null or empty status, and a null page, are left out of the request so the service's
		// defaults apply.
		if(status!=null && !status.isEmpty()){
			map.put("status", status);
		}
		if(page!=null){
			map.put("page",page );
		}
		String str=MyHttpClient.httpPost(map, activity);
		if("NO_DATA".equals(str)){
			return "";
		}
		try {
			JSONArray ja = new JSONArray(str);
			// Each order triggers one more request through getUserOrderDetail, so N orders cost
			// N+1 requests. The detail's "products" array is attached to the order as "detail".
			for (int i = 0; i < ja.length(); i++) {
					JSONObject json =ja.getJSONObject(i);
					JSONObject json1 = new JSONObject(getUserOrderDetail(json.getString("order_sn"),null));
					json.put("detail", json1.getJSONArray("products"));
			}
			return ja.toString();
		} catch (JSONException e) {
			// A malformed order list or detail shows a toast and returns "" instead of throwing.
			Toast.makeText(activity, "订单数据解析错误,请稍候再试", Toast.LENGTH_LONG).show();
		}
		return "";
	}
	/**
	 * 获取当前用户的基本信息
	 */
	@JavascriptInterface
	public String getMark() throws Exception{
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.user.baseinfo.getmark");
		map.put("user_name", userAct);
		return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * 获取用户钱包
	 */
	@JavascriptInterface
	public String getWallet() throws Exception{
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.user.wallet.summary");
		map.put("user_token", userID);
		return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * js 调用购物车的数据.
	 */
	@JavascriptInterface
	public String getCart() throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.shop.cart.getCart");
		map.put("user_token", userID);
		map.put("warehouse", warehouse);
		return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * 提交订单.
	 * @param favourableId "编号,类型",类型为1时按优惠券提交
	 */
	@JavascriptInterface
	public String addOrder(String addressId,String invoice,String transport_day,String pay_type,String cart_ids,String pmsHash,String favourableId) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.shop.order.add");
		map.put("user_token", userID);
		map.put("address_id", addressId);//地址
		// favourableId has the form "id,type". For example "123,1" sends coupon=123, and "123,2"
		// sends favourable_id=123. A null or blank value is passed through under favourable_id. A
		// non-blank value must contain a comma, or str[1] is out of range.
		if(favourableId==null || favourableId.trim().isEmpty()){
			map.put("favourable_id", favourableId);// 默认不使用优惠券
		}else{
			String[] str = favourableId.split(",");
			if("1".equals(str[1])){//使用优惠券时的key,coupon
				map.put("coupon", str[0]);
			}else{//活动时使用key,favourable_id
				map.put("favourable_id", str[0]);
			}
		}
		map.put("invoice", invoice);//是否使用发票
		map.put("transport_day", transport_day);
		map.put("pay_type", pay_type);
		map.put("warehouse", warehouse);
		map.put("cart_id", cart_ids);
		map.put("pms_hash", pmsHash);
		return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * 购物车数据添加.
	 */
	@JavascriptInterface
	public String addCart(String size_id,String brand_id,String product_id,String size_num) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.shop.cart.apiAdd");
		map.put("user_token", userID);
		map.put("size_id", size_id);
		map.put("brand_id", brand_id);
		map.put("product_id", product_id);
		map.put("size_num", size_num);
		map.put("warehouse", warehouse);
		return MyHttpClient.httpPost(map, activity);
	}

	/**
	 * 修改购物车数据.
	 * @param loginId 作为user_token提交
	 */
	@JavascriptInterface
	public String updateCart(String loginId,String cartId,String num) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.shop.cart.changenum");
		// The token comes from the caller's loginId, not from userID.
		map.put("user_token", loginId);
		map.put("cart_id", cartId);
		map.put("num", num);
		return MyHttpClient.httpPost(map, activity);
	}
	@JavascriptInterface
	public String getUserOrderDetail(String order_sn,String overview) throws Exception{
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.user.order.get");
		map.put("user_token", userID);
		map.put("order_sn", order_sn);
		// overview is sent only when non-null; getUserOrder passes null.
		if(overview!=null){
			map.put("overview", overview);
		}
		return MyHttpClient.httpPost(map, activity);
	}
	
	/**
	 * 取消或确认订单
	 * @param status 1:取消,22或44:确认
	 */
	@JavascriptInterface
	public String cancelUserOrder(String order_sn,int status) throws Exception{
		Map<String,String> map=new HashMap<String, String>();
		// Status 1 cancels the order and 22 or 44 confirms it. Any other value returns a message
		// without sending a request.
		if(status==1){
			map.put("service", "vipshop.user.order.cancel");
		}else if(status==22 || status==44){
			map.put("service", "vipshop.user.order.confirm");
		}else{
			return "未发现操作请求!";
		}
		map.put("user_token", userID);
		map.put("order_sn", order_sn);
		return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * 获取商品的详细资料.
	 */
	@JavascriptInterface
	public String shopDetail(String product_id) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.brand.product.get");
		map.put("product_id", product_id);
		return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * 抓取对应商品的尺寸.
	 */
	@JavascriptInterface
	public String getShopSize(String product_id) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.product.sku.get");
		map.put("product_id", product_id);
		return MyHttpClient.httpPost(map, activity);
	}
	/**
	 * 商品列表页
	 */
	@JavascriptInterface
	public String getShopList(String id,String sort,String filter_stock,String page,String cat_id,String title){
		
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "vipshop.brand.products.get");
		map.put("page_size", "99");
		map.put("brand_id", id);
		map.put("mars_cid", getUUID());
		// Null sort, filter_stock and page default to "0", "0" and "1", a null cat_id is left out,
		// and up to 99 products are fetched.
		map.put("sort", sort==null? "0":sort);
		map.put("filter_stock", filter_stock==null? "0":filter_stock);
		map.put("page", page==null? "1":page);
		if(cat_id!=null){
			map.put("cat_id", cat_id);
		}
		try {
			String str=MyHttpClient.httpPost(map, activity);
			JSONObject json =new JSONObject(str);
			JSONArray ja=json.getJSONArray("products");
			// The leading block is an empty detail template whose shopImg, shopName, shopPrice and
			// shopAgio elements the page fills in. Each product card after it carries its data as
			// attributes on the image shop_img_N, numbered from 1.
			StringBuilder stringBuilder=new StringBuilder("<div id='shopDiv' class='content-menu'><img id='shopImg' class='imgDiv' style='width:230px;height:290px'>");
			stringBuilder.append("<div class='content-text'><div class='ellipsis logo_texe' style='margin:6px 0px;color:#B5B5B5;font:16px;'>&nbsp;"+title+"</div>");
			stringBuilder.append("<div class='ellipsis' style='height:30px;' id='shopName'></div>");
			stringBuilder.append("<div style='margin-left:0px'><div style='float:left;margin-bottom: 15px'>");
			stringBuilder.append("<span style='font-weight:bold;font-size:24px;' id='shopPrice'></span><br/>");
			stringBuilder.append("<span style='text-decoration:line-through;' id='shopPrice1'></span>");
			stringBuilder.append("</div><div class='content-text-agio' id='shopAgio'></div></div></div></div>");
			for(int i=0;i<ja.length();i++){
				JSONObject json1=ja.getJSONObject(i);
				String product_name=json1.getString("product_name");
				String vipshop_price = json1.getString("vipshop_price");
				String market_price = json1.getString("market_price");
				String agio = json1.getString("agio");
				stringBuilder.append("<div class='content-menu'><div class='imgDiv'>");
				stringBuilder.append("<img id='shop_img_"+(i+1)+"' productId='"+json1.getString("product_id")+"' price='"+vipshop_price);
				stringBuilder.append("' price1='"+market_price+"' agio='"+agio+"' alt='"+product_name+"' src='"+json1.getString("small_image")+"'/></div>");
				stringBuilder.append("<div class='content-text'><div class='ellipsis logo_texe' style='margin:6px 0px;color:#B5B5B5;font-size:16px;'>&nbsp;"+title+"</div>");
				stringBuilder.append("<div class='ellipsis' style='height:30px;'>"+product_name+"</div><div style='margin-left:0px'>");
				stringBuilder.append("<div style='float:left;margin-bottom: 15px'><span style='font-weight:bold;font-size:24px;'>￥");
				stringBuilder.append(vipshop_price+"</span><br/><span style='text-decoration:line-through;'>￥"+market_price+"</span></div>");
				stringBuilder.append("<div class='content-text-agio'>"+agio+"</div></div></div></div>");
			}
			return stringBuilder.toString();
		} catch (Exception e) {
			Log.e(tag, "商品列表数据请求错误",e);
			Toast.makeText(activity, "商品列表数据请求错误", Toast.LENGTH_LONG).show();
		}
		return "";
	}
	/**
	 * 获取品牌特卖数据并生成页面片段
	 */
	@JavascriptInterface
	public synchronized String sellingOfswitch(String id,String children_id,int row) throws Exception {
		Map<String,String> map=new HashMap<String, String>();
		map.put("service", "multsupplier.brand.sellingOfswitch.get");
		map.put("client", "android");
		map.put("warehouse", warehouse);
		map.put("menu_id", id);
		map.put("child_menu_id", children_id);
		map.put("mars_cid", getUUID());
		map.put("app_version", "1.0");
		 map.put("width", "1280");
		 map.put("height", "720");
		 map.put("net", "WIFI");
		String str=MyHttpClient.httpPost(map, activity);
		JSONObject json = new JSONObject(str);
		JSONArray ja = json.getJSONArray("data");
		String brandHtml = "<div class='images_container'>";
		brandHtml +="<div id='show_div_"+row+"' class='images_container_box' style='box-shadow: 0px 0px 40px 8px #0f0f0f;width:300px;height:184px;position:absolute; z-index:999;border:2px solid white;display:none'>";
		brandHtml +="<img style='width:300px;height:150px;'/>";
		brandHtml +="<div class='images_container_box_titlebox'></div>";
		brandHtml +="<div class='images_container_box_title'></div>";
		brandHtml +="</div>";
		String brandHtml1 = "<div class='images_container' style='padding-top:0px;padding-bottom:55px'>";
		int brandRow=0;
		for(int i = 0; i < ja.length(); i++){
			JSONObject json1 = ja.getJSONObject(i);
			String mobile_image_one = json1.getString("mobile_image_one");
			String brand_name = json1.getString("brand_name");
			String agio = json1.getString("agio");
			// Row 4 keeps brands that have no discount text; every other row drops them, and
			// skipped brands do not use up an id.
			if(row!=4 && (agio==null || "<span></span>".equals(agio)|| agio.isEmpty())){//不等于明日上新并且无折扣的时候不显示.
				continue;
			}
			if(mobile_image_one.indexOf("http") ==-1){
				mobile_image_one = "http://img1.vipshop.com/upload/brand/"+mobile_image_one;
			}
			// The brand id, image URL, end time and pms tip are stored as attributes so the page
			// can read them when a tile is chosen.
			StringBuilder sbd = new StringBuilder("<div class='images_container_box' id='show_"+row+"_val_"+(brandRow+1)+"' brandId='"+json1.getString("brand_id")+"' url='" +mobile_image_one+
 					   "' timeTo='"+json1.getString("sell_time_to")+"' pms='"+json1.getString("pms_activetips")+"' title='"+brand_name+"'>");
			sbd.append("<img src='"+mobile_image_one+"'><div class='images_container_box_titlebox'></div>");
			sbd.append("<div class='images_container_box_title'>");
			sbd.append("<p style='float:left;width:180px;' class='ellipsis'>");
			sbd.append(brand_name);
			sbd.append("</p><p class='agio'>"+agio+"</p></div></div>");
			if(brandRow%2==0){
				brandHtml +=sbd.toString();
	 		}else{
	 			brandHtml1 +=sbd.toString();
	 		}
			brandRow++;
		}
		brandHtml +="</div>";
		brandHtml1 +="</div>";
		return brandHtml+brandHtml1;
	}
	
	@JavascriptInterface
	public String getWarehouse() throws ClientProtocolException, JSONException, IOException{
		// Passes null as the code and refreshes both warehouse fields when a string comes back. It
		// returns the current warehouse, which can still be null.
		String str=Installation.getWarehouse(null,activity);
		if(str!=null){
			warehouse=str.split(",")[0];
			warehouseName = str.split(",")[1];
		}
		return warehouse;
	}
	
	/**
     * 获取本机的公网IP
     */
    @JavascriptInterface
    public String GetNetIp(){
        String IP = "";
	try {
		// The first reply is cut to its first {...} block and its "cip" field is read. If that
		// reply is empty, a second service is asked, and the text runs from two characters after
		// the first "(" to the first `",`, so a reply like `f("a.b.c.d",…)` gives a.b.c.d. Every
		// failure leaves IP as "".
		IP = MyHttpClient.httpGet("http://pv.sohu.com/cityjson");
		if("".equals(IP)){
			IP = MyHttpClient.httpGet("http://counter.sina.com.cn/ip");
            IP=IP.substring(IP.indexOf("(") + 2, IP.indexOf("\","));
		}else{
			IP=IP.substring(IP.indexOf("{"), IP.indexOf("}")+1);
			JSONObject json=new JSONObject(IP);
				IP=json.getString("cip");
		}
	} catch (ClientProtocolException e) {
		e.printStackTrace();
	} catch (Exception e) {
		IP = "";
		e.printStackTrace();
	}
        Log.d(tag, "IP:"+IP);
        return IP;
    }
	/**
     * 获取本机IP
     */
    @JavascriptInterface
    public String getLocalIpAddress() {
    	String ipaddress = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // Walks every address of every interface and keeps the last non-loopback one seen,
            // which may be IPv4 or IPv6. It returns "" if there is none or the listing fails.
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress()) {
                    	ipaddress = ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("WifiPreference IpAddress", ex.toString());
        }
        return ipaddress;
 }
	/**
	 * 获取UUID
	 */
	@JavascriptInterface
	public String getUUID(){
		return Installation.getUUID(activity);
	}
	//------------------------JSinterface,界面交互类接口--------------------------------------------
	/**
	 * 加载对话框
	 */
	@JavascriptInterface
	public void diaLogShow(){
		// One dialog is created on first use and reused on every later call.
		if(progDlg==null){
			progDlg=new ProgressDialog(activity); 
			progDlg.setMessage("请稍候,正在加载...");
		}
		progDlg.show();
	}
	/**
	 * 隐藏对话框
	 */
	@JavascriptInterface
	public void diaLogHide(){
		if(progDlg!=null){
			progDlg.dismiss();
		}else{
			// If this class never created a dialog, it dismisses the one held by the activity's
			// WebViewClient instead.
			activity.getWebViewClient().getProgDlg().dismiss();
		}
	}
	
	@JavascriptInterface
	public void goBack() {
		// WebView methods must run on the WebView's own thread, and bridge calls do not, so
		// navigation is posted to it; goForward below does the same.
		webview.post(new Runnable() {
			@Override
			public void run() {
				webview.goBack();
			}
		});
		
	}
	
	@JavascriptInterface
	public void goForward() {
		webview.post(new Runnable() {
			@Override
			public void run() {
				webview.goForward();
			}
		});
		
	}
	/**
	 * 修改Bool值
	 */
	@JavascriptInterface
	public void setBool(){
		// Only clears the activity's isBool flag; what the flag controls is up to MainActivity.
		activity.isBool = false;
	}
	
	/**
	 * 设定当前仓库信息
	 * @param warehouse
	 */
	@JavascriptInterface
	public void setWarehouse(String warehouse){
		// Resolves the code passed in through Installation and then reloads on a background
		// thread. Clearing homeJson makes getHomeJson fetch the menu for the new warehouse, and
		// clearing sellingMap drops rows built for the old one. Only "today" is pre-rendered
		// again; the other rows are rebuilt when first asked for.
		String str=Installation.getWarehouse(warehouse,activity);
		if(str!=null){
			this.warehouse=str.split(",")[0];
			this.warehouseName = str.split(",")[1];
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					homeJson=null;
					sellingMap=null;
					getHomeJson();
				} catch (Exception e) {
					Log.e(tag, "数据抓取异常",e);
				}
			}
		}).start();
	}
	@JavascriptInterface
	public String getWarehouseName(){
		return this.warehouseName;
	}
	
	@JavascriptInterface
	public String getUserAct(){
		// Loaded from preferences once; returns "" if no account was ever stored.
		if(userAct==null){
			userAct = sharedPreferences.getString("userAct", "");
		}
		return userAct;
	}
	public void setUserAct(String userAct){
		editor.putString("userAct", userAct);
		editor.commit();
		this.userAct=userAct;
	}
	@JavascriptInterface
	public void onBackPressed(){
		// Ends the whole process instead of navigating back.
		System.exit(0);
	}

	@JavascriptInterface
	public String getUserID() {
		return userID;
	}

	@JavascriptInterface
	public void setUserID(String userID) {
		// Always logs out the stored cookie by blanking it, removing it and committing, then
		// replaces the token; passing null leaves no active token.
		editor.putString("userCookie", "");//退出登陆状态
		editor.remove("userCookie");
		editor.commit();
		this.userID = userID;
	}
	
	/**
	 * Does nothing once homeJson is set. Otherwise it fetches the menu, takes the first top-level
	 * entry named 首页 and maps each child to "parentId,id" in menuMap. Known labels are turned into
	 * the keys tomorrow, today, yesterday, last and beauty, and any other child keeps its own
	 * name. If no entry matches, homeJson stays null and the next call tries again.
	 */
	private void getHomeJson() throws Exception{
			if(homeJson == null){
				map=new HashMap<String, String>();
				map.put("service", "platform_mobile_menu_get");
				map.put("client_type", "android");
				map.put("warehouse", warehouse);
				map.put("app_version", "1.0");
				map.put("user_sign", "A1");
				map.put("gzip", "1");
				map.put("app_name", "xiaomi_android");
				String str = MyHttpClient.httpPost(map, activity);
				JSONArray jsonArray = new JSONArray(str);
				JSONObject json;
				if(jsonArray!=null && jsonArray.length()>0){
					for(int i=0;i<jsonArray.length();i++){
						json = jsonArray.getJSONObject(i);
						String name = json.getString("name");
						if("首页".equals(name)){
							homeJson=json.getJSONArray("childrenMenu");
							menuMap=new HashMap<String, String>();
							// An empty child list alerts the page through a posted javascript: URL
							// and throws, so the constructor's thread stops before the other rows.
							if(homeJson.length()<=0){
								webview.post(new Runnable() {
									@Override
									public void run() {
										webview.loadUrl("javascript:alert('本应用数据维护中,请移步至 www.vip.com 进行购物!')");
									}
								});
								throw new Exception("菜单项数据无返回");
							}
								for(int j=0;j<homeJson.length();j++){
									json = homeJson.getJSONObject(j);
									String id = json.getString("id");
									name = json.getString("name");
									if("即将上线".equals(name)){
										name="tomorrow";
									}else if("最新上线".equals(name)){
										name="today";
									}else if("昨日上线".equals(name) || name.contains("昨日上")){
										name="yesterday";
									}else if("最后疯抢".equals(name)){
										name="last";
									}else if("美妆精选".equals(name)){
										name="beauty";
									}
									menuMap.put(name, json.getString("parentId")+","+id);
									// The "today" entry is already in menuMap at this point, so
									// row 1 is rendered and cached at once, while the menu is
									// still being built.
									if("today".equals(name)){
										//获取当日上新的数据
										getSellingMap(name,1);
									}
								}
							return ;
						}
					}
				}
			}
	}
	
}
