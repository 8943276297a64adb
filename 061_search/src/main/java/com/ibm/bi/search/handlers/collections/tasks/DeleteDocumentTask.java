/*
 * Removes a single document, given by id, from a collection through the controller and replies
 * with an empty 200. Callers who are neither trusted nor system admins are rejected before the
 * delete runs.
 */
package com.ibm.bi.search.handlers.collections.tasks;

import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class DeleteDocumentTask extends CollectionsTask {

    private final String collectionId;
    private final String documentId;

    public DeleteDocumentTask(BaseHandler handler, String collectionId, String documentId) {
        super(handler, Type.READ_WRITE);
        this.collectionId = collectionId;
        this.documentId = documentId;
    }

    @Override
    protected Response executeTask() {
        getController().deleteDocument(collectionId, documentId);
        return buildOkResponse();
    }

}
