/*
 * Runs a batch of index commands. The payload's batch array is extracted and handed to a batch
 * processor, together with the index id and this task's controller. An OK response follows if no
 * exception escapes.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.constants.SchemaProperties;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.BatchProcessor;

import javax.ws.rs.core.Response;

public class BatchRequestTask extends IndicesTask {

	/**
	 * Static, so one processor serves every task instance; the controller is passed in on each
	 * call instead.
	 */
	private static final BatchProcessor BATCH_PROCESSOR = new BatchProcessor();
	private final String indexId;
	private final String payload;
	
	public BatchRequestTask(BaseHandler handler, String indexId, String payload) {
		super(handler, Task.Type.READ_WRITE);
		this.indexId = indexId;
		this.payload = payload;
	}
	
    @Override
    protected Response executeTask() {
		JsonArray batchCommands = parsePayload(payload, SchemaProperties.BATCH.toString());
		BATCH_PROCESSOR.handleBatchRequest(getController(), indexId, batchCommands);
        return buildOkResponse();
    }

}
