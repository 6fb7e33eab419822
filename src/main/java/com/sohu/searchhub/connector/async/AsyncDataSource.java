/*
 * Makes DataSource sends asynchronous. sendAsyncRequest queues a request on a SendTask, whose
 * worker later calls actuallySendRequest, which runs the inherited synchronous send. The public
 * sendRequest throws, so callers must queue sends. The pipeline is started in the constructor and
 * stopped in close before the base class closes.
 */
package com.sohu.searchhub.connector.async;

import com.sohu.searchhub.connector.DataSource;
import com.sohu.searchhub.connector.DataSourceCallback;
import com.sohu.searchhub.connector.HostManager;
import com.sohu.searchhub.connector.Sendable;

public class AsyncDataSource<sendType, recvType>
	extends DataSource<sendType, recvType>
{
	private SendTask<sendType, recvType> task;
	
	public AsyncDataSource(String name, DataSourceCallback<sendType, recvType> callback, HostManager hostManager, int taskThreadCount)
	{
		super(name, callback, hostManager);
		// taskThreadCount fills SendTask's maxQueueSize and 1 fills its threadCount, so a single
		// worker does the sending.
		task = new SendTask<sendType, recvType>(this, taskThreadCount, 1);
		task.initPipeline();
		task.startPipeline();
	}
	
	public int sendAsyncRequest(Sendable<sendType> sendData)
	{
		return task.addRequest(sendData);
	}
	
	@Override
	public boolean sendRequest(Sendable<sendType> sendData)
	{
		throw new UnsupportedOperationException();
	}
	
	protected boolean actuallySendRequest(Sendable<sendType> sendData)
	{
		return super.sendRequest(sendData);
	}
	
	@Override
	public boolean cancelRequest(Sendable<sendType> sendData)
	{
		// Non-short-circuit | asks both the base class and the queue to cancel; true if either
		// held the request.
		return super.cancelRequest(sendData) | task.cancelRequest(sendData);
	}

	@Override
	public synchronized void initializeSessionPool(int maxActive, long maxWaitMillis, long timeBetweenEvictionRunsMillis)
	{
		// The three-argument form always uses one processor.
		super.initializeSessionPool(maxActive, maxWaitMillis, timeBetweenEvictionRunsMillis, 1);
	}
	
	@Override
	public synchronized void initializeSessionPool(int maxActive, long maxWaitMillis, long timeBetweenEvictionRunsMillis, int processorNumber)
	{
		super.initializeSessionPool(maxActive, maxWaitMillis, timeBetweenEvictionRunsMillis, processorNumber);
	}
	
	@Override
	public void close()
	{
		// The queue is stopped before the base class closes.
		task.stopPipeline();
		super.close();
	}
}
