/*
 * The factory returns the same encoder and decoder to every session. The encoder is built with
 * false, so a request with an empty body carries no Content-Length line.
 */
package com.sohu.searchhub.http;

import com.sohu.searchhub.http.HttpResponseMessage.HttpStatus;

import java.net.InetSocketAddress;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Client side: encodes HttpRequestMessage as a keep-alive HTTP/1.1 request to the session's peer
 * and decodes HttpResponseMessage with the status it read.
 */
public class HttpClientCodecFactory implements ProtocolCodecFactory {

	private final ProtocolEncoder encoder = new HttpMessageEncoder(false) {
		@Override
		String startLines(IoSession session, HttpMessage message) {
			HttpRequestMessage request = (HttpRequestMessage) message;
			// The Host line comes from the session's peer address, so any Host or Connection
			// header set on the message is dropped by the encoder in favour of these.
			InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
			return request.getMethod() + " " + request.getRequestURI() + " HTTP/1.1\r\nHost: " + address.getHostString()
					+ ":" + address.getPort() + "\r\nConnection: keep-alive";
		}
	};

	private final ProtocolDecoder decoder = new HttpMessageDecoder() {
		@Override
		HttpMessage createMessage(String startLine) throws ProtocolDecoderException {
			// A limit of 3 keeps spaces in the reason: HTTP/1.1 502 Bad Gateway gives 502 and Bad
			// Gateway, while HTTP/1.1 204 gives an empty reason.
			String[] parts = startLine.split(" ", 3);
			if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].matches("[0-9]{3}")) {
				throw new ProtocolDecoderException("Bad status line: " + startLine);
			}
			return new HttpResponseMessage(new HttpStatus(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : ""));
		}
	};

	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
