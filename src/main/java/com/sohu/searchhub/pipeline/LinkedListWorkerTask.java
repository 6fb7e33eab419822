/*
 * Pipeline module that queues work items in a linked list and drains them with WorkerThread
 * instances. initPipeline lazily builds the queue and numThreads threads, and it has to run before
 * startPipeline, which indexes the threads array.
 */
package com.sohu.searchhub.pipeline;

import java.util.LinkedList;

public abstract class LinkedListWorkerTask<T> extends PipelineModule<T> {

	public LinkedListWorkerTask(Pipeline<T> _pipeline,
			String _name) {
		super(_pipeline, _name, UNLIMITED_QUEUE_SIZE, 1, Thread.NORM_PRIORITY);
	}

	public LinkedListWorkerTask(Pipeline<T> _pipeline,
			String _name, int _maxQueueSize, int _numThreads) {
		super(_pipeline, _name, _maxQueueSize, _numThreads, Thread.NORM_PRIORITY);
	}

	public LinkedListWorkerTask(Pipeline<T> _pipeline,
			String _name, int _maxQueueSize, int _numThreads, int _priority) {
		super(_pipeline, _name, _maxQueueSize, _numThreads, _priority);
	}

	public synchronized void initPipeline()
	{
		if (queue == null)
		{
			queue = new LinkedList<T>();
		}

		// Both null checks make repeated calls, such as one from Pipeline.startAll, keep the
		// existing queue and threads, so items already queued are not dropped.
		if (threads == null)
		{
			threads = new WorkerThread[numThreads];
			for (int i = 0; i < numThreads; i++)
				threads[i] = new WorkerThread<T>(LinkedListWorkerTask.this);
		}
	}

}
