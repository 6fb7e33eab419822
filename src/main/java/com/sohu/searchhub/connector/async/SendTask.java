/*
 * Queue worker for AsyncDataSource. Each request is recorded in a synchronized set and queued as a
 * work item, and the worker sends it only if it is still in the set. Cancelling just removes it
 * from the set, so a cancelled item stays queued and is skipped when reached.
 */
package com.sohu.searchhub.connector.async;

import com.sohu.searchhub.connector.Sendable;
import com.sohu.searchhub.pipeline.LinkedListWorkerTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class SendTask<sendType, recvType>
	extends LinkedListWorkerTask<Sendable<sendType>>
{
	private AsyncDataSource<sendType, recvType> dataSource;
	private Set<Sendable<sendType>> requests;

	public SendTask(AsyncDataSource<sendType, recvType> dataSource, int maxQueueSize, int threadCount)
	{
		super(null, "Send Task with DataSource", maxQueueSize, threadCount, 6);
		this.dataSource = dataSource;
		requests = Collections.synchronizedSet(new HashSet<Sendable<sendType>>());
	}
	
	public int addRequest(Sendable<sendType> sendData)
	{
		// A request already pending is refused with -1; one the queue rejects is removed from the
		// set again so it can be retried.
		if (requests.add(sendData))
		{
			if (this.addWorkItem(sendData, false))
			{
				// On success the caller gets the current work item count instead of -1.
				return getWorkItemCount();
			}
			else
			{
				requests.remove(sendData);
			}
		}
		return -1;
	}

	public boolean cancelRequest(Sendable<sendType> sendData)
	{
		if (requests.remove(sendData))
		{
			return true;
		}
		return false;
	}

	@Override
	public void processWorkItem(Sendable<sendType> sendData)
	{
		// requests cancelled in the meantime are no longer in the set and are skipped
		if (requests.remove(sendData))
		{
			// A failed send cancels the request through Sendable.cancel.
			if (!dataSource.actuallySendRequest(sendData))
			{
				sendData.cancel();
			}
		}
	}
}
