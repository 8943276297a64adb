/*
 * Re-aggregates one response field of a request's data onto the categories of one input field,
 * producing a single derived request. The constructor sizes per-category arrays from the input's
 * category count. update is then called once per data row to fold the response, row count,
 * optional weight and optional sum-of-squares statistic into those arrays; postUpdate finalises
 * the sums of squares, and getResults builds a new data provider and role map from the arrays. The
 * static factories sum, average, min and max supply the start value, the fold function and, where
 * needed, an output function applied per category at the end.
 */
package com.ibm.bi.predict.explore.nlt.deriveddata.operations;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.ChartInsightsContextFactory;
import com.ibm.bi.predict.explore.RequestCreator;
import com.ibm.bi.predict.explore.data.DataAccessProviderBuilder;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.math.SumSquares;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.types.RoleType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

/**
 * Produce sums, averages, minimums or maximums as requested.
 */
public class AggregateToOneInputOperation extends DerivedDataOperation {


    /**
     * Turns a category's accumulated value and its total row count into the reported value, for
     * example dividing a weighted total by the count for an average.
     */
    @FunctionalInterface
    public interface OutputFunc {
        double apply(double accum, double rc);
    }
    
    /**
     * Folds one row's value into a category's running value; rc is that row's row count, or 1.0
     * when the response has no row count statistic.
     */
    @FunctionalInterface
    public interface AggFunc {
        double apply(double accum, double val, double rc);
    }
    
    private final int response;  // response variable index
    private final int input;  // explanatory variable index
    private final Optional<Integer> weightIndex;  // weight variable index
    /**
     * Written into the derived fields, and used to choose how weights and sums of squares are
     * combined.
     */
    private final AggregationType aggType;
    
    private final AggFunc aggFunc;
    /**
     * Empty for sum, where the accumulator is reported as it stands.
     */
    private final Optional<OutputFunc> outputFunc;

    private final int numCats;  // number of categories of `input`
    private final boolean hasRowCount;  // `response` has rowCount statistic
    private final boolean hasSumSqr;  // `response` has sumSqr statistic
    
    private final double[] accumulator;  // aggregation of response (e.g. total sum of response)
    private final double[] rowCount;  // aggregation of counts
    /**
     * Filled from sumSqrsCalcs by postUpdate, and added to the derived field only when hasSumSqr
     * is true.
     */
    private final double[] sumSqrs;
    /**
     * Entries are created only when hasSumSqr is true and stay null otherwise, so every use must
     * be guarded by that flag.
     */
    private final SumSquares[] sumSqrsCalcs;
    /**
     * Null when there is no weight field. For min and max it holds the weight of the row with the
     * current extreme value rather than a folded total.
     */
    private final double[] weightAccumulator;
    
    private static final String ROWCOUNT_LABEL = "rowCount";
    private static final String SUMSQR_LABEL = "sumSqr";
    
    public AggregateToOneInputOperation(Request request, int response, int input, Optional<Integer> weightIndex, 
            double initialAccumulatorValue, AggregationType aggType, AggFunc aggFunc) {
        this(request, response, input, weightIndex, initialAccumulatorValue, aggType, aggFunc, Optional.empty());
    }

    public AggregateToOneInputOperation(Request request, int response, int input, Optional<Integer> weightIndex, 
            double initialAccumulatorValue, AggregationType aggType, AggFunc aggFunc, OutputFunc outputFunc) {
        this(request, response, input, weightIndex, initialAccumulatorValue, aggType, aggFunc, Optional.of(outputFunc));
    }

    public AggregateToOneInputOperation(Request request, int response, int input, Optional<Integer> weightIndex, 
            double initialAccumulatorValue, AggregationType aggType, AggFunc aggFunc, Optional<OutputFunc> outputFunc) {
        super(request);
        this.response = response;
        this.input = input;
        this.weightIndex = weightIndex;
        this.aggType = aggType;        
        this.aggFunc = aggFunc;
        this.outputFunc = outputFunc;
        
        MetaData metadata = request.get(DataAccessProvider.class).getMetaData();
        numCats = metadata.getFieldCategories(input);
        hasRowCount = metadata.getStatisticStatus(ROWCOUNT_LABEL, response) == StatisticStatus.AVAILABLE;
        // Sum of squares is carried only for sum, or for average when row counts exist, because
        // updateSumSqr rebuilds an average row's total as value times row count; min and max never
        // carry it.
        hasSumSqr = metadata.getStatisticStatus(SUMSQR_LABEL, response) == StatisticStatus.AVAILABLE
                        && (aggType == AggregationType.SUM
                             || (aggType == AggregationType.AVERAGE && hasRowCount));

        accumulator = new double[numCats];
        // The start value is the fold's identity, for example 0.0 for sums and positive infinity
        // for min, so the first row's value replaces it.
        Arrays.fill(accumulator, initialAccumulatorValue);
        rowCount = new double[numCats];
        sumSqrs = new double[numCats];
        sumSqrsCalcs = new SumSquares[numCats];
        if (hasSumSqr) {
            for(int i = 0; i < numCats; i++) {
                sumSqrsCalcs[i] = new SumSquares();
            }
        }
        if (weightIndex.isPresent()) {
            weightAccumulator = new double[numCats];
            // The weight accumulator uses the same start value; for min and max it is overwritten
            // by the weight of the first row that sets an extreme.
            Arrays.fill(weightAccumulator, initialAccumulatorValue);
        } else {
            weightAccumulator = null;
        }
    }
    
