/*
 * Runs a local HTTP server for the connector tests that echoes each request URI back as a
 * plain-text body and records every request it receives. It can delay, chunk or fail a response
 * depending on the path prefix. The constructor binds and starts the server at once, so address()
 * can be used right after construction, and stop() releases the port. Two static helpers return
 * addresses of misbehaving peers: one replies with a Content-Length that cannot be parsed, and one
 * has its socket already closed.
 */
package com.sohu.searchhub.connector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A backend on 127.0.0.1: answers "echo:" and the request URI; /slow answers after slowMs,
 * /chunked answers chunked, /missing answers 404.
 */
public class Backend implements HttpHandler {

	public final HttpServer server;
	/** The URIs received, each with the client port, as "uri@port". */
	public final List<String> received = new CopyOnWriteArrayList<String>();
	/**
	 * Handler threads read this on every /slow request, so it is volatile and tests can change it
	 * at any time before sending.
	 */
	public volatile long slowMs = 800;
	/**
	 * Volatile so that a test can swap in a fresh latch; each latch fires only for the first /slow
	 * request that arrives after it is set.
	 */
	public volatile CountDownLatch slowArrived = new CountDownLatch(1);

	public Backend() throws IOException {
		// Port 0 lets the system pick a free port.
		this(0);
	}

	public Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		// A cached pool runs each exchange on its own thread, so a sleeping /slow request does not
		// hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public InetSocketAddress address() {
		// The address is rebuilt from the bound port because the server may have been created with
		// port 0.
		return new InetSocketAddress("127.0.0.1", server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
		// The client port lets tests tell whether several requests shared one pooled connection.
		received.add(uri + "@" + exchange.getRemoteAddress().getPort());
		byte[] body = ("echo:" + uri).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		if (uri.startsWith("/slow")) {
			// Counted down before sleeping, so a waiter learns that the request has arrived while
			// its response is still pending.
			slowArrived.countDown();
			try {
				Thread.sleep(slowMs);
			} catch (InterruptedException e) {
				// An interrupted sleep returns without sending any response.
				return;
			}
		}
		// A length of 0 makes HttpServer use chunked transfer encoding; /missing still sends the
		// echo body, with status 404.
		exchange.sendResponseHeaders(uri.startsWith("/missing") ? 404 : 200, uri.startsWith("/chunked") ? 0 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}

	/** A port on 127.0.0.1 that answers each request with a Content-Length that is no number. */
	public static InetSocketAddress garbageAddress() throws IOException {
		final java.net.ServerSocket socket = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						// Each accepted connection is handled on its own daemon thread; the loop
						// ends when accept throws.
						final java.net.Socket connection = socket.accept();
						daemon(new Runnable() {
							public void run() {
								try {
									// Reads once, up to 4096 bytes, before sending the bogus
									// reply; the connection is never closed here.
									connection.getInputStream().read(new byte[4096]);
									connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: x\r\n\r\n".getBytes("US-ASCII"));
								} catch (IOException e) {
								}
							}
						});
					}
				} catch (IOException e) {
				}
			}
		});
		return new InetSocketAddress("127.0.0.1", socket.getLocalPort());
	}

	/**
	 * Daemon threads do not keep the JVM alive after the tests finish.
	 */
	static void daemon(Runnable body) {
		Thread thread = new Thread(body);
		thread.setDaemon(true);
		thread.start();
	}

	/** A port on 127.0.0.1 that refuses connections. */
	public static InetSocketAddress refusingAddress() throws IOException {
		java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		// Closing the socket leaves no listener on the port, so connections to it are refused.
		socket.close();
		return new InetSocketAddress("127.0.0.1", port);
	}
}
