/*
 * Creates a collection from a JSON schema string and answers 201 Created with a Location naming
 * the new collection. The name is taken from the schema's ID field. It is a privileged read-write
 * task.
 */
package com.ibm.bi.search.handlers.collections.tasks;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.JSONBuilder;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

public class CreateCollectionTask extends CollectionsTask {

    private final String schema;

    public CreateCollectionTask(BaseHandler handler, String schema) {
        super(handler, Type.READ_WRITE);
        this.schema = schema;
    }

    @Override
    protected Response executeTask() {
        JsonObject schemaJson = JSONBuilder.parseJsonObject(schema);
        getController().createCollection(schemaJson);
        return buildResponse(schemaJson);
    }

    @Override
    protected Response buildResponse(JsonObject schemaJson) {
        String collectionId = schemaJson.getString(FieldNames.ID.toString());
        String location = UriBuilder.fromPath("/collections").path(collectionId).build().toString();
        return buildResponse(Response.ok().status(Response.Status.CREATED).header("Location", location));
    }

}
