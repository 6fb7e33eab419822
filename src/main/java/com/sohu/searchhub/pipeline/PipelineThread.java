/*
 * Thread bound to one module whose run loop continues while the volatile doTask flag is true;
 * startThread sets it before start and terminateThread clears it.
 */
package com.sohu.searchhub.pipeline;

public abstract class PipelineThread<T> extends Thread {

	public PipelineThread(PipelineModule<T> _module)
	{
		module = _module;
	}
	
	public void startThread()
	{
		doTask = true;
		start();
	}
	
	public void terminateThread()
	{
		doTask = false;
	}
	
	protected PipelineModule<T> module;
	
	protected volatile boolean doTask = false;
}
