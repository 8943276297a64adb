/*
 * Lists every index as a READ_ONLY task, passing the single JSON object the controller returns to
 * buildResponse.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class GetIndicesTask extends IndicesTask {

    public GetIndicesTask(BaseHandler handler) {
        super(handler, Task.Type.READ_ONLY);
    }

    @Override
    protected Response executeTask() {
        final JsonObject allIndices = getController().getAllIndices();
        return buildResponse(allIndices);
    }

}
