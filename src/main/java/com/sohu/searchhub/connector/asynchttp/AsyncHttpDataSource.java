/*
 * HTTP variant of the asynchronous data source: before the session pool is built it installs an
 * HttpSessionConnector, with this object as the I/O handler, so pooled sessions encode and decode
 * HTTP messages.
 */
package com.sohu.searchhub.connector.asynchttp;

import com.sohu.searchhub.connector.DataSourceCallback;
import com.sohu.searchhub.connector.HostManager;
import com.sohu.searchhub.connector.async.AsyncDataSource;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;

public class AsyncHttpDataSource
	extends AsyncDataSource<HttpRequestMessage, HttpResponseMessage>
{
	public AsyncHttpDataSource(String name, DataSourceCallback<HttpRequestMessage, HttpResponseMessage> callback, HostManager hostManager, int threadCount)
	{
		super(name, callback, hostManager, threadCount);
	}
	
	@Override
	public synchronized void initializeSessionPool(int maxActive, long maxWaitMillis, long timeBetweenEvictionRunsMillis)
	{
		// Routes through this class's four-argument form so the HTTP connector is installed first.
		initializeSessionPool(maxActive, maxWaitMillis, timeBetweenEvictionRunsMillis, 1);
	}
	
	@Override
	public synchronized void initializeSessionPool(int maxActive, long maxWaitMillis, long timeBetweenEvictionRunsMillis, int processorNumber)
	{
		// For one processor the connector's three-argument constructor is used, which also creates
		// a single processor; otherwise the count is passed on.
		if (processorNumber == 1)
		{
			this.connector = new HttpSessionConnector(this, hostManager, CONNECT_TIMEOUT_MS);
		}
		else
		{
			this.connector = new HttpSessionConnector(this, hostManager, CONNECT_TIMEOUT_MS, processorNumber);
		}
		// AsyncDataSource's three-argument form calls DataSource's four-argument version directly
		// with one processor, after the HTTP connector has been set here.
		super.initializeSessionPool(maxActive, maxWaitMillis, timeBetweenEvictionRunsMillis);
	}
}
