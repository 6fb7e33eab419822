package com.sohu.searchhub.connector;

import com.sohu.searchhub.http.HttpRequestMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A caller's request: a GET of uri, sent to the circles in their table order.
 */
public class TestRequest implements Sendable<HttpRequestMessage> {

	private static final AtomicInteger ids = new AtomicInteger();

	public final HttpRequestMessage message = new HttpRequestMessage();
	public volatile boolean cancelled;
	/** When set, the sender waits for it before choosing a circle. */
	public CountDownLatch holdSender;
	private final String uuid = "req-" + ids.incrementAndGet();

	public TestRequest(String uri) {
		message.setRequestURI(uri);
	}

	public short chooseCircleIndex(int circleCount) {
		if (holdSender != null) {
			try {
				holdSender.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return 0;
	}

	public HttpRequestMessage toSendFormat() {
		return message;
	}

	public boolean needRetry() {
		return false;
	}

	public void markSend() {
	}

	public void markRecv() {
	}

	public long getCostTimeMs() {
		return 0;
	}

	public void cancel() {
		cancelled = true;
	}

	public String getUUID() {
		return uuid;
	}
}
