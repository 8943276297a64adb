/*
 * Reads one index's description as a READ_ONLY task. The controller returns it as a JSON object,
 * which is passed to buildResponse to form the reply.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class GetIndexTask extends IndicesTask {
    
    private final String indexId;

    public GetIndexTask(BaseHandler handler, String indexId) {
        super(handler, Task.Type.READ_ONLY);
        this.indexId = indexId;
    }

    @Override
    protected Response executeTask() {
        final JsonObject index = getController().getIndex(indexId);
        return buildResponse(index);
    }

}
