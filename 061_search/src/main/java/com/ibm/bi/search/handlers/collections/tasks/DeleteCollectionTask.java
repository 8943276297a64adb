/*
 * Deletes one collection by id through the controller as a privileged read-write task and replies
 * with an empty 200. Controller exceptions become error responses in BaseTask.call.
 */
package com.ibm.bi.search.handlers.collections.tasks;

import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class DeleteCollectionTask extends CollectionsTask {

    private final String collectionId;

    public DeleteCollectionTask(BaseHandler handler, String collectionId) {
        super(handler, Type.READ_WRITE);
        this.collectionId = collectionId;
    }

    @Override
    protected Response executeTask() {
        getController().deleteCollection(collectionId);
        return buildOkResponse();
    }

}
