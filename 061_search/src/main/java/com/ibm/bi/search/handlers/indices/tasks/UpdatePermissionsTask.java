/*
 * Applies permission entries to an index as a LONG_DURATION task. The body is parsed with
 * parseDocuments, so it may be one entry or an objects array, and the controller receives the
 * resulting array.
 */
package com.ibm.bi.search.handlers.indices.tasks;

import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.common.BaseHandler;

import javax.ws.rs.core.Response;

public class UpdatePermissionsTask extends IndicesTask {

    private final String indexId;
    private final String permissions;
    
    public UpdatePermissionsTask(BaseHandler handler, String indexId, String permissions) {
        super(handler, Task.Type.LONG_DURATION);
        this.indexId = indexId;
        this.permissions = permissions;
    }

    @Override
    protected Response executeTask() {
        getController().updatePermissions(indexId, parseDocuments(permissions));
        return buildOkResponse();
    }

}
