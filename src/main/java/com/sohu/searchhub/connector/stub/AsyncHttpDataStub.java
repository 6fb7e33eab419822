/*
 * Stands in for an asynchronous HTTP data source by handing each request to a DataStub, which
 * later answers it with the contents of a local file through the callback given here. The
 * superclass gets null and zero for its other arguments. The session-pool methods only record the
 * timeout, and close stops the stub's worker pipeline.
 */
package com.sohu.searchhub.connector.stub;

import com.sohu.searchhub.connector.DataSourceCallback;
import com.sohu.searchhub.connector.Sendable;
import com.sohu.searchhub.connector.asynchttp.AsyncHttpDataSource;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;

public class AsyncHttpDataStub extends AsyncHttpDataSource {

	DataStub dataStub;

	public AsyncHttpDataStub(String name, DataSourceCallback<HttpRequestMessage, HttpResponseMessage> msgHandler,
			String dataFilename, long waitTimeMs) {
		
		// The superclass gets nulls and zero here; the requests themselves go only to the DataStub
		// built next.
		super(name, null, null, 0);
		
		dataStub = new DataStub(name, dataFilename, waitTimeMs, msgHandler);
	}

	@Override
	public int sendAsyncRequest(Sendable<HttpRequestMessage> requestAsync) {
		// 1 if the stub queued the request. -1 if it is already pending or the queue refused it.
		return (dataStub.addRequest(requestAsync) ? 1 : -1);
	}

	@Override
	public boolean cancelRequest(Sendable<HttpRequestMessage> requestAsync) {
		return dataStub.cancelRequest(requestAsync);
	}

	@Override
	public synchronized void initializeSessionPool(int sessionCount,
			long timeoutMs, long maxIdleTimeMs) {
		
		// Only the timeout is kept; the session count and idle time are not used.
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
