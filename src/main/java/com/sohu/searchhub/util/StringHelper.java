package com.sohu.searchhub.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * String encoding, digest and Base64 helpers.
 */
public class StringHelper {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static enum CharSet {
		GBK("GBK");

		private final Charset charset;

		CharSet(String name) {
			this.charset = Charset.forName(name);
		}
	}

	public static byte[] getBytes(String str, CharSet charSet) {
		return str.getBytes(charSet.charset);
	}

	/**
	 * The 16-byte MD5 of a[aOff, aOff + aLen) followed by b[bOff, bOff + bLen).
	 */
	public static byte[] signMD5(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
		MessageDigest md5 = md5();
		md5.update(a, aOff, aLen);
		md5.update(b, bOff, bLen);
		return md5.digest();
	}

	/**
	 * The UTF-8 text that str encodes, or null when str is not Base64.
	 */
	public static String decodeBase64(String str) {
		try {
			return new String(Base64.getDecoder().decode(str.trim()), UTF8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The lower-case hex MD5 of the UTF-8 bytes of str, as md5sum prints it.
	 */
	public static String hash(String str) {
		StringBuilder sb = new StringBuilder(32);
		for (byte b : md5().digest(str.getBytes(UTF8))) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
