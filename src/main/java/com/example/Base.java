/*
 * Wraps Android's Base64 codec with DEFAULT flags in two static helpers. Any exception during
 * encoding or decoding becomes a null result instead of propagating.
 */
package com.example;

import android.util.Base64;

public class Base {
	/**
	 * 进行BASE64编码
	 * 
	 * @param data
	 * @return 编码后的字符串，失败时为 null
	 */
	public static String getFromBASE64StringEncode(byte[] data) {

		if (data.length < 0)
			return null;
		// 转换为Base64
		byte[] b64 = null;
		try {
			b64 = Base64.encode(data, Base64.DEFAULT);
			return new String(b64);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * 进行BASE64解码
	 * 
	 * @param base64
	 * @return 解码后的字节，失败时为 null
	 */
	public static byte[] getFromBASE64Byte(String base64) {
		// A null input returns null before getBytes is reached.
		if (base64 == null)
			return null;
		try {
			byte[] str = Base64.decode(base64.getBytes(), Base64.DEFAULT);
			return str;
		} catch (Exception e) {
			return null;
		}
	}

}
