package com.sohu.searchhub.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.apache.mina.core.session.DummySession;
import org.junit.Test;

/**
 * A host's statistics and QPS cap, and the expiry of the probes sent to it.
 */
public class HostRulesTest {

	/** Past the first minute after the statistics start, which they ignore. */
	static final long LATER = System.currentTimeMillis() + 100 * 1000L;

	static Host host(int statisticsTimeSec) {
		HostManager manager = new HostManager("rules", (byte) 0, (byte) statisticsTimeSec, 0.5, 0.1, 0.01);
		return new Host(manager, new InetSocketAddress("127.0.0.1", 1), (short) 1, Host.HOST_LEVEL_MAIN, (byte) 1);
	}

	@Test
	public void aSecondWithSendsButNoRepliesYetLeavesTheSuccessRateAlone() {
		Host.HostStatisticsTable table = host(10).statTable;
		table.addSucc(LATER, false);
		table.addSend(LATER + 1000);
		table.addSucc(LATER + 2000, false);
		assertEquals(1.0, table.getSuccRate(), 0.0);
	}

	@Test
	public void aHostWithoutACapGetsOneWhenItsErrorsPassTheLimit() {
		Host host = host(1);
		for (int i = 0; i < 20; i++) {
			host.statTable.addSend(LATER);
			if (i == 0) {
				host.statTable.addError(LATER);
			} else {
				host.statTable.addSucc(LATER, false);
			}
		}
		host.statTable.addSend(LATER + 1000);
		host.adjustMaxQPS();
		// 20 per second with 5% errors against a 1% limit: 20 * (1 - 0.04 * 2)
		assertEquals(18, host.currentMaxQPS);
	}

	@Test
	public void aProbesExpiryClosesOnlyASessionStillWaitingForThatProbe() throws Exception {
		DataSource<Object, Object> source = new DataSource<Object, Object>("probes", null, null);
		// probes expire after 800 ms
		source.setTimeoutMs(1000);
		DummySession session = new DummySession();
		HostRetryMonitor.addMonitorRequest(source, null, session);
		assertTrue(HostRetryMonitor.removeMonitorRequest(session));
		Thread.sleep(400);
		// the answered session is reused for a second probe before the first one's expiry
		HostRetryMonitor.addMonitorRequest(source, null, session);
		Thread.sleep(600);
		assertFalse(session.isClosing());
		Thread.sleep(500);
		assertTrue(session.isClosing());
		assertFalse(HostRetryMonitor.removeMonitorRequest(session));
	}
}
