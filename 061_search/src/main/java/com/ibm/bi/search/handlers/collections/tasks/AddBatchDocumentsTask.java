/*
 * Parses a request body that holds a documents array and passes the array to the collections
 * controller to add to one collection, replying with an empty 200. It runs as a read-write task.
 * Because CollectionsTask passes the privileged flag, BaseTask.call rejects callers who are
 * neither trusted services nor system admins before anything is parsed.
 */
package com.ibm.bi.search.handlers.collections.tasks;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.constants.SchemaProperties;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.JSONBuilder;

import javax.ws.rs.core.Response;

public class AddBatchDocumentsTask extends CollectionsTask {

    private final String collectionId;
    private final String documents;

    public AddBatchDocumentsTask(BaseHandler handler, String collectionId, String documents) {
        super(handler, Type.READ_WRITE);
        this.collectionId = collectionId;
        this.documents = documents;
    }

    @Override
    protected Response executeTask() {
        JsonArray documentsJson = parseDocuments();
        getController().addDocuments(collectionId, documentsJson);
        return buildOkResponse();
    }

    /**
     * The body must be a JSON object whose DOCUMENTS property is an array. Any other value, null
     * included, fails the instanceof check and raises INVALID_DATA_FORMAT, which BaseTask.call
     * turns into an error response.
     */
    private JsonArray parseDocuments() {
        JsonObject bodyJson = JSONBuilder.parseJsonObject(documents);
        Object documentsJson = bodyJson.get(SchemaProperties.DOCUMENTS.toString());
        if (!(documentsJson instanceof JsonArray)) {
            throw new SearchException(SearchMessageKeys.INVALID_DATA_FORMAT);
        }
        return (JsonArray) documentsJson;
    }
}
