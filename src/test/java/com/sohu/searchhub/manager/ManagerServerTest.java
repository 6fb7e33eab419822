/*
 * Starts the singleton ManagerServer on a free port with an MD5 hex password digest, then drives
 * its /GC/ and /GCState/ HTTP commands with Basic credentials. Wrong, malformed or missing
 * credentials get 401. The right ones move the state from OnService to RequireGC, a repeated
 * command reports that GC is already running, and once the test sets PrepareGC it waits for the
 * server to reach FinishGC. Finally the test overwrites passport directly and checks that other
 * credentials are then accepted.
 */
package com.sohu.searchhub.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

public class ManagerServerTest {

	String base;

	HttpURLConnection connect(String command, String credentials) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + command).openConnection();
		// A one-second read timeout makes a stalled response fail the test instead of hanging it.
		connection.setReadTimeout(1000);
		if (credentials != null) {
			connection.setRequestProperty("Authorization", "Basic " + credentials);
		}
		return connection;
	}

	String get(String command, String credentials) throws Exception {
		InputStream in = connect(command, credentials).getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	void refused(String command, String credentials) throws Exception {
		// getResponseCode returns the 401 status, whereas reading the body with getInputStream
		// would throw.
		assertEquals(401, connect(command, credentials).getResponseCode());
	}

	@Test
	public void gcCommandRunsTheCycleForTheRightCredentials() throws Exception {
		// Binding port 0 and closing again yields a free port number for the server to bind.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		ManagerServer server = ManagerServer.getInstance();
		// printf admin:secret | md5sum, as the README has an operator make it
		assertTrue(server.startServer(port, "2d1e4f91dae49cd08eaba2293e422273"));
		base = "http://localhost:" + port;
		String good = "YWRtaW46c2VjcmV0";

		refused("/GC/", "YWRtaW46d3Jvbmc=");
		refused("/GC/", "not base64!");
		refused("/GCState/", null);
		assertEquals(GCState.OnService, server.getGCState());

		assertEquals("0: The server is on service.", get("/GCState/", good));
		assertEquals("GC command received, will excute it soon.", get("/GC/", good));
		assertEquals(GCState.RequireGC, server.getGCState());
		assertEquals("GC command have already been excuting...", get("/GC/", good));
		assertEquals("1: Received GC command.", get("/GCState/", good));

		server.setGCState(GCState.PrepareGC);
		// The test only sets PrepareGC; the server must move the state on to FinishGC by itself,
		// so the loop polls every 20 ms for up to 3 seconds.
		long end = System.currentTimeMillis() + 3000;
		while (server.getGCState() != GCState.FinishGC && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("4: Finished GC.", get("/GCState/", good));

		server.setGCState(GCState.OnService);
		server.passport = ".";
		assertEquals("GC command received, will excute it soon.", get("/GC/", "YTpi"));
	}
}
