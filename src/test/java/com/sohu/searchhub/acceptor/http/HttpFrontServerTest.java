/*
 * Before each test a front server is bound on a free loopback port with a callback that echoes
 * method, request URI, X-Client header and body, and records every ReplyableRequest it gets. The
 * tests then speak to it through HttpURLConnection and through raw sockets, and count the recorded
 * replies to check that each request got its own.
 */
package com.sohu.searchhub.acceptor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sohu.searchhub.acceptor.FrontServerCallback;
import com.sohu.searchhub.acceptor.ReplyableRequest;
import com.sohu.searchhub.acceptor.RequestFactory;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpFrontServerTest {

	int port;
	HttpFrontServer server;
	final Set<Object> requests = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	@Before
	public void start() throws Exception {
		// Binding port 0 lets the system pick a free port, which is read and released for the
		// server to take.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server = new HttpFrontServer(new RequestFactory<HttpResponseMessage>() {
			public ReplyableRequest<HttpResponseMessage> createRequest() {
				return new ReplyableRequest<HttpResponseMessage>() {
				};
			}
		}, new FrontServerCallback<HttpRequestMessage, HttpResponseMessage>() {
			public int callback(HttpRequestMessage request, ReplyableRequest<HttpResponseMessage> reply) {
				synchronized (requests) {
					// Identity set: add returns false for a reply object already seen, so handing
					// one ReplyableRequest to two requests fails here.
					assertTrue(requests.add(reply));
				}
				HttpResponseMessage response = new HttpResponseMessage(HttpResponseMessage.HttpStatus.Success);
				response.setHeader("Content-Type", "text/plain; charset=UTF-8");
				// Header names match without regard to case, so x-client finds the client's
				// X-Client; a request without it shows null.
				response.setReplyContentRecved((request.getMethod() + " " + request.getRequestURI() + " "
						+ request.getHeader("x-client") + " [" + request.getContent() + "]").toCharArray());
				reply.Reply(response);
				return 0;
			}
		});
		assertTrue(server.bind(new InetSocketAddress("127.0.0.1", port)));
	}

	@After
	public void stop() {
		server.unbind();
	}

	String fetch(String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestProperty("X-Client", "jdk");
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		assertEquals(200, connection.getResponseCode());
		return new String(readAll(connection.getInputStream()), "UTF-8");
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Reads one response framed by Content-Length and returns its body. */
	static String readResponse(InputStream in) throws Exception {
		StringBuilder head = new StringBuilder();
		// Reads the head one byte at a time up to the blank line; a stream that ends first gives
		// null.
		while (!head.toString().endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0) {
				return null;
			}
			head.append((char) c);
		}
		assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 200 OK\r\n"));
		// Pulls the digits after Content-Length; without that header the whole head remains and
		// parseInt throws.
		String length = head.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1");
		byte[] body = new byte[Integer.parseInt(length)];
		for (int read = 0; read < body.length;) {
			read += in.read(body, read, body.length - read);
		}
		return new String(body, "UTF-8");
	}

	@Test
	public void eachRequestIsAnsweredOnItsOwnConnection() throws Exception {
		// The URI stays percent-encoded, as the server keeps the request line's URI as it arrived.
		assertEquals("GET /a?q=%E4%B8%AD jdk []", fetch("/a?q=%E4%B8%AD", null));
		assertEquals("POST /b jdk [中文 body]", fetch("/b", "中文 body"));

		Socket socket = new Socket("127.0.0.1", port);
		OutputStream out = socket.getOutputStream();
		// Two pipelined requests in one write, the second with only 2 of its 5 body bytes: the
		// first is answered at once, and the 3 bytes sent after the pause complete the body as
		// abcde.
		out.write(("GET /one HTTP/1.1\r\nHost: x\r\n\r\nPOST /two HTTP/1.1\r\nContent-Length: 5\r\n\r\nab").getBytes("UTF-8"));
		out.flush();
		assertEquals("GET /one null []", readResponse(socket.getInputStream()));
		Thread.sleep(50);
		out.write("cde".getBytes("UTF-8"));
		assertEquals("POST /two null [abcde]", readResponse(socket.getInputStream()));
		socket.close();

		final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
		List<Thread> clients = new ArrayList<Thread>();
		for (int c = 0; c < 6; c++) {
			final int client = c;
			Thread thread = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 3; i++) {
							answers.add(fetch("/c" + client + "?q=" + i, null));
						}
					} catch (Exception e) {
						answers.add(e.toString());
					}
				}
			};
			thread.start();
			clients.add(thread);
		}
		for (Thread thread : clients) {
			thread.join();
		}
		// 6 clients times 3 fetches.
		assertEquals(18, answers.size());
		for (int c = 0; c < 6; c++) {
			for (int i = 0; i < 3; i++) {
				assertTrue(answers.toString(), answers.contains("GET /c" + c + "?q=" + i + " jdk []"));
			}
		}
		// 22 is the 2 fetches, the 2 socket requests and the 18 concurrent fetches, each with its
		// own reply object.
		assertEquals(22, requests.size());
	}

	@Test
	public void aMalformedRequestLineClosesTheConnection() throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write("NONSENSE\r\n\r\n".getBytes("UTF-8"));
		// -1 means the server closed the connection without writing; the 5000 ms timeout turns a
		// hang into an exception.
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
	}
}
