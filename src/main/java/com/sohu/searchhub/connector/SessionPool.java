/*
 * Wraps a keyed monitoring pool of MINA sessions, with one sub-pool per integer host key and the
 * given SessionConnector as the factory. Each public method catches the pool's exceptions and
 * prints stack traces only when kernel debug is on. Failure shows as false from prepareSession or
 * null from borrowSession. A failed return falls back to invalidation.
 */
package com.sohu.searchhub.connector;

import com.sohu.searchhub.log.LoggerHelper;
import com.sohu.searchhub.pool.GenericKeyedObjectMonitoringPool;

import org.apache.mina.core.session.IoSession;

public class SessionPool
{
	protected GenericKeyedObjectMonitoringPool pool;
	protected boolean isClosed;
	protected String name;

	public SessionPool(String name, SessionConnector connector, int maxActive, long maxWaitMillis, long timeBetweenEvictionRunsMillis)
	{
		this.name = name;
		GenericKeyedObjectMonitoringPool.Config config = new GenericKeyedObjectMonitoringPool.Config();
		// Not LIFO, so idle sessions are handed out oldest first and use rotates across them.
		config.lifo = false;
		config.maxActive = maxActive;
		config.maxIdle = maxActive;
		// Examples: maxActive 5 gives minIdle 1, maxActive 7 gives 1, maxActive 20 gives (int)4.0
		// = 4.
		config.minIdle = maxActive <= 5 ? 1 : (int)(maxActive * 0.2);
		config.maxTotal = -1;
		// Only a fifth of the caller's wait is used when blocking: 1000 ms becomes 200 ms.
		config.maxWait = (long)(maxWaitMillis * 0.2);
		config.testOnBorrow = true;
		config.testOnReturn = true;
		config.testWhileIdle = false;
		config.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
		config.maxEvictableActiveTimeMillis = 30 * 1000;
		config.minEvictableIdleTimeMillis = -1;
		config.whenExhaustedAction = GenericKeyedObjectMonitoringPool.WHEN_EXHAUSTED_BLOCK;
		this.pool = new GenericKeyedObjectMonitoringPool(connector, config);
		this.isClosed = false;
	}

	public boolean prepareSession(Integer key)
	{
		boolean success = false;
		try
		{
			// If preparing throws, success stays false; the trace line below still logs the key's
			// current idle and active counts.
			pool.preparePool(key, true);
			success = true;
		}
		catch (Exception e)
		{
			if (LoggerHelper.enableKernelDebug())
			{
				e.printStackTrace();
			}
		}
		if (LoggerHelper.enableKernelDebug())
		{
			LoggerHelper.kernelPrint(LoggerHelper.TRACE, this,
					"prepareSession() For DataSource " + name + " & Key " + key + " idle(" + pool.getNumIdle(key) + ") active(" + pool.getNumActive(key) + ")");
		}
		return success;
	}

	public IoSession borrowSession(Integer key)
	{
		IoSession session = null;
		try
		{
			// When the borrow throws, session stays null, so callers must check for null.
			session = (IoSession)pool.borrowObject(key);
		}
		catch (Exception e)
		{
			if (LoggerHelper.enableKernelDebug())
			{
				e.printStackTrace();
			}
		}
		if (LoggerHelper.enableKernelDebug())
		{
			Object sessionId = session == null ? null : session.getAttribute("Id");
			LoggerHelper.kernelPrint(LoggerHelper.TRACE, this,
					"borrowSession() Session " + sessionId + " for DataSource " + name + " & Key " + key + " idle(" + pool.getNumIdle(key) + ") active(" + pool.getNumActive(key) + ")");
		}
		return session;
	}

	public void returnSession(Integer key, IoSession session)
	{
		try
		{
			pool.returnObject(key, session);
			if (LoggerHelper.enableKernelDebug())
			{
				LoggerHelper.kernelPrint(LoggerHelper.TRACE, this,
						"returnSession() Session " + session.getAttribute("Id") + " for DataSource " + name + " & Key " + key + " idle(" + pool.getNumIdle(key) + ") active(" + pool.getNumActive(key) + ")");
			}
		}
		catch (Exception e)
		{
			if (LoggerHelper.enableKernelDebug())
			{
				e.printStackTrace();
			}
			// A session the pool will not take back is handed to invalidateSession, which asks the
			// pool to destroy it.
			invalidateSession(key, session);
		}
	}

	public void invalidateSession(Integer key, IoSession session)
	{
		try
		{
			pool.invalidateObject(key, session);
		}
		catch (Exception e)
		{
			if (LoggerHelper.enableKernelDebug())
			{
				e.printStackTrace();
			}
		}
		if (LoggerHelper.enableKernelDebug())
		{
			LoggerHelper.kernelPrint(LoggerHelper.TRACE, this,
					"invalidateSession() Session " + session.getAttribute("Id") + " for DataSource " + name + " & Key " + key + " idle(" + pool.getNumIdle(key) + ") active(" + pool.getNumActive(key) + ")");
		}
	}

	public void close()
	{
		try
		{
			// The flag is set before pool.close(), so it reads true even if closing throws.
			this.isClosed = true;
			pool.close();
		}
		catch (Exception e)
		{
			if (LoggerHelper.enableKernelDebug())
			{
				e.printStackTrace();
			}
		}
	}
}
