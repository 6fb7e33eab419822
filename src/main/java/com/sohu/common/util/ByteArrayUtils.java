package com.sohu.common.util;

import java.nio.charset.Charset;

/**
 * Helpers for byte arrays.
 */
public class ByteArrayUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Returns 1 when the length bytes at offset begin with the UTF-8 bytes of prefix, else 0.
	 */
	public static int startsWith(byte[] bytes, int offset, int length, String prefix) {
		byte[] p = prefix.getBytes(UTF8);
		if (p.length > length || offset + p.length > bytes.length) {
			return 0;
		}
		for (int i = 0; i < p.length; i++) {
			if (bytes[offset + i] != p[i]) {
				return 0;
			}
		}
		return 1;
	}
}
