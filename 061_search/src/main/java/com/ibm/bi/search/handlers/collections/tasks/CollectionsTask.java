/*
 * Base for collection tasks. Every subclass requires privileged access, meaning a trusted service
 * or a system admin, and each task instance creates its own CollectionsController.
 */
package com.ibm.bi.search.handlers.collections.tasks;

import com.ibm.bi.search.async.Task;
import com.ibm.bi.search.handlers.collections.CollectionsController;
import com.ibm.bi.search.handlers.common.BaseHandler;
import com.ibm.bi.search.handlers.common.BaseTask;

public abstract class CollectionsTask extends BaseTask {

    private final CollectionsController controller = new CollectionsController();

    protected CollectionsTask(BaseHandler handler, Task.Type taskType) {
        super(handler, taskType, PRIVILEGED_ACCESS);
    }

    public CollectionsController getController() {
        return controller;
    }
}
