/*
 * Base for the index tasks. Subclasses keep their raw request strings and, in executeTask, parse
 * them with the helpers here before calling the controller.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.constants.SchemaProperties;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.BaseTask;
import com.ibm.bi.search.handlers.common.JSONBuilder;
import com.ibm.bi.search.handlers.indices.IndicesController;

public abstract class IndicesTask extends BaseTask {

    /**
     * Built by the field initializer, so each task instance has its own controller.
     */
    private final IndicesController controller = new IndicesController();

    protected IndicesTask(BaseHandler handler, Task.Type taskType) {
        super(handler, taskType, true);
    }

    public IndicesController getController() {
        return controller;
    }
    
    protected static JsonArray parsePayload(String payload, String arrayName){
        final JsonObject jsonPayload = JSONBuilder.parseJsonObject(payload);
        // The value under arrayName is cast directly, so a value that is not an array throws
        // ClassCastException.
        return (JsonArray) jsonPayload.get(arrayName);
    }

    /**
     * Accepts two body shapes. {"objects":[a,b]} yields [a,b], and a body where get finds no
     * objects value is wrapped whole by wrapInJsonArray. An objects value that is not an array
     * gives a SearchException with status 400.
     */
    protected JsonArray parseDocuments(String documents) {
        final JsonObject documentsJson = JSONBuilder.parseJsonObject(documents);
        final Object objects = documentsJson.get(SchemaProperties.OBJECTS.toString());
        if (objects == null) {
            return JSONBuilder.wrapInJsonArray(documentsJson);
        } else if (objects instanceof JsonArray) {
            return (JsonArray) objects;
        } else {
            throw new SearchException(SearchMessageKeys.INVALID_DATA_FORMAT, 400);
        }
    }

}
