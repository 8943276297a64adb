/*
 * Fetches one collection's description from the controller and returns it as a JSON body with 200
 * OK. Although typed read-only, it still demands privileged access, because CollectionsTask always
 * passes PRIVILEGED_ACCESS.
 */
package com.ibm.bi.search.handlers.collections.tasks;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class GetCollectionTask extends CollectionsTask {

    private final String collectionId;

    public GetCollectionTask(BaseHandler handler, String collectionId) {
        super(handler, Type.READ_ONLY);
        this.collectionId = collectionId;
    }

    @Override
    protected Response executeTask() {
        JsonObject collectionInfo = getController().getCollection(collectionId);
        return buildResponse(Response.ok(collectionInfo.toString(), MediaType.APPLICATION_JSON));
    }

}
