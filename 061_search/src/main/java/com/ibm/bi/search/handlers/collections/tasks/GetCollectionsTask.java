/*
 * Builds one JSON object keyed by collection name, each value holding that collection's
 * description, and returns it with 200. The controller is asked once for the list and then once
 * per collection, so N collections cost N+1 controller calls. An empty list yields {}.
 */
package com.ibm.bi.search.handlers.collections.tasks;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.handlers.common.BaseHandler;

import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class GetCollectionsTask extends CollectionsTask {

    public GetCollectionsTask(BaseHandler handler) {
        super(handler, Type.READ_ONLY);
    }

    @Override
    protected Response executeTask() {
        JsonObject response = new JsonObject();
        List<String> collections = getController().getCollectionsList();
        for (String collection : collections) {
            JsonObject collectionInfo = getController().getCollection(collection);
            response.put(collection, collectionInfo);
        }
        return buildResponse(Response.ok(response.toString(), MediaType.APPLICATION_JSON));
    }

}
