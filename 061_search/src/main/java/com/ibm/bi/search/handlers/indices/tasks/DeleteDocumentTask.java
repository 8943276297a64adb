/*
 * Deletes one document, identified by its object id, from the named index as a READ_WRITE task.
 * Both ids go to the controller unchanged, and an OK response is returned.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class DeleteDocumentTask extends IndicesTask {

    private final String indexId;
    private final String objectId;
    
    public DeleteDocumentTask(BaseHandler handler, String indexId, String objectId) {
        super(handler, Task.Type.READ_WRITE);
        this.indexId = indexId;
        this.objectId = objectId;
    }

    @Override
    protected Response executeTask() {
        getController().deleteDocument(indexId, objectId);
        return buildOkResponse();
    }

}
