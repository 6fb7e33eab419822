/*
 * Registry of pipeline modules keyed by module name, used to start or stop every module and to
 * route a work item to one module's queue. startAll calls initPipeline before startPipeline for
 * each module because starting reads the threads array that initPipeline fills. The order in which
 * modules are visited is the HashMap's unspecified order.
 */
package com.sohu.searchhub.pipeline;

import com.sohu.searchhub.log.LoggerHelper;

import java.util.HashMap;
import java.util.Map;

public class Pipeline<T> {

	protected HashMap<String, PipelineModule<T>> pipeline
        = new HashMap<String, PipelineModule<T>>();

	public boolean addPipelineModule(PipelineModule<T> _module)
	{
		// Returns false when a module with the same name was already registered, but the new
		// module still replaces the old one.
		return pipeline.put(_module.name, _module) == null;
	}
	
	public PipelineModule<T> getPipelineModule(String _moduleName)
	{
		return pipeline.get(_moduleName);
	}
	
	public void startAll()
	{
		for (Map.Entry<String, PipelineModule<T>> pipelineEntry : pipeline.entrySet())
		{
			PipelineModule<T> module = pipelineEntry.getValue();
			
			module.initPipeline();
			module.startPipeline();
		}
	}
	
	public void stopAll()
	{
		for (Map.Entry<String, PipelineModule<T>> pipelineEntry : pipeline.entrySet())
		{
			PipelineModule<T> module = pipelineEntry.getValue();
			module.stopPipeline();
		}
	}
	
	public boolean sendWorkitemToTask(Object caller, T _item, String _taskName)
	{
		return sendWorkitemToTask(caller, _item, _taskName, false);
	}
	
	public boolean sendWorkitemToTask(Object caller, T _item, String _taskName, boolean wakeThread)
	{
		// An unknown task name leaves result false, so it is logged as a failed send, the same as
		// a full queue.
		PipelineModule<T> task = pipeline.get(_taskName);
		boolean result = false;
		
		if (task != null)
			result = task.addWorkItem(_item, wakeThread);
		if(result)
		{
			if (LoggerHelper.enableKernelDebug())
			{
				LoggerHelper.appPrint(LoggerHelper.DEBUG, caller, 
					"Send a workitem to " + _taskName + ", detail: " + _item.toString());
			}
		}else
		{
			LoggerHelper.appPrint(LoggerHelper.ERROR, caller, 
				"Send a workitem to " + _taskName + " failed, detail: " + _item.toString());
		}
		return result;
	}
}
