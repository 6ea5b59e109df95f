package com.example.vipshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.vipshop.overwrite.JsObject;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals(uuid, startApp().getUUID());
		assertFalse(InetAddress.getByName(bridge.getLocalIpAddress()).isLoopbackAddress());
		assertEquals("127.0.0.1", bridge.GetNetIp());
	}

	@Test
	public void emptyAnswersGiveEmptyText() throws Exception {
		assertEquals("", bridge.locationCityCode("999"));
		assertEquals(bridge.getCity(null, 0), bridge.getCity("null", 1));
		assertEquals("", bridge.getCategory("105"));
		bridge.setWarehouse("VIP_SH");
		assertEquals("", bridge.getSellingMap("beauty", 5));
	}

	@Test
	public void startWithASavedWarehousePrefetchesTheRows() throws Exception {
		bridge.setWarehouse("VIP_NH");
		stub.served.clear();
		startApp();
		for (int i = 0; i < 100 && !stub.served.contains("vipshop.brand.beauty.get"); i++) {
			Thread.sleep(100);
		}
		assertTrue(stub.served.contains("vipshop.brand.beauty.get"));
	}
}
