/*
 * Holds a request, its session and the absolute time it expires, and orders these by expiry so the
 * earliest comes first in the retry monitor's priority queue.
 */
package com.sohu.searchhub.connector;

import com.sohu.searchhub.pipeline.PriorityQueueable;

import org.apache.mina.core.session.IoSession;

/**
 * retry request data definition
 */
class HostRetryRequest implements PriorityQueueable {
	Sendable request;
	IoSession session;
	long expireTime;

	public HostRetryRequest(Sendable request, IoSession session, long expireTime) {
		super();
		this.request = request;
		this.session = session;
		this.expireTime = expireTime;
	}

	public int compareTo(PriorityQueueable another) {
		// Assumes the other item is also a HostRetryRequest.
		long anotherExpireTime = ((HostRetryRequest) another).getExpireTime(); 
		if(expireTime == anotherExpireTime)
			return 0;
		else
			return expireTime < anotherExpireTime ? -1 : 1;
	}

	public boolean isCompleted() {
		return false;
	}

	public long getExpireTime() {
		return expireTime;
	}

	/**
	 * Negative once the expiry has passed.
	 */
	public long getLeftTimeBeforeExpired() {
		return expireTime - System.currentTimeMillis();
	}
}
