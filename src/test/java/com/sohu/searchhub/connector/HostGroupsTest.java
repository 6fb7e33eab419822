package com.sohu.searchhub.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sohu.searchhub.connector.synchttp.SyncHttpDataSource;
import com.sohu.searchhub.connector.sync.ResultFuture;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class HostGroupsTest {

	final List<Backend> backends = new ArrayList<Backend>();
	SyncHttpDataSource source;

	Backend backend() throws Exception {
		Backend backend = new Backend();
		backends.add(backend);
		return backend;
	}

	void open(HostManager hosts) {
		source = new SyncHttpDataSource("groups", hosts, 1000);
		source.initializeSessionPool(2, 500, 1000);
	}

	HttpResponseMessage get(String uri) {
		ResultFuture<HttpRequestMessage, HttpResponseMessage> future = source.sendSyncRequest(new TestRequest(uri));
		return future == null ? null : future.joinGetResult();
	}

	@After
	public void stop() {
		source.close();
		for (Backend backend : backends) {
			backend.stop();
		}
	}

	@Test
	public void requestsAreSpreadOverTheMainHosts() throws Exception {
		HostManager hosts = new HostManager("spread", (byte) 0, (byte) 10, 0.5, 0.1, 0.01);
		hosts.addCircleGroup();
		hosts.addMainHostInGroup(1, backend().address());
		hosts.addMainHostInGroup(1, backend().address());
		open(hosts);
		for (int i = 0; i < 4; i++) {
			assertEquals("echo:/r" + i, get("/r" + i).getReplyContent());
		}
		assertEquals(2, backends.get(0).received.size());
		assertEquals(2, backends.get(1).received.size());
	}

	@Test
	public void aCircleThatRefusesIsPassedOverForAnother() throws Exception {
		HostManager hosts = new HostManager("circles", (byte) 0, (byte) 10, 0.5, 0.1, 0.01);
		hosts.addCircleGroup();
		hosts.addMainHostInGroup(1, Backend.refusingAddress());
		hosts.addCircleGroup();
		hosts.addMainHostInGroup(2, backend().address());
		open(hosts);
		assertEquals("echo:/x", get("/x").getReplyContent());
	}

	@Test
	public void aRetryableRequestThatNoOtherCircleTakesIsCancelledOnASessionError() throws Exception {
		HostManager hosts = new HostManager("retry", (byte) 0, (byte) 10, 0.5, 0.1, 0.01);
		hosts.addCircleGroup();
		hosts.addMainHostInGroup(1, Backend.garbageAddress());
		open(hosts);
		TestRequest request = new TestRequest("/garbage") {
			public boolean needRetry() {
				return true;
			}
		};
		long start = System.currentTimeMillis();
		assertNull(source.sendSyncRequest(request).joinGetResult());
		assertTrue(request.cancelled);
		assertTrue(System.currentTimeMillis() - start < 400);
	}

	/**
	 * A main host that refuses every connection goes from OK to Danger (its QPS cap falls below 40%
	 * of the expected QPS) and then to Error, a one-second window each; then the back host takes
	 * the requests, while a probe goes to the main host after each Error window.
	 */
	@Test
	public void aFailingMainHostIsKickedAndTheBackHostTakesOver() throws Exception {
		// The statistics ignore the first minute after they start counting; start them earlier.
		Field startTime = Host.HostStatisticsTable.class.getDeclaredField("startTime");
		startTime.setAccessible(true);
		startTime.setLong(null, System.currentTimeMillis() - 120 * 1000L);

		HostManager hosts = new HostManager("kick", (byte) 0, (byte) 1, 0.5, 0.1, 0.01);
		hosts.addCircleGroup();
		hosts.addMainHostInGroup(1, Backend.refusingAddress());
		Backend back = backend();
		back.slowMs = 0;
		hosts.addBackHostInGroup(1, back.address());
		open(hosts);
		Host main = hosts.getHost((short) 1, Host.HOST_LEVEL_MAIN, (byte) 1);
		List<Host.HostState> seen = new ArrayList<Host.HostState>();
		seen.add(main.state);
		long end = System.currentTimeMillis() + 8000;
		while (main.state != Host.HostState.Error && System.currentTimeMillis() < end) {
			get("/refused");
			if (seen.get(seen.size() - 1) != main.state) {
				seen.add(main.state);
			}
			Thread.sleep(50);
		}
		seen.add(main.state);
		assertEquals("[OK, Danger, Error, Error]", seen.toString());
		HttpResponseMessage response = get("/back");
		assertNotNull(response);
		assertEquals("echo:/back", response.getReplyContent());

		// Once the main host listens again, a probe after the Error window moves it to Retrying.
		// The revived host answers the probe only after the back host has taken the request, so
		// the main host is still in Retry when the request's second try picks a host.
		Backend revived = new Backend(((java.net.InetSocketAddress) main.address).getPort());
		revived.slowMs = 200;
		backends.add(revived);
		Thread.sleep(2100);
		assertEquals("echo:/slow-probe", get("/slow-probe").getReplyContent());
		end = System.currentTimeMillis() + 3000;
		while (main.state != Host.HostState.Retrying && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(Host.HostState.Retrying, main.state);
		assertEquals(1, revived.received.size());
	}
}
