package com.sohu.searchhub.connector.stub;

import com.sohu.searchhub.pipeline.PriorityQueueable;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Queue entry for the stub, ordered by expire time so the earliest deadline sorts first.
 */
public class StubRequest implements PriorityQueueable {
	
	private static final AtomicLong sequence = new AtomicLong();

	Object request;
	long expireTime;
	private final long order = sequence.incrementAndGet();
	
	@Override
	public long getExpireTime() {
		return expireTime;
	}
	
	@Override
	public long getLeftTimeBeforeExpired() {
		return (expireTime - System.currentTimeMillis());
	}
	
	@Override
	public boolean isCompleted() {
		// Never reports completion; only the expire time drives it.
		return false;
	}

	public StubRequest(Object request,long expireTime) {		
		this.request = request;		
		this.expireTime = expireTime;
	}
	
	@Override
	public int compareTo(PriorityQueueable o) {
		long otherExpireTime = o.getExpireTime();
		
		if (this.expireTime == otherExpireTime) {
			// Requests due in the same millisecond keep their order of arrival; the queue keeps
			// only one of equal items, so only the same request compares equal.
			return Long.compare(order, ((StubRequest) o).order);
		} else {
			// Compared explicitly, since subtracting two longs could overflow the int result.
			return (this.expireTime < otherExpireTime ? -1 : 1);
		}
	}
}
