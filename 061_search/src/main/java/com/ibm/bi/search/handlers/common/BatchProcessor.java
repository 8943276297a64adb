/*
 * Applies a list of batch commands to one index through an IIndicesController. Each command is a
 * JSON object whose optional "add", "update" and "delete" arrays go to the matching controller
 * call, in that order, and absent or empty arrays are skipped. Commands run one after another and
 * earlier ones are not undone here when a later one fails. Any exception is wrapped in a
 * SearchException with a fixed message.
 */
package com.ibm.bi.search.handlers.common;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.handlers.indices.IIndicesController;

import org.apache.commons.collections.CollectionUtils;

public class BatchProcessor {

    public void handleBatchRequest(IIndicesController controller, String indexId, JsonArray batchCommands) {
        try {
            tryToHandleBatchRequest(controller, indexId, batchCommands);
        } catch (Exception e) {
            throw SearchException.wrap(e, "Failed to handle batch request");
        }
    }

    private static void tryToHandleBatchRequest(IIndicesController controller, String indexId, JsonArray batchCommands) {
        // Every element must be a JSON object; any other element fails the cast and stops the
        // batch at that point.
        for (Object command : batchCommands){
            handleBatchCommand(controller, indexId, (JsonObject) command);
        }
    }

    private static void handleBatchCommand(IIndicesController controller, String indexId, JsonObject batchCommand) {
        // The order within one command is fixed, so {"add":[a],"delete":[b]} adds a before
        // deleting b.
        addDocuments(controller, indexId, getObjects(batchCommand, "add"));
        updateDocuments(controller, indexId, getObjects(batchCommand, "update"));
        deleteDocuments(controller, indexId, getObjects(batchCommand, "delete"));
    }

    private static JsonArray getObjects(JsonObject batchCommand, String action) {
        // A non-array value fails the cast. A null value passes the cast and is then skipped by
        // isNotEmpty.
        return (JsonArray) batchCommand.get(action);
    }

    private static void addDocuments(IIndicesController controller, String indexId, JsonArray objectsToAdd) {
        if (isNotEmpty(objectsToAdd)) {
            controller.addDocuments(indexId, objectsToAdd);
        }
    }

    private static void updateDocuments(IIndicesController controller, String indexId, JsonArray objectsToUpdate) {
        if (isNotEmpty(objectsToUpdate)) {
            controller.updateDocuments(indexId, objectsToUpdate);
        }
    }


    private static void deleteDocuments(IIndicesController controller, String indexId, JsonArray objectsToDelete) {
        if (isNotEmpty(objectsToDelete)) {
            controller.deleteDocuments(indexId, objectsToDelete);
        }
    }

    /**
     * Commons-collections treats null as empty, so a missing action results in no controller call.
     */
    private static boolean isNotEmpty(JsonArray objects) {
        return CollectionUtils.isNotEmpty(objects);
    }
}
