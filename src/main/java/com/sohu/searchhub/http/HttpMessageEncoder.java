package com.sohu.searchhub.http;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes a start line, the message's headers, Content-Length and the body text in the message's
 * charset. The framing headers of the message itself are left out, as the encoder sets them.
 */
abstract class HttpMessageEncoder extends ProtocolEncoderAdapter {

	private static final Charset HEAD_CHARSET = Charset.forName("ISO-8859-1");

	private final boolean alwaysContentLength;

	/**
	 * @param alwaysContentLength
	 *            write Content-Length also for an empty body
	 */
	HttpMessageEncoder(boolean alwaysContentLength) {
		this.alwaysContentLength = alwaysContentLength;
	}

	/**
	 * The start line, and any header lines the encoder adds, without the last line end.
	 */
	abstract String startLines(IoSession session, HttpMessage message);

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		HttpMessage http = (HttpMessage) message;
		String text = http.getBodyText();
		byte[] body = (text == null) ? new byte[0] : text.getBytes(http.getCharset());
		StringBuilder head = new StringBuilder(256);
		head.append(startLines(session, http)).append("\r\n");
		for (Map.Entry<String, String> header : http.getHeaders().entrySet()) {
			String name = header.getKey().toLowerCase();
			if (!name.equals("host") && !name.equals("connection") && !name.equals("content-length")
					&& !name.equals("transfer-encoding")) {
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
		}
		if (body.length > 0 || alwaysContentLength) {
			head.append("Content-Length: ").append(body.length).append("\r\n");
		}
		byte[] headBytes = head.append("\r\n").toString().getBytes(HEAD_CHARSET);
		IoBuffer buffer = IoBuffer.allocate(headBytes.length + body.length);
		buffer.put(headBytes).put(body).flip();
		out.write(buffer);
	}
}
