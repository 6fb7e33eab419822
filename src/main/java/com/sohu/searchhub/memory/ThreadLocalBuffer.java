package com.sohu.searchhub.memory;

/**
 * Per-thread scratch buffers, reused from call to call on the same thread.
 */
public class ThreadLocalBuffer {

	private static final ThreadLocal<StringBuilder> stringBuilder = new ThreadLocal<StringBuilder>() {
		protected StringBuilder initialValue() {
			return new StringBuilder();
		}
	};

	private static final ThreadLocal<byte[]> byteBuffer = new ThreadLocal<byte[]>();

	private static final ThreadLocal<char[]> charBuffer = new ThreadLocal<char[]>();

	/**
	 * This thread's builder, emptied, with room for at least capacity chars.
	 */
	public static StringBuilder getStringBuilder(int capacity) {
		StringBuilder sb = stringBuilder.get();
		sb.setLength(0);
		sb.ensureCapacity(capacity);
		return sb;
	}

	/**
	 * This thread's byte array, at least length long; its contents are left from earlier use.
	 */
	public static byte[] getByteBuffer(int length) {
		byte[] bytes = byteBuffer.get();
		if (bytes == null || bytes.length < length) {
			bytes = new byte[length];
			byteBuffer.set(bytes);
		}
		return bytes;
	}

	/**
	 * This thread's char array, at least length long; its contents are left from earlier use.
	 */
	public static char[] getCharBuffer(int length) {
		char[] chars = charBuffer.get();
		if (chars == null || chars.length < length) {
			chars = new char[length];
			charBuffer.set(chars);
		}
		return chars;
	}
}
