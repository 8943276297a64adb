/*
 * Hands a raw query string to the controller to delete the matching documents in one collection,
 * then replies with an empty 200. Nothing here parses or checks the query before it is passed on.
 */
package com.ibm.bi.search.handlers.collections.tasks;

import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class DeleteDocumentsByQueryTask extends CollectionsTask {

    private final String collectionId;
    private final String query;

    public DeleteDocumentsByQueryTask(BaseHandler handler, String collectionId, String query) {
        super(handler, Type.READ_WRITE);
        this.collectionId = collectionId;
        this.query = query;
    }

    @Override
    protected Response executeTask() {
        getController().deleteDocumentsByQuery(collectionId, query);
        return buildOkResponse();
    }

}
