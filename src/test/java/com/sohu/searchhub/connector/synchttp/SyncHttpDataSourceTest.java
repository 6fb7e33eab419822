/*
 * Runs SyncHttpDataSource against a local echo Backend and checks the status, body, framing and
 * timeout behaviour of the responses it returns. Each test gets a fresh backend and source, with
 * the pool set up by initializeSessionPool(2, 500, 1000).
 */
package com.sohu.searchhub.connector.synchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sohu.searchhub.connector.Backend;
import com.sohu.searchhub.connector.HostManager;
import com.sohu.searchhub.connector.TestRequest;
import com.sohu.searchhub.connector.sync.ResultFuture;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SyncHttpDataSourceTest {

	Backend backend;
	SyncHttpDataSource source;

	@Before
	public void start() throws Exception {
		backend = new Backend();
		HostManager hosts = new HostManager("sync", (byte) 0, (byte) 10, 0.5, 0.1, 0.01);
		hosts.addCircleGroup();
		hosts.addMainHostInGroup(1, backend.address());
		source = new SyncHttpDataSource("sync", hosts, 100);
		source.initializeSessionPool(2, 500, 1000);
	}

	@After
	public void stop() {
		source.close();
		backend.stop();
	}

	HttpResponseMessage get(String uri) {
		ResultFuture<HttpRequestMessage, HttpResponseMessage> future = source.sendSyncRequest(new TestRequest(uri));
		// A null future means the request was never sent. Failing here keeps that case apart from
		// a null result.
		assertNotNull(future);
		return future.joinGetResult();
	}

	@Test
	public void returnsTheBackendsResponse() {
		HttpResponseMessage response = get("/hello?q=1");
		assertEquals(200, response.getStatus().getCode());
		assertEquals("echo:/hello?q=1", response.getReplyContent());
	}

	@Test
	public void keepsStatusAndFramingOverPooledSessions() {
		HttpResponseMessage missing = get("/missing");
		assertEquals(404, missing.getStatus().getCode());
		assertEquals("Not Found", missing.getStatus().getReason());
		assertEquals("echo:/missing", missing.getReplyContent());
		// A chunked reply must decode to the same body as one sent with a Content-Length.
		assertEquals("echo:/chunked", get("/chunked").getReplyContent());
		for (int i = 0; i < 4; i++) {
			assertEquals("echo:/n" + i, get("/n" + i).getReplyContent());
		}
		// Distinct client ports count the connections used: six requests over at most two ports
		// means the connections were reused.
		Set<String> ports = new HashSet<String>();
		for (String received : backend.received) {
			ports.add(received.substring(received.indexOf('@')));
		}
		assertTrue(ports.toString(), ports.size() <= 2);
	}

	@Test
	public void aBackendThatDoesNotAnswerInTimeGivesNull() {
		long start = System.currentTimeMillis();
		assertNull(get("/slow"));
		long waited = System.currentTimeMillis() - start;
		// The wait must reach about 450 ms but end before the backend's 800 ms delay, so the null
		// comes from the source giving up, not from the reply.
		assertTrue("waited " + waited, waited >= 450 && waited < backend.slowMs);
	}
}
