/*
 * Converts bytes to and from standard Base64 text, encoding without line breaks and passing null
 * through both ways.
 */
package com.ralvavo.mmt.common.encryptdecrypt;

import android.util.Base64;

/**
 * 标准Base64（无换行），与.NET的Convert.ToBase64String一致
 */
public class Base64Helper {

	/** null 进 null 出（密钥不可用时请求照常发出） */
	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String str) {
		if (str == null) {
			return null;
		}
		return Base64.decode(str, Base64.DEFAULT);
	}
}
