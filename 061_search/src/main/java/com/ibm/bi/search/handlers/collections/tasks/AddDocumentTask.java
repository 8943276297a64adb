/*
 * Parses one JSON document, adds it to a collection through the controller, and replies 201
 * Created with a Location header that points at the new document. The document id is read back
 * from the parsed JSON, so the body itself must carry the ID field.
 */
package com.ibm.bi.search.handlers.collections.tasks;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.JSONBuilder;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

public class AddDocumentTask extends CollectionsTask {

    private final String collectionId;
    private final String document;

    public AddDocumentTask(BaseHandler handler, String collectionId, String document) {
        super(handler, Type.READ_WRITE);
        this.collectionId = collectionId;
        this.document = document;
    }

    @Override
    protected Response executeTask() {
        JsonObject documentJson = JSONBuilder.parseJsonObject(document);
        getController().addDocument(collectionId, documentJson);
        return buildResponse(documentJson);
    }

    @Override
    protected Response buildResponse(JsonObject json) {
        String documentId = json.getString(FieldNames.ID.toString());
        String location = UriBuilder.fromPath("/collections/{collectionId}/documents/{documentId}")
                .build(collectionId, documentId).toString();
        return buildResponse(Response.ok().status(Response.Status.CREATED).header("Location", location));
    }

}
