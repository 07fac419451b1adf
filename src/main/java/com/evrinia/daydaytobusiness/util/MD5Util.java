/*
 * Turns text into lower-case hex digests: getMD5 hashes the UTF-8 bytes of text with MD5,
 * getHmacSha1 signs the UTF-8 data with HMAC-SHA1 under the UTF-8 key, and both pass the raw bytes
 * to toHex. Checked exceptions for a missing algorithm, encoding or bad key are rethrown as
 * IllegalStateException.
 */
package com.evrinia.daydaytobusiness.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests as lower-case hex text: MD5 (also used as a file name) and HMAC-SHA1.
 */
public class MD5Util {

	public static String getMD5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return toHex(digest.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * HMAC-SHA1 of data (UTF-8) under key (UTF-8), as lower-case hex.
	 */
	public static String getHmacSha1(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return toHex(mac.doFinal(data.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking gives 0 to 255, so a negative byte such as -1 becomes ff, not a
			// sign-extended ffffffff.
			int v = b & 0xff;
			// Pads values below 16 so each byte yields exactly two digits: 10 becomes 0a, and the
			// text is twice the byte count long.
			if (v < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString();
	}
}
