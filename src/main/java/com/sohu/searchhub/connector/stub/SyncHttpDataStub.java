/*
 * Stands in for a synchronous HTTP source. Each request is wrapped in a MonitorRequest that
 * expires after the current timeout and is given to a DataStub instead of being sent. The stub
 * answers through the inherited monitor task, which stores the file contents as the result and
 * wakes any thread waiting on the returned ResultFuture.
 */
package com.sohu.searchhub.connector.stub;

import com.sohu.searchhub.connector.Sendable;
import com.sohu.searchhub.connector.sync.MonitorRequest;
import com.sohu.searchhub.connector.sync.ResultFuture;
import com.sohu.searchhub.connector.synchttp.SyncHttpDataSource;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;

public class SyncHttpDataStub extends SyncHttpDataSource {
	
	DataStub dataStub;

	public SyncHttpDataStub(String name, String dataFilename, long waitTimeMs) {
		
		super(name, null, 1);
		
		// task is the MonitorTask the superclass constructor created and started; it receives the
		// stub's answers.
		dataStub = new DataStub(name,dataFilename, waitTimeMs, task);
	}

	@Override
	public ResultFuture<HttpRequestMessage, HttpResponseMessage> sendSyncRequest(
			Sendable<HttpRequestMessage> requestSync) {
		
		long currentTime = System.currentTimeMillis();
		// For example a timeout of 3000 at 10,000 ms gives 13,000; join waits at most until then,
		// whatever the stub's waitTimeMs is.
		long expireTime = (currentTime + getTimeoutMs());
		
		MonitorRequest<HttpRequestMessage, HttpResponseMessage> mrequest =
				new MonitorRequest<HttpRequestMessage,HttpResponseMessage>(requestSync, expireTime);
		
		// Unlike the inherited version, the monitor queue is not used; null means the request was
		// already pending or the stub queue refused it.
		if (dataStub.addRequest(mrequest)) {
			return new ResultFuture<HttpRequestMessage, HttpResponseMessage>(mrequest);
		} else {
			return null;
		}
	}

	@Override
	public synchronized void initializeSessionPool(int sessionCount,
			long timeoutMs, long maxIdleTimeMs) {
		
		this.setTimeoutMs(timeoutMs);
	}
	
	@Override
	public synchronized void initializeSessionPool(int sessionCount,
			long timeoutMs, long maxIdleTimeMs, int connectionCount) {
		
		this.setTimeoutMs(timeoutMs);
	}

	@Override
	public void close() {
		
		dataStub.close();
	}

}
