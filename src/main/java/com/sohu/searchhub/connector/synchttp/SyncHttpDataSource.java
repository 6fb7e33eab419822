/*
 * Chooses an HttpSessionConnector for the host manager, with or without a processor count, and
 * only then has the parent build the session pool. Both overloads hold this object's lock from
 * choosing the connector to building the pool.
 */
package com.sohu.searchhub.connector.synchttp;

import com.sohu.searchhub.connector.HostManager;
import com.sohu.searchhub.connector.asynchttp.HttpSessionConnector;
import com.sohu.searchhub.connector.sync.SyncDataSource;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;

/**
 * Synchronous data source whose sessions speak HTTP.
 */
public class SyncHttpDataSource
	extends SyncDataSource<HttpRequestMessage, HttpResponseMessage>
{
	public SyncHttpDataSource(String name, HostManager hostManager, int queueSize)
	{
		super(name, hostManager, queueSize);
	}

	@Override
	public synchronized void initializeSessionPool(int sessionCount, long timeoutMs, long maxIdleTimeMs)
	{
		// One processor, so the connector is built by the constructor without a count.
		initializeSessionPool(sessionCount, timeoutMs, maxIdleTimeMs, 1);
	}

	@Override
	public synchronized void initializeSessionPool(int sessionCount, long timeoutMs, long maxIdleTimeMs, int processorNumber)
	{
		// Only exactly 1 takes the constructor without a count; any other value, zero or negative
		// included, goes to the connector as is.
		if (processorNumber == 1)
		{
			this.connector = new HttpSessionConnector(this, hostManager, CONNECT_TIMEOUT_MS);
		}
		else
		{
			this.connector = new HttpSessionConnector(this, hostManager, CONNECT_TIMEOUT_MS, processorNumber);
		}
		// The parent overload builds the pool on the connector set here.
		super.initializeSessionPool(sessionCount, timeoutMs, maxIdleTimeMs);
	}
}
