/*
 * Queues each log line as a LoggerItem on one shared LinkedListWorkerTask and prints it to stderr
 * or stdout when the worker processes it; the instance is built, set up and started when the class
 * loads.
 */
package com.sohu.searchhub.log;

import com.sohu.searchhub.pipeline.LinkedListWorkerTask;

public class LoggerTask extends LinkedListWorkerTask<LoggerTask.LoggerItem> {

	public static class LoggerItem {
		String text;
		boolean err;
		
		public LoggerItem(String text, boolean err) {
			this.text = text;
			this.err = err;
		}
	}

	private static LoggerTask instance = new LoggerTask();
	
	private LoggerTask() {
		super(null, "LoggerTask", 1000, 1);
		initPipeline();
		startPipeline();
	}
	
	public static void addOutputLog(String text, boolean err) {
		LoggerItem item = new LoggerItem(text, err);
		instance.addWorkItem(item, false);
	}

	@Override
	public void processWorkItem(LoggerItem item) {
		if(item.err) System.err.println(item.text);
		else System.out.println(item.text);
	}

}