    public int getResponseIndex() {
        return response;
    }
    
    public int getInputIndex() {
        return input;
    }

    public Optional<Integer> getWeightIndex() {
        return weightIndex;
    }
    
    @Override
    public Operation<Request> update(DataRow row) {
        double val = row.getValue(response);
        double dcat = row.getValue(input);
        // Rows with a missing response or category value are ignored. The category code is
        // truncated to int, so 2.7 becomes 2, and codes outside 0 to numCats-1 are dropped.
        if (!Double.isNaN(val) && !Double.isNaN(dcat)) {
            int cat = (int) dcat;
            if (cat >= 0 && cat < numCats) {
                // rows with a missing row count are skipped
                double rc = hasRowCount ? row.getStatistic(ROWCOUNT_LABEL, response) : 1.0;
                if (!Double.isNaN(rc)) {
                    // The order matters here: updateWeight compares the row value with the
                    // accumulator before it is folded in, so a min or max weight is taken only
                    // from a row that sets a new extreme.
                    updateWeight(row, val, cat, rc);
                    updateSumSqr(row, val, cat, rc);
                    accumulator[cat] = aggFunc.apply(accumulator[cat], val, rc);
                    rowCount[cat] += rc;
                }
            }
        }
        return this;
    }
    
    private void updateWeight(DataRow row, double responseValue, int cat, double rc) {
        weightIndex.ifPresent(v -> {
            double wgt = row.getValue(v);
            if (!Double.isNaN(wgt)) {
                // min and max need to save weight that is associated
                // with the reported min or max
                if (aggType == AggregationType.MINIMUM || aggType == AggregationType.MAXIMUM) {
                    if (shouldAccumulateWeight(responseValue, cat)) {
                        weightAccumulator[cat] = wgt;
                    }
                } else {
                    // Weights for sum and average use the same fold as the response, so an average
                    // weight becomes a row-count-weighted mean once the output function divides by
                    // rowCount.
                    weightAccumulator[cat] = aggFunc.apply(weightAccumulator[cat], wgt, rc);
                }
            }
        });
    }
    
    private void updateSumSqr(DataRow row, double responseValue, int cat, double rc) {
        // Rows with a zero or negative row count make no sum-of-squares update.
        if (hasSumSqr && rc > 0) {
            double ss = row.getStatistic(SUMSQR_LABEL, response);
            if (!Double.isNaN(ss)) {
                // SumSquares is given the row's total, so an average is multiplied back by its row
                // count; for example, an average of 4.0 over 3 rows gives 12.0.
                double sum = (aggType == AggregationType.SUM) ? responseValue : responseValue * rc;
                sumSqrsCalcs[cat].update(rc, ss, sum);
            }
        }
    }

    @Override
    public Operation<Request> postUpdate() {
        if (hasSumSqr) {
            for(int cat = 0; cat < numCats; cat++) {
                // postUpdate must run after all update calls and before getResults; otherwise
                // sumSqrs still holds its initial zeros.
                sumSqrs[cat] = sumSqrsCalcs[cat].getSumSquares();
            }
        }
        return this;
    }
    
    /**
     * Min and max keep the weight of the row that holds the current extreme value.
     */
    private boolean shouldAccumulateWeight(double response, int cat) {
        // Strict comparisons mean a tie keeps the weight of the earlier row.
        return (aggType == AggregationType.MINIMUM && response < accumulator[cat]) ||
                    (aggType == AggregationType.MAXIMUM && response > accumulator[cat]);
    }

