/*
 * Deletes a whole index by id through the controller, registered as a READ_WRITE task, and answers
 * with the shared OK response.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class DeleteIndexTask extends IndicesTask {

    private final String indexId;
    
    public DeleteIndexTask(BaseHandler handler, String indexId) {
        super(handler, Task.Type.READ_WRITE);
        this.indexId = indexId;
    }

    @Override
    protected Response executeTask() {
        getController().deleteIndex(indexId);
        return buildOkResponse();
    }

}
