/*
 * Turns the asynchronous DataSource into a blocking one. The constructor starts a MonitorTask with
 * one thread and installs it as the message handler, so every reply reaches its callback.
 * sendSyncRequest wraps the Sendable in a MonitorRequest due after the current timeout, queues it
 * on the monitor task and then sends it through the superclass, returning a ResultFuture the
 * caller can join. Plain sendRequest and cancelRequest throw, and close stops the monitor task
 * before closing the superclass.
 */
package com.sohu.searchhub.connector.sync;

import com.sohu.searchhub.connector.DataSource;
import com.sohu.searchhub.connector.HostManager;
import com.sohu.searchhub.connector.Sendable;

public class SyncDataSource<sendType, recvType> extends DataSource<sendType, recvType> {
	
	protected MonitorTask<sendType, recvType> task;

	public SyncDataSource(String name, HostManager hostManager, int queueSize) {
		
		super(name, null, hostManager);	
		
		//监控回调任务
		this.task = new MonitorTask<sendType, recvType>(this, queueSize, 1);
		this.task.initPipeline();
		this.task.startPipeline();
		//物理返回结果都会回调通知监控任务
		this.messageHandler = task;
	}
	
	/**
	 * 发送同步请求，返回可等待结果的ResultFuture，失败时返回null
	 */
	public ResultFuture<sendType, recvType> sendSyncRequest(Sendable<sendType> sendable) {
		
		long currentTime = System.currentTimeMillis();
		// The expiry uses the timeout set at send time; for example 2000 at 50,000 ms gives
		// 52,000.
		long expireTime = (currentTime + getTimeoutMs());
		
		MonitorRequest<sendType, recvType> mrequest =
				new MonitorRequest<sendType, recvType>(sendable, expireTime);
		// If the queue refuses, nothing is sent; if the send fails after queuing, null is returned
		// while the item stays in the monitor queue.
		if (task.addWorkItem(mrequest, true)) {			
			if (super.sendRequest(mrequest)) {
				return new ResultFuture<sendType, recvType>(mrequest);
			}
		}
		
		return null;
	}
	
	@Override
	public boolean sendRequest(Sendable<sendType> sendable) {
		// Every request must be wrapped in a MonitorRequest, because MonitorTask.callback casts
		// each request to one.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean cancelRequest(Sendable<sendType> sendable) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public synchronized void initializeSessionPool(int sessionCount, long timeoutMs,
			long maxIdleTimeMs) {
		
		// The three-argument form always passes 1 as the processor count.
		super.initializeSessionPool(sessionCount, timeoutMs, maxIdleTimeMs, 1);
	}
	
	@Override
	public synchronized void initializeSessionPool(int sessionCount, long timeoutMs,
			long maxIdleTimeMs,int processorNumber) {
		
		super.initializeSessionPool(sessionCount, timeoutMs, maxIdleTimeMs, processorNumber);
	}
	
	@Override
	public void close() {
		// The monitor task is stopped before the superclass closes.
		task.stopPipeline();
		super.close();
	}
}
