/*
 * SessionConnector for HTTP connections. Both constructors build the base connector and then add
 * an HTTP client codec at the end of its filter chain and an ExecutorFilter at its front.
 */
package com.sohu.searchhub.connector.asynchttp;

import com.sohu.searchhub.connector.HostManager;
import com.sohu.searchhub.connector.SessionConnector;
import com.sohu.searchhub.http.HttpClientCodecFactory;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;

public class HttpSessionConnector
	extends SessionConnector
{
	public HttpSessionConnector(IoHandler ioHandler, HostManager hostManager, long connectTimeoutMs)
	{
		super(ioHandler, hostManager, connectTimeoutMs);
		// The codec filter turns outgoing messages into bytes and incoming bytes into messages
		// before they reach the handler.
		this.connector.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new HttpClientCodecFactory()));
		// addFirst places the executor ahead of the codec, so decoding and handler calls run on
		// the executor's threads, not the I/O processor thread.
		this.connector.getFilterChain().addFirst("ExecutorFilter", new ExecutorFilter());
	}

	public HttpSessionConnector(IoHandler ioHandler, HostManager hostManager, long connectTimeoutMs, int processorCount)
	{
		super(ioHandler, hostManager, connectTimeoutMs, processorCount);
		this.connector.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new HttpClientCodecFactory()));
		this.connector.getFilterChain().addFirst("ExecutorFilter", new ExecutorFilter());
	}
}
