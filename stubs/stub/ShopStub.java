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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopStub {
	private static ShopStub started;
	/** The services asked for, in order. */
	public final List<String> served = Collections.synchronizedList(new ArrayList<String>());
	private final JSONObject data;

	private ShopStub(JSONObject data) {
		this.data = data;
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
			int from = Math.min(products.size(), (Integer.parseInt(f.get("page")) - 1) * size);
			return new JSONObject().put("products", new JSONArray(products.subList(from, Math.min(products.size(), from + size)))).toString();
		}
		case "vipshop.brand.product.get":
		case "vipshop.product.sku.get": {
			for (JSONObject product : list(data.getJSONArray("products"))) {
				if (product.getString("product_id").equals(f.get("product_id"))) {
					return service.endsWith("sku.get") ? product.getJSONArray("sizes").toString() : product.toString();
				}
			}
			return "NO_DATA";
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
			return null;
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
