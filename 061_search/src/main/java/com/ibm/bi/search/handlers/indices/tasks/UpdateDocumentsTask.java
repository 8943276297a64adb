/*
 * Updates documents in the named index. The body is parsed by parseDocuments as either a single
 * document or an objects array, and the resulting array goes to the controller's updateDocuments,
 * followed by an OK response.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class UpdateDocumentsTask extends IndicesTask {

    private final String indexId;
    private final String documents;

    public UpdateDocumentsTask(BaseHandler handler, String indexId, String documents) {
        super(handler, Task.Type.READ_WRITE);
        this.indexId = indexId;
        this.documents = documents;
    }

    @Override
    protected Response executeTask() {
        final JsonArray documentsJson = parseDocuments(documents);
        getController().updateDocuments(indexId, documentsJson);
        return buildOkResponse();
    }

}
