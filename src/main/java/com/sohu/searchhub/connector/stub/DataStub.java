/*
 * Holds requests for a fixed delay and then answers each one with the text of a data file.
 * addRequest records the request in a synchronized set and queues a StubRequest due waitTimeMs
 * later on a StubTask. When that task processes the item, returnResult reads the file and calls
 * the handler, or cancels the request if the read failed. The set is shared by caller threads and
 * task threads, and whichever call removes a request first decides its outcome, so a request is
 * answered at most once and a cancel before that suppresses the answer.
 */
package com.sohu.searchhub.connector.stub;

import com.sohu.searchhub.connector.DataSourceCallback;
import com.sohu.searchhub.connector.Sendable;
import com.sohu.searchhub.http.HttpRequestMessage;
import com.sohu.searchhub.http.HttpResponseMessage;
import com.sohu.searchhub.log.LoggerHelper;
import com.sohu.searchhub.memory.ThreadLocalBuffer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DataStub {
	
	public static final int DATASTUB_MAX_FILESIZE = 32*1024;
	
	String name;
	
	String dataFilename;
	long waitTimeMs;
	DataSourceCallback<HttpRequestMessage, HttpResponseMessage> messageHandler;
	
	protected StubTask task;
	/**
	 * Requests still waiting for an answer; being in the set is what makes a request live.
	 */
	protected Set<Object> requests;

	public DataStub(String name,String dataFilename, long waitTimeMs,
			DataSourceCallback<HttpRequestMessage, HttpResponseMessage> msgHandler) {
		
		this.name = name;
		this.dataFilename = dataFilename;
		this.waitTimeMs = waitTimeMs;
		this.messageHandler = msgHandler;
		
		requests = Collections.synchronizedSet(new HashSet<Object>());
		
		// Queue capacity is 1000; the pipeline is started here, so requests can be added as soon
		// as construction ends.
		task = new StubTask(this,1000);
		task.initPipeline();
		task.startPipeline();
	}

	public boolean addRequest(Object request){
		
		// A request already pending is refused with false, so the same object is never queued
		// twice.
		if (requests.add(request)) {
			
			//计算出请求过期时间
			long cur = System.currentTimeMillis();
			// The expiry is the StubRequest's sort key; for example waitTimeMs 500 added at 10,000
			// ms gives 10,500.
			long expireTime = (cur + waitTimeMs);
			
			StubRequest stubRequest = new StubRequest(request, expireTime);
			boolean status = task.addRequest(stubRequest);
			
			LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, 
					"addRequest() add a stub request to " + this.name + ", return " + status);
			
			// The set entry is undone when the queue refuses, so the request can be added again
			// later.
			if (!status) {
				requests.remove(request);
			}
			
			return status;
		}
		
		return false;
	}

	/**
	 * Only the set entry is dropped; the StubRequest stays queued, but returnResult then finds
	 * nothing to remove and does nothing.
	 */
	public boolean cancelRequest(Object request) {
		return requests.remove(request);
	}

	public void returnResult(Object request) {
		
		// Removing first skips cancelled or already answered requests and lets only one caller go
		// on.
		if (requests.remove(request)) {			
			HttpResponseMessage resp = new HttpResponseMessage(HttpResponseMessage.HttpStatus.Success);
			
			BufferedReader in = null;
			boolean read = false;
			try {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFilename)));				
				StringBuilder sb = ThreadLocalBuffer.getStringBuilder(0);
				
				String line = null;
				while((line = in.readLine()) != null) {
					// readLine strips line terminators, so the lines are joined with no separator
					// between them.
					sb.append(line);
				}
				
				resp.setReplyContentRecved(sb.toString().toCharArray());
				read = true;
				
				LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, 
						"returnResult() Read data file " + this.dataFilename + " for " + this.name  + " succeeded.");

			} catch (Exception e) {
				
				// Any failure, a missing file included, leaves read false, and the request is
				// cancelled below.
				e.printStackTrace();
				LoggerHelper.kernelPrint(LoggerHelper.ERROR, this, 
						"returnResult() Read data file " + this.dataFilename + " for " + this.name  + " failed.");
			}
			finally {
				try {
					if (in != null){
						in.close();
					}
				} catch (Exception e) {}
			}
			
			// Only a file that was read answers the request; otherwise it is cancelled, as a failed
			// send is.
			if (read)
				messageHandler.callback(this.name, (Sendable<HttpRequestMessage>)request, resp);	
			else
				((Sendable<HttpRequestMessage>)request).cancel();
		}
	}
	
	public void close() {
		task.stopPipeline();
	}
}
