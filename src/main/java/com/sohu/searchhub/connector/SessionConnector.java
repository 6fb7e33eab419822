/*
 * Creates and checks pooled MINA client sessions for a keyed pool whose integer keys name hosts in
 * the HostManager. makeObject connects to the key's host and waits up to the connect timeout. A
 * session that arrives in time gets a random "Id" and its "Host" attribute and is returned as the
 * new pooled object. A connect still pending yields null, and a ConnectListener later tags any
 * session that arrives and pushes it into the pool given to setRelatedPool, so that pool must be
 * set or late sessions are closed. validateObject accepts only tagged, still-connected sessions.
 */
package com.sohu.searchhub.connector;

import com.sohu.searchhub.log.LoggerHelper;

import java.util.Random;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class SessionConnector
    implements KeyedPoolableObjectFactory
{
	protected IoHandler ioHandler;
	protected HostManager hostManager;
	protected SessionPool pool;
	/**
	 * Shared by makeObject and the listener for session Ids, which are not checked for uniqueness.
	 */
	protected Random random = new Random();
	protected long connectTimeoutMs;
	protected NioSocketConnector connector;

	public SessionConnector(IoHandler ioHandler, HostManager hostManager, long connectTimeoutMs)
	{
		// One I/O processor; the other constructor takes the count. Setting the handler here makes
		// every session from this connector report to ioHandler.
		this.connector = new NioSocketConnector(1);
		this.connector.setConnectTimeoutMillis(connectTimeoutMs);
		this.connector.setHandler(ioHandler);
		this.ioHandler = ioHandler;
		this.hostManager = hostManager;
		this.connectTimeoutMs = connectTimeoutMs;
	}

	public SessionConnector(IoHandler ioHandler, HostManager hostManager, long connectTimeoutMs, int processorCount)
	{
		this.connector = new NioSocketConnector(processorCount);
		this.connector.setConnectTimeoutMillis(connectTimeoutMs);
		this.connector.setHandler(ioHandler);
		this.ioHandler = ioHandler;
		this.hostManager = hostManager;
		this.connectTimeoutMs = connectTimeoutMs;
	}
	
	public void setRelatedPool(SessionPool pool)
	{
		this.pool = pool;
	}

	public Object makeObject(Object key)
		throws Exception
	{
		// The pool key is unboxed to an Integer and used as the host's number in hostManager.
		Host host = hostManager.getHost((Integer)key);
		try
		{
            ConnectFuture future = connector.connect(host.address);
            // Waits at most connectTimeoutMs and ignores interrupts; a null session afterwards
            // means the connect has not finished yet.
            future.awaitUninterruptibly(connectTimeoutMs);
            IoSession session = future.getSession();
            if (session != null)
            {
            	// nextInt(Integer.MAX_VALUE) yields 0 to 2147483646; the shown code only writes
            	// the Id into log lines.
            	int sessionId = random.nextInt(Integer.MAX_VALUE);
            	session.setAttribute("Id", sessionId);
            	session.setAttribute("Host", host);
            	LoggerHelper.kernelPrint(LoggerHelper.INFO, this,
            			"makeObject() create a new session " + sessionId + " to Host " + host.address);
            	return session;
            }
            else
            {
    			LoggerHelper.kernelPrint(LoggerHelper.INFO, this,
    					"makeObject() failed to add a new session to Host " + host.address + " because timeout, will handle it later.");
            	// the connection may still complete later; the listener hands it to the pool then
            	future.addListener(new ConnectListener(host));
            }
		}
		catch (Exception e)
		{
			// Errors are logged, not rethrown, so the pool gets null from makeObject.
			LoggerHelper.kernelPrint(LoggerHelper.ERROR, this,
					"makeObject() failed to create a session to Host " + host.address + " because " + e.toString());
		}
        return null;
	}

	public void destroyObject(Object key, Object sessionObject)
		throws Exception
	{
		IoSession session = (IoSession)sessionObject;
		// Already disconnected sessions are left alone; close(true) closes at once without
		// flushing pending writes.
		if (session.isConnected())
    	{
			session.close(true);
			if (LoggerHelper.enableKernelDebug())
			{
				LoggerHelper.kernelPrint(LoggerHelper.DEBUG, this,
						"destroyObject() close session " + session.getAttribute("Id"));
			}
    	}
	}

	public void activateObject(Object key, Object sessionObject)
		throws Exception
	{
	}

	public void passivateObject(Object key, Object sessionObject)
		throws Exception
	{
	}

	public boolean validateObject(Object key, Object sessionObject)
	{
		IoSession session = (IoSession)sessionObject;
		// Only makeObject and the listener set the Host attribute. With testOnBorrow and
		// testOnReturn set by SessionPool, this check runs on every borrow and return.
		return session.getAttribute("Host") != null && session.isConnected();
	}
	
	/**
	 * Handles a connect that finished after makeObject stopped waiting.
	 */
	private class ConnectListener
		implements IoFutureListener<IoFuture>
	{
		Host host;
		
		ConnectListener(Host host)
		{
			this.host = host;
		}
		
		public void operationComplete(IoFuture future)
		{
            IoSession session = future.getSession();
            if (session != null)
            {
                // Without a related pool a late session has nowhere to go and is closed.
                if (pool != null)
                {
                	int sessionId = random.nextInt(Integer.MAX_VALUE);
                	session.setAttribute("Id", sessionId);
                	session.setAttribute("Host", host);
                	// The late session enters the pool through returnSession, which invalidates it
                	// if the pool refuses the return.
                	pool.returnSession(host.key, session);
                	LoggerHelper.kernelPrint(LoggerHelper.INFO, this,
                			"operationComplete() add a new session " + sessionId + " to Host " + host.address);
                }
                else
                {
                	session.close(true);
                }
            }
		}
	}
}
