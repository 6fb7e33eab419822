/*
 * Queue worker for DataStub: each StubRequest is added as a work item, and each one processed is
 * handed back to DataStub.returnResult.
 */
package com.sohu.searchhub.connector.stub;

import com.sohu.searchhub.pipeline.PriorityQueueWaiterTask;

public class StubTask extends PriorityQueueWaiterTask<StubRequest> {
	
	private DataStub dataStub;
	
	public StubTask(DataStub dataStub,int queueSize) {
		
		super(null, "Stub Task with DataStub", queueSize, 4, 6);
		
		this.dataStub = dataStub;
	}
	
	public boolean addRequest(StubRequest request){		
		return this.addWorkItem(request, true);
	}

	@Override
	public void processWorkItem(StubRequest request) {		
		dataStub.returnResult(request.request);
	}
}
