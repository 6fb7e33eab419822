/*
 * Gives the caller of a synchronous send a handle on its MonitorRequest. isFinished polls without
 * blocking, getResult reads the result slot at once, and join blocks on the request's monitor
 * until it is woken or the expiry time passes. getResult returns null while no result has been
 * stored.
 */
package com.sohu.searchhub.connector.sync;

import com.sohu.searchhub.log.LoggerHelper;

public class ResultFuture<sendType, recvType> {
	
	protected MonitorRequest<sendType, recvType> monitorRequest;
	
	public ResultFuture(MonitorRequest<sendType, recvType> monitorRequest){		
		this.monitorRequest = monitorRequest;
	}
	
	public boolean isFinished() {
		return (monitorRequest.isCompleted() || (monitorRequest.getLeftTimeBeforeExpired() < 0));
	}
	
	public recvType getResult() {
		
		return monitorRequest.result;
	}
	
	public recvType joinGetResult() {
		join();		
		return getResult();
	}

	/**
	 * 阻塞调用者等待监控任务线程完成收发任务,直到结果返回或超时
	 */
	public final void join(){
		
		long millis = monitorRequest.getLeftTimeBeforeExpired();			
		// There is no wait once the expiry has passed or the request was cancelled, which leaves
		// 0.
		if (millis > 0) {
			try {
				synchronized (monitorRequest) {
					// Checked under the lock, so a result stored before the wait began is not
					// missed.
					if (!monitorRequest.isCompleted()) {
						// There is a single wait and no loop, so joinGetResult can return null
						// after an early wake or a timeout.
						monitorRequest.wait(millis);
					}
				}
			} catch (InterruptedException e) {
				if (LoggerHelper.enableKernelDebug()) {
					e.printStackTrace();
				}
				// The caller still sees the interrupt.
				Thread.currentThread().interrupt();
			}
		}
	}
}
