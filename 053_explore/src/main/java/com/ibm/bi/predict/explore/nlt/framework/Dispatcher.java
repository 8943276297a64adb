/*
 * Takes the operations of one request through a single pass over its rows. Each operation gets
 * preUpdate, then update for each row, then postUpdate and getResults, and all results and errors
 * go into a shared ProcessorResults. An operation that throws in preUpdate or update is removed
 * from the list and gets no further calls, so it adds no results. One that fails postUpdate adds
 * no results either. The list passed in is modified in place.
 */
package com.ibm.bi.predict.explore.nlt.framework;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;
import java.util.Optional;

public class Dispatcher<T> {

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(Dispatcher.class);

    public void process(Request request, List<Operation<T>> operations, ProcessorResults<T> results) {

        // An empty list returns before any performance logging and before the data iterator is
        // looked up.
        if (operations.isEmpty()) {
            return;  // Do nothing
        }

        LOGGER.perfStart();
        LOGGER.perfLog("Start processing operations of request " + request.toString());

        // pre-update, remove those that fail
        operations.removeIf(op -> preUpdate(op, results));
        LOGGER.perfLog("PreUpdate operations completed");

        // use the request's data iterator, otherwise the one of its data access provider, if any
        Optional<DataIterator> rowIterator = request.getOpt(DataIterator.class);
        if (!rowIterator.isPresent()) {
            rowIterator = request.getOpt(DataAccessProvider.class).map(DataAccessProvider::getDataIterator);
        }

        rowIterator.ifPresent(it -> applyOperationsToRows(operations, it, results));
        LOGGER.perfLog("Update operations completed");

        // after row pass calculate final results
        operations.forEach(op -> postUpdateAndStoreResults(op, results));
        LOGGER.perfLog("PostUpdate operations completed");
        LOGGER.perfStop();
    }

    private void postUpdateAndStoreResults(Operation<T> op, ProcessorResults<T> results) {
        try {
            op.postUpdate();
        }
        catch (Exception e) {
            results.addError("Error in postUpdate for: " + op, e, LOGGER);
            // Returning here skips getResults, so a failed postUpdate adds an error but no
            // content.
            return; // continue but do not get results of this operation
        }

        try {
            results.addAll(op.getResults());
        }
        catch (Exception e) {
            results.addError("Error in getResults for: " + op, e, LOGGER);
        }
    }

    private boolean preUpdate(Operation<T> op, ProcessorResults<T> results) {
        try {
            op.preUpdate();
            return false;
        }
        catch (Exception e) {
            results.addError("Error in preUpdate for: " + op, e, LOGGER);
            return true;
        }
    }

    private void applyOperationsToRows(List<Operation<T>> operations, DataIterator it, ProcessorResults<T> results) {
        while (it.hasNext()) {
            DataRow row = it.next();

            // An operation that fails on a row is removed at once, so later rows never reach it.
            // The loop still reads every remaining row even if all operations have been removed.
            operations.removeIf(op -> updateOpWithRow(op, row, results));
        }
    }

    private boolean updateOpWithRow(Operation<T> op, DataRow row, ProcessorResults<T> results) {
        try {
            op.update(row);
            return false;
        }
        catch (Exception e) {
            results.addError("Error in update for: " + op + " on row " + row, e, LOGGER);
            return true;
        }
    }
}
