package com.sohu.searchhub.connector.stub;

import com.sohu.searchhub.pipeline.PriorityQueueable;

/**
 * Queue entry for the stub, ordered by expire time so the earliest deadline sorts first.
 */
public class StubRequest implements PriorityQueueable {
	
	Object request;
	long expireTime;
	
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
		long oet = o.getExpireTime();
		
		if (this.expireTime == oet) {
			return 0;
		} else {
			// Compared explicitly, since subtracting two longs could overflow the int result.
			return (this.expireTime < oet ? -1 : 1);
		}
	}
}
