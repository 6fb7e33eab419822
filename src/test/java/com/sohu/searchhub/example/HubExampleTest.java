/*
 * Starts the HubExample program on free ports with one echo Backend and checks it end to end over
 * HTTP. It covers forwarding, the GC cycle driven through the manager port, and the reply once the
 * backend is gone.
 */
package com.sohu.searchhub.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sohu.searchhub.connector.Backend;
import com.sohu.searchhub.manager.GCState;
import com.sohu.searchhub.manager.ManagerServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

public class HubExampleTest {

	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		// The port is released before it is used, so it is only known to be free at the moment of
		// the check.
		socket.close();
		return port;
	}

	static String get(String url, String credentials) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (credentials != null) {
			connection.setRequestProperty("Authorization", "Basic " + credentials);
		}
		int code = connection.getResponseCode();
		// For status 400 and above the body is on the error stream; getInputStream throws for
		// those statuses.
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// in can be null when an error response has no body.
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		// Gives "code body", e.g. "404 echo:/missing".
		return code + " " + out.toString("UTF-8");
	}

	@Test
	public void forwardsRequestsToTheBackendAndFollowsTheGCCycle() throws Exception {
		final Backend backend = new Backend();
		final int front = freePort();
		final int manager = freePort();
		Thread hub = new Thread() {
			public void run() {
				try {
					// Arguments: front port, manager port, ".", then the backend as host:port.
					HubExample.main(new String[] { "" + front, "" + manager, ".", "127.0.0.1:" + backend.address().getPort() });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		hub.setDaemon(true);
		hub.start();
		String base = "http://127.0.0.1:" + front;
		// the manager starts after the front server is bound
		for (int i = 0; i < 100; i++) {
			try {
				// Polls up to 100 times, 100 ms apart, until the manager port accepts a
				// connection.
				new Socket("localhost", manager).close();
				break;
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		for (int i = 0; i < 3; i++) {
			assertEquals("200 echo:/search?q=" + i, get(base + "/search?q=" + i, null));
		}
		assertEquals("404 echo:/missing", get(base + "/missing", null));

		String managerBase = "http://localhost:" + manager;
		// Asks the manager for a GC, sending Basic credentials.
		assertEquals("200 GC command received, will excute it soon.", get(managerBase + "/GC/", "YTpi"));
		long end = System.currentTimeMillis() + 5000;
		boolean refused = false;
		// While the GC runs, the front port refuses connections. The loop records that until the
		// state is back to OnService or five seconds pass.
		while (ManagerServer.getInstance().getGCState() != GCState.OnService && System.currentTimeMillis() < end) {
			try {
				get(base + "/during", null);
			} catch (ConnectException e) {
				refused = true;
			}
			Thread.sleep(20);
		}
		assertTrue(refused);
		assertEquals("200 0: The server is on service.", get(managerBase + "/GCState/", "YTpi"));
		assertEquals("200 echo:/after", get(base + "/after", null));

		backend.stop();
		// With the backend stopped, the hub answers 502 with its own message.
		assertEquals("502 No answer from the backends\n", get(base + "/down", null));
	}
}
