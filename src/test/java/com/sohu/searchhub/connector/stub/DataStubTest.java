/*
 * Checks the sync and async stubs, which answer requests from a data file instead of a backend.
 * Each test writes a two-line file to a temporary folder. The expected reply body is the two lines
 * joined without their line breaks. The sync test sends many requests before joining any of them
 * and puts a bound on the total wait. The async test checks the callback, a repeated send and
 * cancellation.
 */
package com.sohu.searchhub.connector.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sohu.searchhub.connector.DataSource;
import com.sohu.searchhub.connector.DataSourceCallback;
import com.sohu.searchhub.connector.Sendable;
import com.sohu.searchhub.connector.TestRequest;
import com.sohu.searchhub.connector.sync.ResultFuture;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataStubTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String dataFile() throws Exception {
		File file = tmp.newFile("answer.txt");
		// Both lines end in a newline, yet replies carry "first linesecond line", so the line
		// breaks are dropped.
		Files.write(file.toPath(), "first line\nsecond line\n".getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void syncStubAnswersEveryRequestSentTogether() throws Exception {
		SyncHttpDataStub stub = new SyncHttpDataStub("sync-stub", dataFile(), 100);
		stub.initializeSessionPool(1, 2000, 1000);
		List<ResultFuture<HttpRequestMessage, HttpResponseMessage>> futures = new ArrayList<ResultFuture<HttpRequestMessage, HttpResponseMessage>>();
		// All 30 requests are sent before any result is joined, so the stub has to serve them
		// while all are outstanding.
		for (int i = 0; i < 30; i++) {
			futures.add(stub.sendSyncRequest(new TestRequest("/" + i)));
		}
		// The timer starts after all requests are sent, so it bounds only the joins, which must
		// finish in under a second.
		long start = System.currentTimeMillis();
		for (ResultFuture<HttpRequestMessage, HttpResponseMessage> future : futures) {
			HttpResponseMessage response = future.joinGetResult();
			assertNotNull(response);
			assertEquals(200, response.getStatus().getCode());
			assertEquals("first linesecond line", response.getReplyContent());
		}
		assertTrue(System.currentTimeMillis() - start < 1000);
		stub.close();
	}

	@Test
	public void asyncStubAnswersThroughTheCallbackUnlessCancelled() throws Exception {
		final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		AsyncHttpDataStub stub = new AsyncHttpDataStub("async-stub", new DataSourceCallback<HttpRequestMessage, HttpResponseMessage>() {
			public int callback(String name, Sendable<HttpRequestMessage> request, HttpResponseMessage response) {
				answers.add(request.getUUID() + " " + response.getReplyContent());
				return DataSource.CALLBACK_SUCCESS;
			}
		}, dataFile(), 50);
		List<TestRequest> requests = new ArrayList<TestRequest>();
		for (int i = 0; i < 10; i++) {
			TestRequest request = new TestRequest("/" + i);
			requests.add(request);
			// Each newly accepted request returns 1.
			assertEquals(1, stub.sendAsyncRequest(request));
		}
		// Sending the first request again, right after it was sent, returns -1.
		assertEquals(-1, stub.sendAsyncRequest(requests.get(0)));
		// Cancelling the last request before it is answered leaves nine callbacks to wait for.
		assertTrue(stub.cancelRequest(requests.get(9)));
		List<String> received = new ArrayList<String>();
		for (int i = 0; i < 9; i++) {
			received.add(answers.poll(2, TimeUnit.SECONDS));
		}
		for (int i = 0; i < 9; i++) {
			assertTrue(received.toString(), received.contains(requests.get(i).getUUID() + " first linesecond line"));
		}
		// No tenth answer arrives within 200 ms, so the cancelled request is never answered.
		assertEquals(null, answers.poll(200, TimeUnit.MILLISECONDS));
		// Cancelling a request that has already been answered returns false.
		assertFalse(stub.cancelRequest(requests.get(0)));
		stub.close();
	}
}
