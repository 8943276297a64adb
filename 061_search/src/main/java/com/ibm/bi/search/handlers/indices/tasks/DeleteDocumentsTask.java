/*
 * Deletes many documents in one call: the body is parsed as a JSON object whose object-ids array
 * lists them, and that array goes to the controller for the named index.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.constants.SchemaProperties;
import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class DeleteDocumentsTask extends IndicesTask {

    private final String indexId;
    private final String objectIds;
    
    public DeleteDocumentsTask(BaseHandler handler, String indexId, String objectIds) {
        super(handler, Task.Type.READ_WRITE);
        this.indexId = indexId;
        this.objectIds = objectIds;
    }

    @Override
    protected Response executeTask() {
        // See IndicesTask.parsePayload for what a value that is not an array under this key does.
        final JsonArray ids = parsePayload(objectIds, SchemaProperties.OBJECT_IDS.toString());
        
        getController().deleteDocuments(indexId, ids);
        return buildOkResponse();
    }

}
