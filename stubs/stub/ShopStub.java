/*
 * Stand-in for the shop's HTTP API, which can't be had here: a loopback server with in-memory state and
 * its catalog in stubs/shop.json. Proxied through it, it also answers GetNetIp's public-IP lookup.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopStub {
	private static ShopStub started;
	/** The services asked for, in order. */
	public final List<String> served = Collections.synchronizedList(new ArrayList<String>());
	private final JSONObject data;
	private final Map<String,JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<String,JSONObject> tokens = new HashMap<String, JSONObject>();
	private int next = 1;

	private ShopStub(JSONObject data) throws JSONException {
		this.data = data;
		for (JSONObject user : list(data.getJSONArray("users"))) {
			addUser(user);
		}
	}

	/** Starts the stub once, on a loopback port, and points the app's API setting and the JVM's proxy at it. */
	public static synchronized ShopStub start() throws Exception {
		if (started == null) {
			started = new ShopStub(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/shop.json")), StandardCharsets.UTF_8)));
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", started::handle);
			server.start();
			String port = String.valueOf(server.getAddress().getPort());
			System.setProperty("vipshop.api", "http://localhost:" + port + "/");
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", port);
		}
		return started;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			if ("/cityjson".equals(exchange.getRequestURI().getPath())) {
				// The lookup answers with the address the request came from and a fixed city name.
				// Because requests reach this server over the loopback proxy, that address is a
				// local one. A real public-IP lookup instead reports the caller's public address
				// and its actual location.
				String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
				body = "var returnCitySN = " + new JSONObject().put("cip", ip).put("cname", "本机") + ";";
			} else {
				Map<String,String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				served.add(form.get("service"));
				body = answer(form);
				if (body == null) {
					status = 404;
					body = "UNKNOWN_SERVICE";
				}
			}
		} catch (Exception e) {
			status = 500;
			body = e.toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String,String> form(String body) {
		Map<String,String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (!pair.isEmpty()) {
				form.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? null : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private String answer(Map<String,String> f) throws JSONException {
		String service = String.valueOf(f.get("service"));
		switch (service) {
		case "platform_mobile_menu_get":
			return data.getJSONObject("warehouses").has(String.valueOf(f.get("warehouse"))) ? data.getJSONArray("menus").toString() : "NO_DATA";
		case "multsupplier.brand.sellingOfswitch.get":
		case "mobile.brand.sellingsoon.get":
			return new JSONObject().put("data", brands(f.get("child_menu_id"), f.get("warehouse"))).toString();
		case "vipshop.brand.beauty.get": {
			JSONArray beauty = new JSONArray();
			for (JSONObject brand : list(brands(childMenu("美妆精选"), f.get("warehouse")))) {
				for (JSONObject product : products(brand.getString("brand_id"))) {
					beauty.put(new JSONObject(product.toString()).put("end_time", brand.getString("sell_time_to")));
				}
			}
			return noData(beauty);
		}
		case "vipshop.brand.category.get": {
			JSONArray categories = new JSONArray();
			List<String> ids = new ArrayList<String>();
			for (JSONObject product : products(f.get("brand_id"))) {
				if (!ids.contains(product.getString("cat_id"))) {
					ids.add(product.getString("cat_id"));
					categories.put(new JSONObject().put("cat_id", product.getString("cat_id")).put("cat_name", product.getString("cat_name")));
				}
			}
			return noData(categories);
		}
		case "vipshop.brand.products.get": {
			List<JSONObject> products = new ArrayList<JSONObject>();
			for (JSONObject product : products(f.get("brand_id"))) {
				if ((f.get("cat_id") == null || f.get("cat_id").equals(product.getString("cat_id")))
						&& (!"1".equals(f.get("filter_stock")) || stock(product) > 0)) {
					products.add(product);
				}
			}
			Comparator<JSONObject> byPrice = Comparator.comparingDouble(p -> p.optDouble("vipshop_price"));
			if ("1".equals(f.get("sort"))) {
				products.sort(byPrice);
			} else if ("2".equals(f.get("sort"))) {
				products.sort(byPrice.reversed());
			}
			int size = Integer.parseInt(f.get("page_size"));
			return new JSONObject().put("products", slice(products, (Integer.parseInt(f.get("page")) - 1) * size, size)).toString();
		}
		case "vipshop.brand.product.get":
		case "vipshop.product.sku.get": {
			JSONObject product = find(data.getJSONArray("products"), "product_id", f.get("product_id"));
			return product == null ? "NO_DATA" : service.endsWith("sku.get") ? product.getJSONArray("sizes").toString() : product.toString();
		}
		case "vipshop.shop.areanew.get": {
			String id = f.get("province") != null ? f.get("province") : f.get("city") != null ? f.get("city") : f.get("district");
			JSONArray areas = data.getJSONArray("areas");
			if (id != null) {
				JSONObject area = area(areas, id);
				areas = area == null ? new JSONArray() : area.optJSONArray("children");
			}
			JSONArray answer = new JSONArray();
			for (JSONObject area : list(areas == null ? new JSONArray() : areas)) {
				answer.put(new JSONObject().put("id", area.getString("id")).put("name", area.getString("name")));
			}
			return answer.toString();
		}
		case "global.util.location.city":
			for (JSONObject province : list(data.getJSONArray("areas"))) {
				if (area(province.getJSONArray("children"), String.valueOf(f.get("city_id"))) != null) {
					return new JSONObject().put("warehouse", province.getString("warehouse")).toString();
				}
			}
			return "NO_DATA";
		default:
			return account(service, f);
		}
	}

	private String account(String service, Map<String,String> f) throws JSONException {
		switch (service) {
		case "vipshop.user.base.add":
			if (users.containsKey(f.get("login_id"))) {
				return "USER_EXISTS";
			}
			return new JSONObject().put("user_token", token(addUser(new JSONObject().put("login_id", f.get("login_id"))
					.put("password", f.get("password")).put("gender", f.get("gender")).put("birthday", f.get("birthday"))))).toString();
		case "vipshop.user.base.login": {
			JSONObject user = users.get(f.get("login_id"));
			if (user == null) {
				return "user not exists";
			}
			if (!user.getString("password").equals(f.get("password"))) {
				return "password error";
			}
			return new JSONObject().put("user_token", token(user)).put("user_blacklist", user.getString("user_blacklist")).toString();
		}
		case "vipshop.user.baseinfo.getmark": {
			JSONObject user = users.get(f.get("user_name"));
			return user == null ? "user not exists" : new JSONObject(user, new String[] {"login_id", "gender", "birthday"}).toString();
		}
		}
		JSONObject user = tokens.get(f.get("user_token"));
		if (user == null) {
			return f.containsKey("user_token") ? "INVALID_USER_TOKEN" : null;
		}
		JSONArray coupons = user.getJSONArray("coupons");
		JSONArray addresses = user.getJSONArray("addresses");
		JSONArray cart = user.getJSONArray("cart");
		JSONArray orders = user.getJSONArray("orders");
		switch (service) {
		case "vipshop.user.wallet.summary": {
			double giftcardMoney = 0;
			for (JSONObject giftcard : list(user.getJSONArray("giftcards"))) {
				giftcardMoney += giftcard.getDouble("money");
			}
			int usable = 0;
			for (JSONObject coupon : list(coupons)) {
				usable += "1".equals(coupon.getString("status")) ? 1 : 0;
			}
			return new JSONObject().put("giftcard_money", giftcardMoney).put("coupon_num", usable).toString();
		}
		case "vipshop.user.giftcard.get":
			return noData(user.getJSONArray("giftcards"));
		case "mobile.user.coupon.active":
			return give(data.getJSONArray("coupons"), "coupon_sn", f.get("coupon_sn"), coupons);
		case "vipshop.user.favourable.add":
			return give(data.getJSONArray("favourables"), "favourable_code", f.get("favourable_code"), user.getJSONArray("favourables"));
		case "vipshop.user.coupon.get": {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject coupon : list(coupons)) {
				if (("," + f.get("status") + ",").contains("," + coupon.getString("status") + ",")) {
					found.add(coupon);
				}
			}
			return noData(slice(found, Integer.parseInt(f.get("offset")), Integer.parseInt(f.get("size"))));
		}
		case "vipshop.user.favourables.get":
			return noData(user.getJSONArray("favourables"));
		case "vipshop.user.addresses.get":
			return addresses.toString();
		case "vipshop.user.addresses.add":
		case "vipshop.user.addresses.update": {
			JSONObject address = service.endsWith("add") ? new JSONObject().put("address_id", String.valueOf(next++))
					: find(addresses, "address_id", f.get("address_id"));
			if (address == null) {
				return "NO_ADDRESS";
			}
			for (String key : new String[] {"consignee", "area_id", "address", "mobile", "transport_day", "postcode"}) {
				address.put(key, f.get(key));
			}
			if (service.endsWith("add")) {
				addresses.put(address);
			}
			return address.toString();
		}
		case "vipshop.user.addresses.delete":
			remove(addresses, "address_id", f.get("address_id"));
			return addresses.toString();
		case "vipshop.shop.cart.apiAdd": {
			JSONObject product = find(data.getJSONArray("products"), "product_id", f.get("product_id"));
			JSONObject size = product == null ? null : find(product.getJSONArray("sizes"), "size_id", f.get("size_id"));
			if (size == null) {
				return "NO_PRODUCT";
			}
			JSONObject line = find(cart, "size_id", f.get("size_id"));
			int num = Integer.parseInt(f.get("size_num")) + (line == null ? 0 : line.getInt("num"));
			if (num > size.getInt("stock")) {
				return "STOCK_NOT_ENOUGH";
			}
			if (line == null) {
				line = new JSONObject().put("cart_id", String.valueOf(next++)).put("size_id", f.get("size_id")).put("brand_id", f.get("brand_id"))
						.put("product_id", f.get("product_id")).put("product_name", product.getString("product_name")).put("price", product.getDouble("vipshop_price"));
				cart.put(line);
			}
			return line.put("num", num).toString();
		}
		case "vipshop.shop.cart.changenum": {
			JSONObject line = find(cart, "cart_id", f.get("cart_id"));
			if (line == null) {
				return "NO_CART";
			}
			JSONObject product = find(data.getJSONArray("products"), "product_id", line.getString("product_id"));
			if (Integer.parseInt(f.get("num")) > find(product.getJSONArray("sizes"), "size_id", line.getString("size_id")).getInt("stock")) {
				return "STOCK_NOT_ENOUGH";
			}
			return line.put("num", Integer.parseInt(f.get("num"))).toString();
		}
		case "vipshop.shop.cart.apiDelete":
			remove(cart, "size_id", f.get("size_id"));
			// fall through: answers the cart
		case "vipshop.shop.cart.getCart":
			return new JSONObject().put("lines", cart).put("total", money(cart)).toString();
		case "vipshop.shop.order.add": {
			JSONArray products = new JSONArray();
			for (String id : String.valueOf(f.get("cart_id")).split(",")) {
				JSONObject line = find(cart, "cart_id", id);
				if (line == null) {
					return "NO_CART";
				}
				products.put(line);
			}
			JSONObject address = find(addresses, "address_id", f.get("address_id"));
			if (address == null) {
				return "NO_ADDRESS";
			}
			double money = money(products);
			if (f.get("coupon") != null) {
				JSONObject coupon = find(coupons, "coupon_sn", f.get("coupon"));
				if (coupon == null || !"1".equals(coupon.getString("status"))) {
					return "COUPON_NOT_USABLE";
				}
				money -= coupon.getDouble("money");
				coupon.put("status", "2");
			}
			for (JSONObject line : list(products)) {
				remove(cart, "cart_id", line.getString("cart_id"));
			}
			JSONObject order = new JSONObject().put("order_sn", String.valueOf(next++)).put("money", money).put("order_status", "1")
					.put("order_status_name", "待付款").put("address", address).put("products", products);
			for (String key : new String[] {"favourable_id", "invoice", "transport_day", "pay_type", "warehouse", "pms_hash"}) {
				order.put(key, f.get(key));
			}
			orders.put(order);
			return new JSONObject(order, new String[] {"order_sn", "money"}).toString();
		}
		case "vipshop.user.orders.get": {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject order : list(orders)) {
				if (f.get("status") == null || f.get("status").equals(order.getString("order_status"))) {
					found.add(new JSONObject(order, new String[] {"order_sn", "money", "order_status", "order_status_name"}));
				}
			}
			return noData(slice(found, (Integer.parseInt(f.getOrDefault("page", "1")) - 1) * 10, 10));
		}
		case "vipshop.user.order.get":
		case "vipshop.user.order.cancel":
		case "vipshop.user.order.confirm": {
			JSONObject order = find(orders, "order_sn", f.get("order_sn"));
			if (order == null) {
				return "NO_ORDER";
			}
			if (service.endsWith("cancel")) {
				order.put("order_status", "97").put("order_status_name", "已取消");
			} else if (service.endsWith("confirm")) {
				order.put("order_status", "60").put("order_status_name", "已签收");
			}
			return order.toString();
		}
		default:
			return null;
		}
	}

	private JSONObject addUser(JSONObject user) throws JSONException {
		for (String key : new String[] {"giftcards", "coupons", "favourables", "addresses", "cart", "orders"}) {
			if (!user.has(key)) {
				user.put(key, new JSONArray());
			}
		}
		users.put(user.getString("login_id"), user.put("user_blacklist", user.optString("user_blacklist", "0")));
		return user;
	}

	private String token(JSONObject user) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		return token;
	}

	/** Gives the user the coupon or offer of that code, once; answers why not otherwise. */
	private static String give(JSONArray offers, String key, String code, JSONArray owned) throws JSONException {
		JSONObject offer = find(offers, key, code);
		if (offer == null || find(owned, key, code) != null) {
			return new JSONObject().put("msg", offer == null ? "卡号不存在" : "已经激活过").toString();
		}
		owned.put(new JSONObject(offer.toString()).put("status", "1"));
		return new JSONObject().put("msg", "激活成功").toString();
	}

	private static double money(JSONArray lines) throws JSONException {
		double money = 0;
		for (JSONObject line : list(lines)) {
			money += line.getDouble("price") * line.getInt("num");
		}
		return money;
	}

	private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
		for (JSONObject object : list(array)) {
			if (object.getString(key).equals(value)) {
				return object;
			}
		}
		return null;
	}

	private static void remove(JSONArray array, String key, String value) throws JSONException {
		for (int i = array.length() - 1; i >= 0; i--) {
			if (array.getJSONObject(i).getString(key).equals(value)) {
				array.remove(i);
			}
		}
	}

	private JSONArray brands(String childMenu, String warehouse) throws JSONException {
		JSONArray brands = new JSONArray();
		for (JSONObject brand : list(data.getJSONArray("brands"))) {
			if (brand.getString("menu").equals(childMenu) && brand.getJSONArray("warehouses").join(",").contains(JSONObject.quote(warehouse))) {
				brands.put(brand);
			}
		}
		return brands;
	}

	private String childMenu(String name) throws JSONException {
		for (JSONObject menu : list(data.getJSONArray("menus"))) {
			for (JSONObject child : list(menu.getJSONArray("childrenMenu"))) {
				if (child.getString("name").equals(name)) {
					return child.getString("id");
				}
			}
		}
		return null;
	}

	private List<JSONObject> products(String brandId) throws JSONException {
		List<JSONObject> products = new ArrayList<JSONObject>();
		for (JSONObject product : list(data.getJSONArray("products"))) {
			if (product.getString("brand_id").equals(brandId)) {
				products.add(product);
			}
		}
		return products;
	}

	private static int stock(JSONObject product) throws JSONException {
		int stock = 0;
		for (JSONObject size : list(product.getJSONArray("sizes"))) {
			stock += size.getInt("stock");
		}
		return stock;
	}

	/** The area of that id among these areas and their children, or null. */
	private static JSONObject area(JSONArray areas, String id) throws JSONException {
		for (JSONObject area : list(areas)) {
			JSONObject found = id.equals(area.getString("id")) ? area : area.has("children") ? area(area.getJSONArray("children"), id) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The part of the list from that index on, at most size long. */
	private static JSONArray slice(List<JSONObject> list, int from, int size) {
		from = Math.min(list.size(), from);
		return new JSONArray(list.subList(from, Math.min(list.size(), from + size)));
	}

	private static String noData(JSONArray array) {
		return array.length() == 0 ? "NO_DATA" : array.toString();
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}
}
