/*
 * Serves both as the reply callback of a synchronous data source and as a queue of MonitorRequests
 * ordered by expiry. callback stores the reply in its MonitorRequest and wakes the waiters. For
 * SyncCheckable requests it first merges the reply with earlier partial data and keeps waiting
 * until the message is complete. processWorkItem only wakes the threads waiting on a queued
 * request. The dataSource constructor argument is not kept.
 */
package com.sohu.searchhub.connector.sync;

import com.sohu.searchhub.connector.DataSource;
import com.sohu.searchhub.connector.DataSourceCallback;
import com.sohu.searchhub.connector.Sendable;
import com.sohu.searchhub.pipeline.PriorityQueueWaiterTask;

class MonitorTask<sendType, recvType> extends PriorityQueueWaiterTask<MonitorRequest<sendType, recvType>>
	implements DataSourceCallback<sendType, recvType>{
	
	public MonitorTask(SyncDataSource<sendType,recvType> dataSource, 
			int queueSize, int threadCount) {
		
		super(null, 
				"Monitor Task with DataSource", queueSize, threadCount, 6);
	}
	
	@Override
	public void processWorkItem(MonitorRequest<sendType, recvType> workItem) {		
		synchronized (workItem) {
			workItem.notifyAll();
		}
	}

	@Override
	public int callback(String dataSourceName, Sendable<sendType> request,recvType recvMessage) {		
		// The cast holds only for requests wrapped in MonitorRequest; any other Sendable throws
		// ClassCastException here.
		MonitorRequest<sendType, recvType> monitorRequest = (MonitorRequest<sendType, recvType>)request;
		// A plain request is complete with its first reply.
		if (monitorRequest.checkableRequest == null) {			
			//直接保存结果并唤醒等待者
			monitorRequest.result = recvMessage;		
			// Waiters are woken under the request's own lock, the monitor that ResultFuture.join
			// waits on.
			synchronized (request) {
				request.notifyAll();
			}			
			return DataSource.CALLBACK_SUCCESS;
		} else {			
			// Load, check and save run under the request's lock, so replies for one request are
			// merged one at a time.
			synchronized (request) {
				//从物理返回结果中解析出逻辑返回结果
				recvType message = monitorRequest.checkableRequest.loadRecvedMessage(recvMessage);
			
				//解析成功，唤醒等待者
				if (monitorRequest.checkableRequest.isMessageComplete(message)) {								
					monitorRequest.result = message;
					request.notifyAll();
					
					return DataSource.CALLBACK_SUCCESS;
				} else {		
					//解析未完成，继续等待，回调返回信息仍然保留
					monitorRequest.checkableRequest.saveUncompleteMessage(message);
					return DataSource.CALLBACK_CONTINUE;
				}
			}
		}
	}
}
