/*
 * Runs each detector in the list against one request and gathers the operations they return into
 * one ProcessorResults. A detector that throws adds an error, and one that returns null adds a
 * warning; in either case the remaining detectors still run.
 */
package com.ibm.bi.predict.explore.nlt.framework;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;

public final class Analyzer<T> {

    private final List<Detector<T>> detectorList;

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(Analyzer.class);

    public Analyzer(List<Detector<T>> detectorList) {
        this.detectorList = detectorList;
    }

    public ProcessorResults<Operation<T>> process(Request request) {
        ProcessorResults<Operation<T>> results = new ProcessorResults<>();

        // Detectors run in list order, so their operations are appended to the results in that
        // same order.
        detectorList.forEach(op -> applyOperation(request, op, results));

        return results;
    }

    private void applyOperation(Request request, Detector<T> op, ProcessorResults<Operation<T>> results) {
        try {
            List<Operation<T>> operations =  op.detectOperation(request);
            // A null list adds no operations, and it is reported as a warning rather than an
            // error.
            if (operations == null) {
                results.addWarning("Detector returned a null list instead of empty list: " + op, LOGGER);
            }
            else {
                results.addAll(operations);
            }
        }
        catch (Exception e) {
            results.addError("Exception during detect operations for " + op, e, LOGGER);
        }
    }
}
