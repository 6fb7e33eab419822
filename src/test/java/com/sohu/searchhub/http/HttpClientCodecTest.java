/*
 * Exercises the client-side HTTP codec directly on a ProtocolCodecSession, without a network. The
 * decoder test feeds a stream of four responses in 7-byte pieces. It expects the three complete
 * responses in order, including a chunked GBK body that has a chunk extension and a trailer. The
 * encoder test checks that the request line, Host, Connection and Content-Length headers are
 * written for the peer.
 */
package com.sohu.searchhub.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.junit.Test;

public class HttpClientCodecTest {

	@Test
	public void responsesSplitAnywhereAreFramedOneByOne() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The chunk size 4 counts bytes: the two GBK characters that follow take four bytes.
		bytes.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Type: text/plain; charset=GBK\r\n\r\n"
				+ "4;ext=1\r\n").getBytes("ISO-8859-1"));
		bytes.write("中文".getBytes("GBK"));
		bytes.write("\r\n1\r\n!\r\n0\r\nX-Trailer: t\r\n\r\nHTTP/1.1 404 Not Found\r\nContent-Length: 3\r\n\r\nabc".getBytes("ISO-8859-1"));
		// The last response promises 9 bytes but sends only 5, so it must stay undecoded.
		bytes.write("HTTP/1.1 204 No Content\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nincom".getBytes("ISO-8859-1"));
		byte[] all = bytes.toByteArray();

		ProtocolCodecSession session = new ProtocolCodecSession();
		// fragmented like a socket, so the decoder keeps what it cannot decode yet
		session.setTransportMetadata(new DefaultTransportMetadata("test", "socket", false, true, InetSocketAddress.class,
				IoSessionConfig.class, Object.class));
		ProtocolDecoder decoder = new HttpClientCodecFactory().getDecoder(session);
		// 7-byte pieces cut status lines, headers, chunk sizes and multibyte characters at points
		// unrelated to the framing.
		for (int start = 0; start < all.length; start += 7) {
			IoBuffer piece = IoBuffer.wrap(all, start, Math.min(7, all.length - start));
			decoder.decode(session, piece, session.getDecoderOutput());
		}
		// Three outputs: the chunked reply, the 404 and the empty 204; the incomplete fourth
		// response is held back.
		assertEquals(3, session.getDecoderOutputQueue().size());
		HttpResponseMessage chunked = (HttpResponseMessage) session.getDecoderOutputQueue().poll();
		// The chunks "中文" and "!" are joined and decoded with the charset named in Content-Type.
		assertEquals("中文!", chunked.getReplyContent());
		HttpResponseMessage missing = (HttpResponseMessage) session.getDecoderOutputQueue().poll();
		assertEquals(404, missing.getStatus().getCode());
		assertEquals("abc", missing.getReplyContent());
		assertEquals("", ((HttpResponseMessage) session.getDecoderOutputQueue().poll()).getReplyContent());
	}

	@Test
	public void requestsAreEncodedAsKeepAliveRequestsToThePeer() throws Exception {
		ProtocolCodecSession session = new ProtocolCodecSession();
		// The Host header written must come from this remote address, not from the request's own
		// Host header.
		session.setRemoteAddress(new InetSocketAddress("127.0.0.1", 8088));
		ProtocolEncoder encoder = new HttpClientCodecFactory().getEncoder(session);
		HttpRequestMessage request = new HttpRequestMessage();
		request.setMethod("POST");
		request.setRequestURI("/q?a=1");
		request.setHeader("Host", "front:80");
		// This wrong Content-Length is replaced by the length of the encoded body: "中" is 2 bytes
		// in GBK.
		request.setHeader("Content-Length", "999");
		request.setHeader("Content-Type", "text/plain; charset=GBK");
		request.setContent("中");
		encoder.encode(session, request, session.getEncoderOutput());
		IoBuffer buffer = (IoBuffer) session.getEncoderOutputQueue().poll();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		String text = new String(bytes, "GBK");
		assertTrue(text, text.startsWith("POST /q?a=1 HTTP/1.1\r\nHost: 127.0.0.1:8088\r\nConnection: keep-alive\r\n"));
		assertTrue(text, text.endsWith("Content-Type: text/plain; charset=GBK\r\nContent-Length: 2\r\n\r\n中"));
		// Exactly one Host header is written; the request's own one is dropped.
		assertEquals(1, text.split("Host:").length - 1);

		request.setMethod("GET");
		request.setContent(null);
		encoder.encode(session, request, session.getEncoderOutput());
		buffer = (IoBuffer) session.getEncoderOutputQueue().poll();
		bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		// Without content, no Content-Length header is written.
		assertTrue(new String(bytes, "ISO-8859-1").indexOf("Content-Length") < 0);
	}
}
