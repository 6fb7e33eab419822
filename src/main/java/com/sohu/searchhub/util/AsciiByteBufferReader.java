/*
 * Splits bytes copied out of a Mina IoBuffer into text lines, one per readLine call, until the
 * data runs out. The constructor copies len bytes into a per-thread byte buffer starting at index
 * 0. Each readLine call then moves start past the line and its "\n" or "\r\n", widening each byte
 * to a char.
 */
package com.sohu.searchhub.util;

import com.sohu.searchhub.memory.ThreadLocalBuffer;

import org.apache.mina.core.buffer.IoBuffer;

public class AsciiByteBufferReader {
	int start;
	int length;
	byte inBytes[];

	public AsciiByteBufferReader(IoBuffer in, int offset, int len) {
		start = offset;
		length = len;
		inBytes = ThreadLocalBuffer.getByteBuffer(length);
		in.get(inBytes, 0, length);
	}

	public String readLine() {
		if (start >= length)
			return null;

		int lineend = 0;
		int eolLength = 0;

		for (lineend = start; lineend < length; lineend++) {
			if (inBytes[lineend] == '\n') {
				eolLength = 1;
				break;
			} else if (lineend == length - 1) {
				lineend += 1;
				break;
			} else if (inBytes[lineend] == '\r' && inBytes[lineend + 1] == '\n') {
				eolLength = 2;
				break;
			}
		}

		char word[] = ThreadLocalBuffer.getCharBuffer(length);

		for (int i = 0; i < lineend - start; i++)
			word[i] = (char) inBytes[start + i];

		String line = String.copyValueOf(word, 0, lineend - start);
		start = lineend + eolLength;
		return line;
	}
}
