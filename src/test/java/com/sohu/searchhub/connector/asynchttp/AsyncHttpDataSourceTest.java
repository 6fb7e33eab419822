/*
 * Drives AsyncHttpDataSource against a local echo Backend and collects each callback's request id
 * and reply body in a queue that the tests poll with a timeout. The callback returns a code read
 * from a shared volatile field, so a test can switch it between requests and then watch how the
 * source treats the connection afterwards. The tests check that responses are delivered, that the
 * client port stays the same across requests, and that cancelling works both for a request in
 * flight and for one still waiting to be sent.
 */
package com.sohu.searchhub.connector.asynchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sohu.searchhub.connector.Backend;
import com.sohu.searchhub.connector.DataSource;
import com.sohu.searchhub.connector.DataSourceCallback;
import com.sohu.searchhub.connector.HostManager;
import com.sohu.searchhub.connector.Sendable;
import com.sohu.searchhub.connector.TestRequest;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AsyncHttpDataSourceTest {

	Backend backend;
	AsyncHttpDataSource source;
	final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	/**
	 * The callback reads this on I/O threads, so it is volatile; tests change it between requests.
	 */
	volatile int returnCode = DataSource.CALLBACK_SUCCESS;

	@Before
	public void start() throws Exception {
		backend = new Backend();
		HostManager hosts = new HostManager("async", (byte) 0, (byte) 10, 0.5, 0.1, 0.01);
		hosts.addCircleGroup();
		hosts.addMainHostInGroup(1, backend.address());
		source = new AsyncHttpDataSource("async", new DataSourceCallback<HttpRequestMessage, HttpResponseMessage>() {
			public int callback(String name, Sendable<HttpRequestMessage> request, HttpResponseMessage response) {
				// The code is read before the answer is queued. A test that changes returnCode
				// after taking an answer therefore affects only later callbacks.
				int code = returnCode;
				answers.add(request.getUUID() + " " + response.getReplyContent());
				return code;
			}
		}, hosts, 10);
		source.initializeSessionPool(1, 1000, 60000);
	}

	@After
	public void stop() {
		source.close();
		backend.stop();
	}

	String answer() throws InterruptedException {
		// Returns null after five seconds with no answer, so a missing callback fails an assertion
		// instead of hanging the test.
		return answers.poll(5, TimeUnit.SECONDS);
	}

	String clientPort(int index) {
		String received = backend.received.get(index);
		// Keeps the suffix from the '@' on, e.g. "/s1@54321" gives "@54321".
		return received.substring(received.indexOf('@'));
	}

	@Test
	public void eachResponseReachesTheCallback() throws Exception {
		TestRequest first = new TestRequest("/a");
		TestRequest second = new TestRequest("/b");
		assertTrue(source.sendAsyncRequest(first) >= 0);
		assertTrue(source.sendAsyncRequest(second) >= 0);
		String one = answer();
		String two = answer();
		// The callbacks may arrive in either order, so both answers are checked against the two
		// strings joined together.
		assertTrue(one + two, (one + two).contains(first.getUUID() + " echo:/a"));
		assertTrue(one + two, (one + two).contains(second.getUUID() + " echo:/b"));
	}

	@Test
	public void theCallbackCodeDecidesWhetherTheSessionIsReturned() throws Exception {
		source.sendAsyncRequest(new TestRequest("/s1"));
		answer();
		returnCode = DataSource.CALLBACK_FAIL;
		source.sendAsyncRequest(new TestRequest("/f1"));
		answer();
		source.sendAsyncRequest(new TestRequest("/f2"));
		answer();
		// After CALLBACK_FAIL, /f1 and /f2 still went out on the same client port as /s1.
		assertEquals(clientPort(0), clientPort(1));
		assertEquals(clientPort(1), clientPort(2));

		returnCode = DataSource.CALLBACK_NULL;
		source.sendAsyncRequest(new TestRequest("/n1"));
		answer();
		TestRequest next = new TestRequest("/n2");
		source.sendAsyncRequest(next);
		// After CALLBACK_NULL, no answer comes for the next request and it is cancelled instead.
		assertNull(answers.poll(500, TimeUnit.MILLISECONDS));
		assertTrue(next.cancelled);
		// Only /s1, /f1, /f2 and /n1 reached the backend; /n2 never did.
		assertEquals(4, backend.received.size());
	}

	@Test
	public void cancelStopsARequestInFlightOrQueued() throws Exception {
		TestRequest slow = new TestRequest("/slow");
		source.sendAsyncRequest(slow);
		// Waits until the backend is sleeping on /slow, so the cancel below hits a request that is
		// in flight.
		assertTrue(backend.slowArrived.await(5, TimeUnit.SECONDS));
		assertTrue(source.cancelRequest(slow));

		CountDownLatch hold = new CountDownLatch(1);
		TestRequest first = new TestRequest("/first");
		// The hold blocks the sender inside chooseCircleIndex, so queued cannot be sent before it
		// is cancelled.
		first.holdSender = hold;
		TestRequest queued = new TestRequest("/queued");
		source.sendAsyncRequest(first);
		source.sendAsyncRequest(queued);
		assertTrue(source.cancelRequest(queued));
		// Cancelling a request that is already cancelled returns false.
		assertFalse(source.cancelRequest(queued));
		hold.countDown();
		assertEquals(first.getUUID() + " echo:/first", answer());
		// Waits longer than the slow delay, so a late reply to the cancelled /slow request would
		// be caught here.
		assertNull(answers.poll(backend.slowMs + 200, TimeUnit.MILLISECONDS));
		// Only /slow and /first reached the backend.
		assertEquals(2, backend.received.size());
	}
}
