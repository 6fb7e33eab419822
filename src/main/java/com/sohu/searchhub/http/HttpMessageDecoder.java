package com.sohu.searchhub.http;

import com.sohu.searchhub.util.AsciiByteBufferReader;

import java.io.ByteArrayOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes one message once its head and its whole body, framed by Content-Length or chunked,
 * have arrived; the bytes after it stay for the next message.
 */
abstract class HttpMessageDecoder extends CumulativeProtocolDecoder {

	/**
	 * Makes the message from its request or status line.
	 */
	abstract HttpMessage createMessage(String startLine) throws ProtocolDecoderException;

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		int start = in.position();
		int headLength = lineLength(in, true);
		if (headLength < 0) {
			return false;
		}
		AsciiByteBufferReader reader = new AsciiByteBufferReader(in, 0, headLength);
		HttpMessage message = createMessage(reader.readLine());
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				message.setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		byte[] body = readBody(message, in);
		if (body == null) {
			in.position(start);
			return false;
		}
		message.setBodyText(new String(body, message.getCharset()));
		out.write(message);
		return true;
	}

	/**
	 * Null until the whole body is there.
	 */
	private static byte[] readBody(HttpMessage message, IoBuffer in) {
		String encoding = message.getHeader("Transfer-Encoding");
		if (encoding != null && encoding.toLowerCase().contains("chunked")) {
			return readChunked(in);
		}
		String length = message.getHeader("Content-Length");
		int size = (length == null) ? 0 : Integer.parseInt(length.trim());
		if (in.remaining() < size) {
			return null;
		}
		byte[] body = new byte[size];
		in.get(body);
		return body;
	}

	private static byte[] readChunked(IoBuffer in) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		while (true) {
			String line = readLine(in);
			if (line == null) {
				return null;
			}
			int size = Integer.parseInt(line.split(";")[0].trim(), 16);
			if (size == 0) {
				// trailer lines up to the empty line
				do {
					line = readLine(in);
					if (line == null) {
						return null;
					}
				} while (line.length() > 0);
				return body.toByteArray();
			}
			if (in.remaining() < size + 2) {
				return null;
			}
			byte[] chunk = new byte[size];
			in.get(chunk);
			body.write(chunk, 0, size);
			readLine(in);
		}
	}

	private static String readLine(IoBuffer in) {
		int length = lineLength(in, false);
		return (length < 0) ? null : new AsciiByteBufferReader(in, 0, length).readLine();
	}

	/**
	 * Bytes from the position through the end of the first line, or through the first empty line
	 * when toEmptyLine is set; -1 when that line end has not arrived.
	 */
	private static int lineLength(IoBuffer in, boolean toEmptyLine) {
		int lineStart = in.position();
		for (int i = lineStart; i < in.limit(); i++) {
			if (in.get(i) == '\n') {
				int length = i - lineStart;
				if (!toEmptyLine || length == 0 || (length == 1 && in.get(lineStart) == '\r')) {
					return i + 1 - in.position();
				}
				lineStart = i + 1;
			}
		}
		return -1;
	}
}
