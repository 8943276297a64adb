/*
 * Runs forecasting over a list of series trees. The constructor walks every tree and calls
 * handleMissingValues on each node's SeriesResult, so run always works on prepared data. run
 * passes the trees and an optional period count to ModelBuilder.fit and wraps the per-key results
 * in a ForecastingResult with SUCCESS and the context's time dimension.
 */
package com.ibm.bi.predict.algorithms.forecasting;

import com.ibm.bi.predict.algorithms.forecasting.models.ModelBuilder;
import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingResult;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.graph.Tree;
import com.ibm.bi.predict.result.StatusCode;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ForecastingAlgorithm {
    private List<Tree<SeriesResult>> hierarchy;
    private ForecastingAlgorithmContext context;

    public ForecastingAlgorithm(List<Tree<SeriesResult>> hierarchy,
                                ForecastingAlgorithmContext context) {
        this.hierarchy = hierarchy;
        this.context = context;

        prepareData(this.hierarchy);
    }

    public ForecastingResult run(Optional<Integer> forecastPeriods) {
        ModelBuilder modelBuilder = new ModelBuilder(context);
        Map<String,SeriesResult> result = modelBuilder.fit(this.hierarchy, forecastPeriods);
        return new ForecastingResult(StatusCode.SUCCESS,
                result,
                this.context.getTimeDimension());
    }

    private void prepareData(List<Tree<SeriesResult>> hierarchy) {
        for(Tree<SeriesResult> tree : hierarchy) {
            tree.walk(v -> v.content().handleMissingValues(), false);
        }
    }

}
