/*
 * Each test calls JsObject methods directly and checks their text or JSON against what ShopStub's
 * loopback server answers. The server starts only once per JVM and keeps users, carts and orders
 * across tests, so every test that signs up uses its own address. A second bridge from startApp
 * shows which values survive into a new activity.
 */
package com.example.vipshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.example.vipshop.overwrite.JsObject;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import stub.ShopStub;

/** The bridge's jobs, through the page's bridge object of a started MainActivity, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JsObjectTest {
	private ShopStub stub;
	private JsObject bridge;

	@Before
	public void start() throws Exception {
		stub = ShopStub.start();
		bridge = startApp();
	}

	private static JsObject startApp() {
		return PlayPage.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	@Test
	public void region() throws Exception {
		assertTrue(bridge.getCity(null, 0).contains("广东省"));
		assertTrue(bridge.getCity("104104", 1).contains("深圳市"));
		assertTrue(bridge.getCity("104104101", 2).contains("天河区"));
		assertEquals("VIP_NH", bridge.locationCityCode("104104102"));
		bridge.setWarehouse("VIP_SH");
		// A new activity reads the warehouse saved by the first, so the choice outlives the bridge
		// that set it.
		assertEquals("VIP_SH", startApp().getWarehouse());
		assertEquals("华东仓", bridge.getWarehouseName());
	}

	@Test
	public void homeRows() throws Exception {
		bridge.setWarehouse("VIP_NH");
		String today = bridge.getSellingMap("today", 1);
		assertTrue(today.contains("步行者鞋履"));
		assertTrue(bridge.getSellingMap("yesterday", 2).contains("北岸户外"));
		assertTrue(bridge.getSellingMap("last", 3).contains("青禾家纺"));
		assertTrue(bridge.getSellingMap("beauty", 5).contains("保湿面霜"));
		assertTrue(bridge.getTomorrow("1", "14").contains("远山腕表"));
		// a brand with no discount stays off every row but tomorrow's
		assertFalse(today.contains("晨光童装"));
		assertTrue(bridge.getSellingMap("tomorrow", 4).contains("远山腕表"));
	}

	@Test
	public void brandList() throws Exception {
		String inStockByPrice = bridge.getShopList("101", "1", "1", "1", null, "步行者");
		assertTrue(inStockByPrice.indexOf("帆布休闲鞋") < inStockByPrice.indexOf("轻便跑鞋"));
		assertFalse(inStockByPrice.contains("皮面运动鞋"));
		String categoryByPriceDown = bridge.getShopList("101", "2", "0", "1", "1", "步行者");
		assertTrue(categoryByPriceDown.indexOf("皮面运动鞋") < categoryByPriceDown.indexOf("轻便跑鞋"));
		assertFalse(categoryByPriceDown.contains("帆布休闲鞋"));
		assertTrue(bridge.getCategory("101").contains("cat_id='2'>休闲鞋"));
	}

	@Test
	public void product() throws Exception {
		assertEquals("轻便跑鞋", new JSONObject(bridge.shopDetail("1001")).getString("product_name"));
		assertEquals("40", new JSONArray(bridge.getShopSize("1001")).getJSONObject(1).getString("size_name"));
	}

	@Test
	public void device() throws Exception {
		String uuid = bridge.getUUID();
		// The UUID is stored on first use, so a later activity gets the same one.
		assertEquals(uuid, startApp().getUUID());
		assertFalse(InetAddress.getByName(bridge.getLocalIpAddress()).isLoopbackAddress());
		// ShopStub.start points the JVM's http proxy at its loopback server, which reports the
		// caller's own address, so the public-IP lookup sees 127.0.0.1.
		assertEquals("127.0.0.1", bridge.GetNetIp());
	}

	@Test
	public void emptyAnswersGiveEmptyText() throws Exception {
		// Lookups the server answers with no data come back as empty text, not as an error string.
		assertEquals("", bridge.locationCityCode("999"));
		// The text "null" as an id is expected to give the same top-level list as a real null.
		assertEquals(bridge.getCity(null, 0), bridge.getCity("null", 1));
		assertEquals("", bridge.getCategory("105"));
		bridge.setWarehouse("VIP_SH");
		assertEquals("", bridge.getSellingMap("beauty", 5));
	}

	@Test
	public void aRowThatFailsOnAWorkerThreadGivesEmptyTextAndTheMessage() throws Exception {
		String api = System.getProperty("vipshop.api");
		// Nothing listens on port 1, so the request fails; MyHttpClient reads vipshop.api on every
		// call, which lets this change take effect. The finally block restores the value set in
		// @Before, since setProperty rejects null.
		System.setProperty("vipshop.api", "http://localhost:1/");
		String[] row = new String[1];
		try {
			Thread worker = new Thread(() -> row[0] = bridge.getSellingMap("beauty", 5));
			worker.start();
			worker.join();
		} finally {
			System.setProperty("vipshop.api", api);
		}
		assertEquals("", row[0]);
		// The failure message is expected as a toast posted to the main looper, so the looper is
		// run before the toast is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络故障,数据加错误,请稍候再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startWithASavedWarehousePrefetchesTheRows() throws Exception {
		bridge.setWarehouse("VIP_NH");
		stub.served.clear();
		startApp();
		// The prefetch runs off the test thread, so this polls up to 100 times at 100 ms (about 10
		// seconds) before the final check; the server thread appends to served, a synchronized
		// list.
		for (int i = 0; i < 100 && !stub.served.contains("vipshop.brand.beauty.get"); i++) {
			Thread.sleep(100);
		}
		assertTrue(stub.served.contains("vipshop.brand.beauty.get"));
	}

	@Test
	public void register() throws Exception {
		assertEquals("OK", bridge.register("reg@example.com", "secret", "1"));
		assertEquals("reg@example.com", bridge.getUserAct());
		assertEquals("用户已存在!", bridge.register("reg@example.com", "other", "0"));
	}

	@Test
	public void logInAndOut() throws Exception {
		bridge.register("login@example.com", "secret", "1");
		JsObject page = startApp();
		assertEquals("OK", page.login("login@example.com", "secret"));
		assertEquals("login@example.com", page.getUserCookie());
		assertTrue(page.getUserID() != null);
		// Passing null logs out, after which the cookie reads as empty text and the ID as null.
		page.setUserID(null);
		assertEquals("", page.getUserCookie());
		assertEquals(null, page.getUserID());
	}

	@Test
	public void logInRefusals() throws Exception {
		assertEquals("用户不存在!", bridge.login("nobody@example.com", "123456"));
		assertEquals("该用户是黑名单用户,请重新输入", bridge.login("blocked@example.com", "123456"));
		assertEquals(null, bridge.getUserID());
	}

	@Test
	public void account() throws Exception {
		bridge.login("gift@example.com", "123456");
		assertEquals("19880808", new JSONObject(bridge.getMark()).getString("birthday"));
		assertEquals(200, new JSONObject(bridge.getWallet()).getInt("giftcard_money"));
		assertTrue(bridge.getGiftcard().contains("G0001"));
	}

	@Test
	public void couponsAndOffers() throws Exception {
		bridge.register("coupon@example.com", "secret", "1");
		assertEquals("激活成功", bridge.activeCoupon("VIP50"));
		// Each code can be activated only once per user, and a repeat and an unknown code get
		// different messages.
		assertEquals("已经激活过", bridge.activeCoupon("VIP50"));
		assertEquals("卡号不存在", bridge.activeCoupon("NOSUCH"));
		assertTrue(bridge.getCoupon(null).contains("VIP50"));
		// A new user starts with no offers or gift cards, and both come back as empty text.
		assertEquals("", bridge.getFavourable());
		assertEquals("", bridge.getGiftcard());
		assertEquals("激活成功", bridge.addCard("TV2026"));
		assertTrue(bridge.getFavourable().contains("301"));
	}

	@Test
	public void addresses() throws Exception {
		bridge.register("address@example.com", "secret", "1");
		// Mode 0 adds an address and returns it with its new address_id; mode 1 updates the
		// address with the given id.
		String id = new JSONObject(bridge.UIAddresses(0, "张三", "104104101101", "天河路1号", "13800000000", null)).getString("address_id");
		bridge.UIAddresses(1, "李四", "104104101101", "天河路2号", "13800000001", id);
		assertEquals("李四", new JSONArray(bridge.getAddresses()).getJSONObject(0).getString("consignee"));
		bridge.delAddresses(id);
		// An empty address list comes back as "[]", not as the empty text other empty answers
		// give.
		assertEquals("[]", bridge.getAddresses());
	}

	@Test
	public void cart() throws Exception {
		bridge.register("cart@example.com", "secret", "1");
		String shoes = new JSONObject(bridge.addCart("50011", "101", "1001", "1")).getString("cart_id");
		String canvas = new JSONObject(bridge.addCart("50021", "101", "1002", "1")).getString("cart_id");
		bridge.updateCartUnm(shoes, "2");
		bridge.updateCart(bridge.getUserID(), canvas, "3");
		// The counts are set outright, not added: two pairs at 199 plus three at 99 give 398 + 297
		// = 695.
		assertEquals(199 * 2 + 99 * 3, new JSONObject(bridge.getCart()).getInt("total"));
		// delCart takes the size id 50011 rather than a cart_id and removes the shoes' line,
		// leaving 297.
		bridge.delCart("50011");
		assertEquals(99 * 3, new JSONObject(bridge.getCart()).getInt("total"));
	}

	@Test
	public void orders() throws Exception {
		bridge.register("order@example.com", "secret", "1");
		assertEquals("", bridge.getUserOrder("1", null));
		String address = new JSONObject(bridge.UIAddresses(0, "张三", "104104101101", "天河路1号", "13800000000", null)).getString("address_id");
		bridge.activeCoupon("VIP10");
		String first = order(address, "VIP10,1");
		String second = order(address, null);
		JSONArray orders = new JSONArray(bridge.getUserOrder("1", null));
		// Orders come back in the order they were placed. The first is one pair at 199 less a
		// coupon deduction of 10, giving 189.
		assertEquals(189, orders.getJSONObject(0).getInt("money"));
		assertEquals("轻便跑鞋", orders.getJSONObject(1).getJSONArray("detail").getJSONObject(0).getString("product_name"));
		// The first order used the coupon, so no coupon is listed for status "1" any more.
		assertEquals("", bridge.getCoupon("1"));
		// The second argument picks the action: 1 is expected to cancel the order and 22 to mark
		// it received, as the detail checks show.
		bridge.cancelUserOrder(first, 1);
		bridge.cancelUserOrder(second, 22);
		assertTrue(bridge.getUserOrderDetail(first, null).contains("已取消"));
		assertTrue(bridge.getUserOrderDetail(second, null).contains("已签收"));
		stub.served.clear();
		// The bridge itself refuses action 5, and no request reaches the server.
		assertEquals("未发现操作请求!", bridge.cancelUserOrder(second, 5));
		assertTrue(stub.served.isEmpty());
	}

	private String order(String address, String coupon) throws Exception {
		// Each order puts one pair of product 1001 in size 50011 into the cart and orders that
		// single line.
		String line = new JSONObject(bridge.addCart("50011", "101", "1001", "1")).getString("cart_id");
		return new JSONObject(bridge.addOrder(address, "0", "1", "1", line, "hash", coupon)).getString("order_sn");
	}
}
