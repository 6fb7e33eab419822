package com.sohu.searchhub.connector;

import com.sohu.searchhub.log.LoggerHelper;
import com.sohu.searchhub.pipeline.PriorityQueueWaiterTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * retry monitor mechanism
 */
class HostRetryMonitor extends PriorityQueueWaiterTask<HostRetryRequest> {
	/**
	 * Sessions still waiting for a result, each with the request it waits for. Removing one keeps
	 * it from being closed when its request expires.
	 */
	Map<IoSession, HostRetryRequest> sessions = Collections.synchronizedMap(new HashMap<IoSession, HostRetryRequest>());
	private HostRetryMonitor() {
		super(null , "HostRetryMonitor", 1000, 1, 5);
		initPipeline();
		startPipeline();
	}
	/**
	 * Created eagerly, so the pipeline starts when the class loads.
	 */
	private static HostRetryMonitor instance = new HostRetryMonitor();

	public static boolean addMonitorRequest(DataSource dataSource, Sendable sendable, IoSession session)
	{
		if(LoggerHelper.enableKernelDebug())
			LoggerHelper.kernelPrint(LoggerHelper.TRACE, instance, 
					"addMonitorRequest() add a monitorRequest on session " +  session.getAttribute("Id"));
		// Expires after the request's success timeout, counted from now.
		long expireTime = System.currentTimeMillis() + dataSource.getSuccTimeoutMs();
		HostRetryRequest monitorRequest = new HostRetryRequest(sendable, session, expireTime);
		instance.sessions.put(session, monitorRequest);
		return instance.addWorkItem(monitorRequest, true);
	}

	public static boolean removeMonitorRequest(IoSession session)
	{
		if(LoggerHelper.enableKernelDebug())
			LoggerHelper.kernelPrint(LoggerHelper.TRACE, instance, 
					"removeMonitorRequest() remove a monitorRequest on session " +  session.getAttribute("Id"));
		return instance.sessions.remove(session) != null;
	}
	
	@Override
	public void processWorkItem(HostRetryRequest monitorRequest) {
		IoSession session = monitorRequest.session;
		// A session removed before expiry is left open. Only one still registered for this request
		// is closed, and it is removed before the close, so a reply can no longer claim it.
		if(instance.sessions.remove(session, monitorRequest)) {
			if(LoggerHelper.enableKernelDebug())
				LoggerHelper.kernelPrint(LoggerHelper.TRACE, instance, 
						"processWorkItem() a monitorRequest timeout on session " +  session.getAttribute("Id"));
			session.close(true);
		}
	}

}
