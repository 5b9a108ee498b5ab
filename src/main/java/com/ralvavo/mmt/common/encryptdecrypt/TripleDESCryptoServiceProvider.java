/*
 * Encrypts and decrypts with Triple DES in CBC mode with PKCS5 padding, and makes random 24-byte
 * keys and 8-byte IVs from one shared SecureRandom. Both directions go through one helper that
 * differs only in cipher mode.
 */
package com.ralvavo.mmt.common.encryptdecrypt;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加解密：DESede/CBC/PKCS5Padding，24字节密钥，8字节向量
 */
public class TripleDESCryptoServiceProvider {

	private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";

	private static final SecureRandom random = new SecureRandom();

	/** 随机24字节密钥 */
	public static byte[] genteratorByteKey() {
		byte[] key = new byte[24];
		random.nextBytes(key);
		return key;
	}

	/** 随机8字节向量 */
	public static byte[] genteratorByteIV() {
		byte[] iv = new byte[8];
		random.nextBytes(iv);
		return iv;
	}

	public static byte[] des3EncodeTriple(byte[] key, byte[] iv, byte[] data) throws Exception {
		return des3(Cipher.ENCRYPT_MODE, key, iv, data);
	}

	public static byte[] des3DecodeTriple(byte[] key, byte[] iv, byte[] data) throws Exception {
		return des3(Cipher.DECRYPT_MODE, key, iv, data);
	}

	private static byte[] des3(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The key must be a valid DESede length and the IV exactly 8 bytes. Padding rounds output
		// up to whole 8-byte blocks, e.g. 10 bytes encrypt to 16.
		cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
