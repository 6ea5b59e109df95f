/*
 * Hashes the UTF-8 bytes of a string with MD5 through one shared instance from SharedMD5Util,
 * returning 32 lowercase hex digits.
 */
package com.example.vipshop.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	private static final MD5Util md5Util = new MD5Util();

	public static MD5Util SharedMD5Util() {
		return md5Util;
	}

	/**
	 * 字符串的MD5值,小写十六进制
	 */
	public String Md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sbd = new StringBuilder();
			for (byte b : digest) {
				// %02x formats a negative byte as its unsigned value, so -1 gives ff, and it pads
				// small values, so 5 gives 05.
				sbd.append(String.format("%02x", b));
			}
			return sbd.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