    @Override
    public List<Request> getResults() {
        DataAccessProviderBuilder builder = new DataAccessProviderBuilder();
        MetaData metadata = request.get(DataAccessProvider.class).getMetaData();
        ChartInsightsContext params = request.get(ChartInsightsContext.class);
        String responseId = metadata.getFieldIdentifier(response);
        String explanatoryId = metadata.getFieldIdentifier(input);
        // The response keeps its identifier and label but gets one value per input category, with
        // the summed row counts as its rowCount statistic.
        DataAccessProviderBuilder.FieldBuilder field = builder.addField(responseId)
            .label(metadata.getFieldDisplayLabel(response))
            .type(metadata.getFieldType(response))
            .aggregation(aggType)
            .data(getAggregatedResponse())
            .statistic(ROWCOUNT_LABEL, rowCount);
        if (hasSumSqr) {
            field.statistic(SUMSQR_LABEL, sumSqrs);
        }
        // The input field's data is just the category codes 0 to numCats-1, so each derived row
        // stands for one category.
        builder.addField(explanatoryId)
            .label(metadata.getFieldDisplayLabel(input))
            .type(metadata.getFieldType(input))
            .categories(getCategoryLabels(metadata, input))
            .data(getInputData());
        // Only the response, the input and, if present, the weight get fields and roles; no other
        // field of the original request is carried into the derived one.
        HashMap<String, RoleType> roles = new HashMap<>();
        roles.put(responseId, RoleType.RESPONSE);
        roles.put(explanatoryId, getInputRole(metadata, params, input));
        weightIndex.ifPresent(wgt -> {
            String wgtId = metadata.getFieldIdentifier(wgt);
            builder.addField(wgtId)
                .label(metadata.getFieldDisplayLabel(wgt))
                .type(metadata.getFieldType(wgt))
                .aggregation(aggType)
                .data(getAggregatedWeight());
            roles.put(wgtId, RoleType.WEIGHT);
        });
        // A single request is returned, built from the new provider and role map and keeping the
        // original smart-annotation setting.
        return Collections.singletonList(RequestCreator.derive(request, builder.makeProvider(), ChartInsightsContextFactory.create(roles, params.doSmartAnnotations())));
    }
    
    private final double[] getAggregatedResponse() {
        if (outputFunc.isPresent()) {
            OutputFunc f = outputFunc.get();
            double[] result = new double[numCats];
            for(int i = 0; i < numCats; i++) {
                result[i] = f.apply(accumulator[i], rowCount[i]);
            }
            return result;
        } else {
            // Without an output function the live accumulator array itself is handed to the
            // builder, not a copy.
            return accumulator;
        }
    }
    
    private final double[] getAggregatedWeight() {
        if (outputFunc.isPresent()) {
            OutputFunc f = outputFunc.get();
            double[] result = new double[numCats];
            for(int i = 0; i < numCats; i++) {
                result[i] = f.apply(weightAccumulator[i], rowCount[i]);
            }
            return result;
        } else {
            return weightAccumulator;
        }
    }
    
    private final double[] getInputData() {
        double[] result = new double[numCats];
        for(int i = 0; i < numCats; i++) {
            result[i] = i;
        }
        return result;
    }
    
    /**
     * Sum one variable as a result of sums from lower aggregations.
     */
    public static AggregateToOneInputOperation sum(Request request, int response, int input, Optional<Integer> weightIndex) {
        // Count responses stay labelled count and all others become sum. rc is ignored, so each
        // row value is added once, unweighted.
        return new AggregateToOneInputOperation(request, response, input, weightIndex, 0.0, 
            request.get(DataAccessProvider.class).getMetaData().getFieldAggregation(response) == AggregationType.COUNT ? AggregationType.COUNT : AggregationType.SUM, 
            (accum, value, rc) -> accum + value);
    }
    
    public static AggregateToOneInputOperation average(Request request, int response, int index, Optional<Integer> weightIndex) {
        // Example: rows with averages 2.0 over 1 row and 5.0 over 3 rows accumulate 2 + 15 = 17
        // with a row count of 4, giving 4.25. A category with a zero row count reports 0.0.
        return new AggregateToOneInputOperation(request, response, index, weightIndex, 0.0, AggregationType.AVERAGE,
            (accum, value, rc) -> accum + value * rc, (accum, rc) -> 
                NumericUtils.equals(rc, 0.0) ? 0.0 : accum / rc);
    }
    
    public static AggregateToOneInputOperation min(Request request, int response, int input, Optional<Integer> weightIndex, double defaultValue) {
        // The positive infinity start value also marks an empty category, which the output
        // function replaces with defaultValue.
        return new AggregateToOneInputOperation(request, response, input, weightIndex, Double.POSITIVE_INFINITY, AggregationType.MINIMUM,
            (accum, value, rc) -> Math.min(accum, value), (accum, rc) -> 
                NumericUtils.equals(accum, Double.POSITIVE_INFINITY) ? defaultValue : accum);
    }

    public static AggregateToOneInputOperation max(Request request, int response, int input, Optional<Integer> weightIndex, double defaultValue) {
        // The negative infinity start value marks an empty category, which the output function
        // replaces with defaultValue.
        return new AggregateToOneInputOperation(request, response, input, weightIndex, Double.NEGATIVE_INFINITY, AggregationType.MAXIMUM,
            (accum, value, rc) -> Math.max(accum, value), (accum, rc) -> 
                NumericUtils.equals(accum, Double.NEGATIVE_INFINITY) ? defaultValue : accum);
    }
    
}
