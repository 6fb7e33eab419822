/*
 * Wraps a Sendable so that a caller thread can wait for its answer. Every Sendable method is
 * passed to the wrapped request, and the wrapper adds an expiry time, a result slot and, when the
 * request implements SyncCheckable, a typed view used to assemble partial replies. The object
 * itself is the monitor: MonitorTask and cancel notify on it and ResultFuture waits on it. A
 * request counts as completed once a result is stored.
 */
package com.sohu.searchhub.connector.sync;

import com.sohu.searchhub.connector.Sendable;
import com.sohu.searchhub.pipeline.PriorityQueueable;

public class MonitorRequest<sendType, recvType> implements PriorityQueueable,Sendable<sendType> {
	
	/**
	 * Sentinel expiry; getLeftTimeBeforeExpired reports 0 for it.
	 */
	private static long NONE_EXPIRE_TIME = -1;
	
	//逻辑请求
	protected Sendable<sendType> request;    
	/**
	 * The same object as request, set only when it implements SyncCheckable; it stays null
	 * otherwise.
	 */
	protected SyncCheckable<recvType> checkableRequest; 
	//逻辑返回结果
	protected recvType result;
		
	private long expireTime = NONE_EXPIRE_TIME;	
	
	@Override
	public boolean isCompleted() {		
		return (result != null);
	}
	
	@Override
	public long getExpireTime() {
		return expireTime;
	}
	
	@Override
	public long getLeftTimeBeforeExpired() {	
		// For example an expiry of 13,000 read at 12,400 leaves 600; once the expiry has passed
		// the value is negative.
		return (expireTime == NONE_EXPIRE_TIME ? 0 : (expireTime - System.currentTimeMillis()));
	}

	@Override
	public int compareTo(PriorityQueueable o) {
		long otherExpireTime = ((MonitorRequest<?, ?>)o).getExpireTime();
		if (expireTime == otherExpireTime) {
			// Requests with equal expiry times compare as 0.
			return 0;
		} else {
			return (expireTime < otherExpireTime ? -1 : 1);
		}
	}
	
	public MonitorRequest(Sendable<sendType> request,long expireTime) {
		
		this.request = request;
		if (request instanceof SyncCheckable<?>) {
			this.checkableRequest = (SyncCheckable<recvType>)request;
		}
		
		this.expireTime = expireTime;
	}
	
	@Override
	public short chooseCircleIndex(int circleLength) {
		return request.chooseCircleIndex(circleLength);
	}

	@Override
	public sendType toSendFormat() {
		return request.toSendFormat();
	}
	
	@Override
	public boolean needRetry() {
		return request.needRetry();
	}

	@Override
	public void markSend() {
		request.markSend();
	}

	@Override
	public void markRecv() {
		request.markRecv();
	}

	@Override
	public long getCostTimeMs() {
		return request.getCostTimeMs();
	}
	
	@Override
	public void cancel() {
		
		request.cancel();
		
		// After cancel the time left reads 0, so a later join returns at once without waiting.
		expireTime = NONE_EXPIRE_TIME;
		synchronized (this) {
			// notify wakes one thread waiting on this object, which is the monitor join waits on.
			this.notify();			
		}
	}

	@Override
	public String getUUID() {
		return request.getUUID();
	}
}
