/*
 * Pipeline module whose items are ordered in a TreeSetPriorityQueue by their compareTo and handled
 * by WaiterThread workers, which hold each item until it is due. initPipeline lazily creates the
 * queue and numThreads threads and must precede startPipeline.
 */
package com.sohu.searchhub.pipeline;

public abstract class PriorityQueueWaiterTask<T extends PriorityQueueable> 
    extends PipelineModule<T> {

	public PriorityQueueWaiterTask(Pipeline<T> _pipeline,
			String _name) {
		super(_pipeline, _name, UNLIMITED_QUEUE_SIZE, 1, Thread.NORM_PRIORITY);
	}

	public PriorityQueueWaiterTask(Pipeline<T> _pipeline,
			String _name, int _maxQueueSize, int _numThreads) {
		super(_pipeline, _name, _maxQueueSize, _numThreads, Thread.NORM_PRIORITY);
	}

	public PriorityQueueWaiterTask(Pipeline<T> _pipeline,
			String _name, int _maxQueueSize, int _numThreads, int _priority) {
		super(_pipeline, _name, _maxQueueSize, _numThreads, _priority);
	}

	public synchronized void initPipeline()
	{
		if (queue == null)
		{
			queue = new TreeSetPriorityQueue<T>();	
		}

		if (threads == null)
		{
			threads = new WaiterThread[numThreads];
			for (int i = 0; i < numThreads; i++)
				threads[i] = new WaiterThread<T>(PriorityQueueWaiterTask.this);
		}
	}

}
