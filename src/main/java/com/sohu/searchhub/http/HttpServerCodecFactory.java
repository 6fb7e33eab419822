/*
 * The factory returns the same encoder and decoder to every session. The encoder is built with
 * true, so each response states Content-Length, 0 for an empty body, which lets a client on a
 * kept-open connection see where the response ends.
 */
package com.sohu.searchhub.http;

import com.sohu.searchhub.http.HttpResponseMessage.HttpStatus;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Server side: decodes HttpRequestMessage and encodes HttpResponseMessage, leaving the connection
 * open for the next request.
 */
public class HttpServerCodecFactory implements ProtocolCodecFactory {

	private final ProtocolEncoder encoder = new HttpMessageEncoder(true) {
		@Override
		String startLines(IoSession session, HttpMessage message) {
			HttpStatus status = ((HttpResponseMessage) message).getStatus();
			return "HTTP/1.1 " + status.getCode() + " " + status.getReason();
		}
	};

	private final ProtocolDecoder decoder = new HttpMessageDecoder() {
		@Override
		HttpMessage createMessage(String startLine) throws ProtocolDecoderException {
			// Without a limit, a request line needs exactly three space-separated parts, so a
			// double space or a space in the URI is rejected, as is a line such as NONSENSE.
			String[] parts = startLine.split(" ");
			if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
				throw new ProtocolDecoderException("Bad request line: " + startLine);
			}
			HttpRequestMessage request = new HttpRequestMessage();
			request.setMethod(parts[0]);
			request.setRequestURI(parts[1]);
			return request;
		}
	};

	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
