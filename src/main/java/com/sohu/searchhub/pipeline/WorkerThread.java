/*
 * Plain worker loop that polls its module's queue and processes each non-null item, printing any
 * exception so the thread keeps running.
 */
package com.sohu.searchhub.pipeline;

public class WorkerThread<T> extends PipelineThread<T> {

	public WorkerThread(PipelineModule<T> _module) {
		super(_module);
	}

	@Override
	public void run() 
	{
		while (doTask) 
		{
			try { 
				T item= module.pollWorkItem();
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
