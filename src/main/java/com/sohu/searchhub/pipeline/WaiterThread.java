/*
 * Worker loop for time-ordered items: when a polled item is not completed and not yet due, the
 * thread waits on the module monitor for the time that remains. If more than MINIMUM_WAIT_TIME ms
 * are still left after the wait, the item is requeued; otherwise it is processed.
 */
package com.sohu.searchhub.pipeline;

import com.sohu.searchhub.log.LoggerHelper;

public class WaiterThread<T extends PriorityQueueable> extends PipelineThread<T> {

	public WaiterThread(PipelineModule<T> _module) {
		super(_module);
	}
	
	public static final int MINIMUM_WAIT_TIME = 5;	//in milliseconds

	@Override
	public void run() 
	{
		while (doTask) 
		{
			try { 
				T item = module.pollWorkItem();
				if(item != null && item.isCompleted() == false){
					long waitTime = item.getLeftTimeBeforeExpired();
					if(waitTime > 0){
						try {
							synchronized (module) {
								// Waiting on the module lock lets a notify from addWorkItem end
								// the wait early, after which the time still left decides between
								// requeuing and processing.
								module.wait(waitTime);
							}
						} catch (InterruptedException e) {
							if (LoggerHelper.enableKernelDebug()) {
								e.printStackTrace();
							}
						} finally{
							// still not due: put it back and wait again later
							if(item.getLeftTimeBeforeExpired() > MINIMUM_WAIT_TIME){
								module.addWorkItem(item,false);
								item = null;
							}
						}
						
					}
				}
				// Completed items, items already due and items with 5 ms or less left are
				// processed here.
				if(item != null){
					module.processWorkItem(item);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
