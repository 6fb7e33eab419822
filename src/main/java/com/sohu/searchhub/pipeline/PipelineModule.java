/*
 * Base for a named pipeline stage that owns a queue of work items and an array of PipelineThread
 * workers. Subclasses create both in initPipeline and define processWorkItem. Producers call
 * addWorkItem and workers block in pollWorkItem. Both synchronize on the module itself, which is
 * also the monitor that stopPipeline notifies and waitingThreads is counted against.
 */
package com.sohu.searchhub.pipeline;

import com.sohu.searchhub.log.LoggerHelper;

import java.util.Queue;

public abstract class PipelineModule<T> {
    
	public String GetName()
	{
		return name;
	}
	
	public PipelineModule(Pipeline<T> _pipeline, String _name)
	{
		this(_pipeline, _name, UNLIMITED_QUEUE_SIZE, 1);
	}

	public PipelineModule(Pipeline<T> _pipeline, String _name, int _maxQueueSize, int _numThreads)
	{
		this(_pipeline, _name, _maxQueueSize, _numThreads, Thread.NORM_PRIORITY);
	}
	
	public PipelineModule(Pipeline<T> _pipeline, String _name, int _maxQueueSize, int _numThreads, int _priority)
	{
		pipeline = _pipeline;
		name = _name;
		maxQueueSize = _maxQueueSize;
		numThreads = _numThreads;
		priority = _priority;
	}
	
	public abstract void initPipeline();
	
	public synchronized void startPipeline()
	{
		if (!isStarted) {
			for (int i = 0; i < numThreads; i++)
				threads[i].startThread();
			isStarted = true;
		}
	}
	
	public synchronized void stopPipeline()
	{
		if (isStarted) {
			for (int i = 0; i < numThreads; i++)
				threads[i].terminateThread();
			isStarted = false;
		}
		// notifyAll releases threads parked in pollWorkItem so they can return, see doTask false
		// and leave their loops.
		notifyAll();
	}
	
	public boolean addWorkItem(T _item, boolean wakeThread)
	{
		synchronized(PipelineModule.this) {
			// A bounded queue refuses items once full: with maxQueueSize 10 and 10 queued items,
			// the call returns false without queuing.
			if (maxQueueSize != UNLIMITED_QUEUE_SIZE && queue.size() >= maxQueueSize)
				return false;
			
			boolean result = queue.add(_item);
			// Wakes one waiting thread only when the caller asks for it or some thread is parked
			// in pollWorkItem.
			if(result && (wakeThread || (waitingThreads > 0)))
			{
				notify();
			}
			return result;
		}		
		
	}
	
	public T pollWorkItem(){
		
		synchronized(PipelineModule.this)
		{
			// Waits while queued items number no more than the threads already waiting; 2 items
			// and 2 waiters make a third poller wait. After a single wait it polls once, so it can
			// return null after a notify, an interrupt or stopPipeline's notifyAll.
			if( (queue.size() - waitingThreads) <= 0 ){
				try {
					waitingThreads++;
					wait();
				} catch (InterruptedException e) {
					if (LoggerHelper.enableKernelDebug()) {
						e.printStackTrace();
					}
				}
				waitingThreads--;
			}
			return queue.poll();
		}
	}
	
	public int getWorkItemCount()
	{
		return queue.size();
	}
	
	public static final int UNLIMITED_QUEUE_SIZE = -1;
    
	public abstract void processWorkItem(T _item);
	
	protected Pipeline<T> pipeline;
	protected String name;

	protected int priority;
	protected int numThreads;
	
	protected PipelineThread<T>[] threads;
	protected Queue<T> queue;
	protected int maxQueueSize;

	/**
	 * Number of threads currently inside wait() in pollWorkItem, changed only while holding the
	 * module lock.
	 */
	private int waitingThreads = 0;
	private boolean isStarted = false;
	
}
