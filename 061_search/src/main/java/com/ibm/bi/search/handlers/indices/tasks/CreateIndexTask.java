/*
 * Creates an index from a JSON schema string: the string is parsed into a JSON object and passed
 * to the controller, and the task answers with an OK response.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.JSONBuilder;

import javax.ws.rs.core.Response;

public class CreateIndexTask extends IndicesTask {

    private final String schema;
    
    public CreateIndexTask(BaseHandler handler, String schema) {
        super(handler, Task.Type.READ_WRITE);
        this.schema = schema;
    }

    @Override
    protected Response executeTask() {
        getController().createIndex(JSONBuilder.parseJsonObject(schema));
        return buildOkResponse();
    }

}
