/*
 * Keeps per-install values in the private preferences file named installation. These are a random
 * UUID, made on the first request and reused afterwards, and a warehouse code, returned with its
 * name from a fixed table. Both methods are synchronized on the class, so two first calls can't
 * store two different UUIDs.
 */
package com.example.vipshop.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 本机安装信息:设备UUID与当前仓库
 */
public class Installation {
	private static final Map<String,String> WAREHOUSES = new HashMap<String, String>();
	static {
		WAREHOUSES.put("VIP_NH", "华南仓");
		WAREHOUSES.put("VIP_SH", "华东仓");
		WAREHOUSES.put("VIP_BJ", "华北仓");
		WAREHOUSES.put("VIP_CD", "西南仓");
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("installation", Context.MODE_PRIVATE);
	}

	/**
	 * 首次调用时生成UUID并保存,之后每次启动都相同
	 */
	public static synchronized String getUUID(Context context) {
		String uuid = preferences(context).getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			preferences(context).edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	/**
	 * 保存仓库编号(不为空时),返回已保存的"编号,名称",未保存时返回null
	 */
	public static synchronized String getWarehouse(String warehouse, Context context) {
		if (warehouse != null) {
			preferences(context).edit().putString("warehouse", warehouse).commit();
		}
		String saved = preferences(context).getString("warehouse", null);
		// For VIP_SH the result is "VIP_SH,华东仓"; a code missing from the table still returns, with
		// the name part reading "null".
		return saved == null ? null : saved + "," + WAREHOUSES.get(saved);
	}
}
