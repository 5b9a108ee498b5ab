/*
 * Handles RSA keys and data for a key exchange whose keys travel as RSAKeyValue XML. A new
 * 1024-bit pair can be written as XML, with public fields only or with all CRT fields, and XML can
 * be read back into key objects. Each field is the unsigned big-endian bytes of a BigInteger in
 * Base64, so node strips Java's sign byte when writing and value reads the bytes back as positive.
 * Decoding returns null rather than throwing when the needed tags are absent.
 */
package com.ralvavo.mmt.common.encryptdecrypt;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA（1024位，RSA/ECB/PKCS1Padding）。密钥以.NET的RSAKeyValue XML交换，
 * 各字段为无符号大端整数的Base64
 */
public class RsaHelper {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public static KeyPair generateRSAKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	public static String encodePublicKeyToXml(PublicKey key) {
		RSAPublicKey pubKey = (RSAPublicKey) key;
		StringBuilder sb = new StringBuilder("<RSAKeyValue>");
		sb.append(node("Modulus", pubKey.getModulus()));
		sb.append(node("Exponent", pubKey.getPublicExponent()));
		return sb.append("</RSAKeyValue>").toString();
	}

	public static String encodePrivateKeyToXml(PrivateKey key) {
		RSAPrivateCrtKey priKey = (RSAPrivateCrtKey) key;
		StringBuilder sb = new StringBuilder("<RSAKeyValue>");
		sb.append(node("Modulus", priKey.getModulus()));
		sb.append(node("Exponent", priKey.getPublicExponent()));
		sb.append(node("P", priKey.getPrimeP()));
		sb.append(node("Q", priKey.getPrimeQ()));
		sb.append(node("DP", priKey.getPrimeExponentP()));
		sb.append(node("DQ", priKey.getPrimeExponentQ()));
		sb.append(node("InverseQ", priKey.getCrtCoefficient()));
		sb.append(node("D", priKey.getPrivateExponent()));
		return sb.append("</RSAKeyValue>").toString();
	}

	/** 读不出密钥的文本（如未交换前的占位文本）返回null */
	public static PublicKey decodePublicKeyFromXml(String xml) throws Exception {
		BigInteger modulus = value(xml, "Modulus");
		BigInteger exponent = value(xml, "Exponent");
		// Both tags are needed; text without them yields null instead of a key.
		if (modulus == null || exponent == null) {
			return null;
		}
		// Accepts any modulus length; only generation fixes 1024 bits.
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}

	/** 读不出密钥的文本返回null */
	public static PrivateKey decodePrivateKeyFromXml(String xml) throws Exception {
		BigInteger modulus = value(xml, "Modulus");
		BigInteger d = value(xml, "D");
		if (modulus == null || d == null) {
			return null;
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(modulus,
				value(xml, "Exponent"), d, value(xml, "P"), value(xml, "Q"), value(xml, "DP"),
				value(xml, "DQ"), value(xml, "InverseQ")));
	}

	/** 没有公钥时返回null */
	public static byte[] encryptData(byte[] data, PublicKey pubKey) throws Exception {
		// A missing public key gives null, which Base64Helper.encode passes on as null.
		if (pubKey == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		// With PKCS#1 v1.5 padding a 1024-bit key takes at most 117 bytes in one call.
		return cipher.doFinal(data);
	}

	public static byte[] decryptData(byte[] data, PrivateKey priKey) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, priKey);
		return cipher.doFinal(data);
	}

	private static String node(String name, BigInteger value) {
		byte[] bytes = value.toByteArray();
		// toByteArray adds a 0 byte when the top bit is set, e.g. a 1024-bit modulus comes out as
		// 129 bytes; dropping it leaves the 128 bytes the XML expects. A lone 0 byte for the value
		// zero is kept.
		if (bytes[0] == 0 && bytes.length > 1) {
			// 去掉符号位补的0字节
			byte[] tmp = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, tmp, 0, tmp.length);
			bytes = tmp;
		}
		return "<" + name + ">" + Base64Helper.encode(bytes) + "</" + name + ">";
	}

	private static BigInteger value(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		// A missing opening tag, or a closing tag before it, gives null.
		if (start < 0 || end < start) {
			return null;
		}
		// The text starts after "<" + name + ">", which is name.length() + 2 characters, e.g. 9
		// for Modulus; signum 1 reads the bytes as a positive number.
		return new BigInteger(1, Base64Helper.decode(xml.substring(start + name.length() + 2, end)));
	}
}
