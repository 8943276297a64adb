/*
 * Parses a request body holding one or many documents and adds them to the named index through the
 * controller. It runs as a READ_WRITE task and answers with an OK response once the controller
 * call returns.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class AddDocumentsTask extends IndicesTask {
    
    private final String indexId;
    private final String documents;
    
    public AddDocumentsTask(BaseHandler handler, String indexId, String documents) {
        super(handler, Task.Type.READ_WRITE);
        this.indexId = indexId;
        this.documents = documents;
    }

    @Override
    protected Response executeTask() {
        JsonArray documentsJson = parseDocuments(documents);
        getController().addDocuments(indexId, documentsJson);
        return buildOkResponse();
    }

}
