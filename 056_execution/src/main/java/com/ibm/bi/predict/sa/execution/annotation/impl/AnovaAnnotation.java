package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.algorithms.table.OneWayAnova;
import com.ibm.bi.predict.algorithms.table.results.AnovaResult;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.MessageServiceImpl;
import com.ibm.bi.predict.sa.execution.annotation.decorations.PredictiveStrengthDecoration;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.StatisticsMap;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.PredictiveStrengthResult;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Annotation for one-way ANOVA analysis on target and a nominal explanatory field.
 *
 */
public class AnovaAnnotation extends OneWayAnnotation<PredictiveStrengthResult.PredictiveStrengthData> {

    private static final Logger log = PredictLoggerFactory.getLogger(AnovaAnnotation.class);
    /**
     * ANOVA compares group means, so at least two categories are needed.
     */
    private static final int MIN_CATS = 2;

    // the actual number of currently observed records, used to maintain a weighted mean
    private int totalRecordCount = 0;

    // all target values for each category of the associated nominal explanatory field
    private List<Double> values = new ArrayList<>();
    // counts of observations in each category of the associated nominal explanatory field
    private List<Double> counts = new ArrayList<>();
    // sum of squares of each group (grouped by associated explanatory field categories)
    private List<Double> sumOfSquares = new ArrayList<>();

    private double anovaMean = 0.0;

    // results
    private double pValue = 0.0;
    private double effectSize = 0.0;
    private double adjustedRSquared = 0.0;
    private ThreeLevelScale associationStrengthLevel;

    /**
     * Constructor
     * @param metadata the metadata of the data being analysed
     */
    public AnovaAnnotation(MetaDataAdapter metadata) {
        super(metadata);
    }

    @Override
    public void update(DataRowAdapter dataRow) {
        // handle observed mean and count for this particular group (determined by categories of the explanatory)
        double value = dataRow.getTargetValue();
        // Each row is one category group. Its target value is weighted by the group's row count
        // when forming the overall mean.
        double count = dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT);
        double sumSqr = dataRow.getTargetStatistic(StatisticsMap.StatisticName.SUM_OF_SQUARES);
        // values, counts and sumOfSquares are parallel lists, and index i always refers to the
        // same group.
        values.add(value);
        counts.add(count);
        sumOfSquares.add(sumSqr);
        // The cast truncates fractional counts in this total, while the weighted sum below uses
        // the exact double count.
        totalRecordCount += (int)count;
        // For example, groups (2.0, count 3) and (5.0, count 1) sum to 11, and after the division
        // in postUpdate the mean is 11 / 4 = 2.75.
        anovaMean += count*value;   // accumulate the weighted sum
    }

    @Override
    public ConditionalResponse postUpdate() {
        // With no records, the results keep their defaults: zero statistics and a null strength
        // level, which buildResult then passes on.
        if (totalRecordCount <= 0) {
            //we can't compute this pairing, it will never be used
            return ConditionalResponses.SUCCESS;
        }
        //run ANOVA, correct the mean,
        anovaMean /= totalRecordCount;
        AnovaResult result = runAnova();
        //set our results of the call
        pValue = result.pValue;
        effectSize = result.effectSize;
        adjustedRSquared = result.adjustedRSquared;
        associationStrengthLevel = result.strengthLevel;
        return ConditionalResponses.SUCCESS;

    }

    @Override
    public AnnotationResult<PredictiveStrengthResult.PredictiveStrengthData> buildResult() {
        return new PredictiveStrengthResult(new PredictiveStrengthResult.PredictiveStrengthData(
                pValue, effectSize, adjustedRSquared, associationStrengthLevel,
                metadata.getResponseName(),
                metadata.getNameOfFirstExplanatoryField()));
    }

    @Override
    public void decorate(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale) {
        new PredictiveStrengthDecoration(new MessageServiceImpl()).decorate(decorator, getResult(), locale);
    }

    @Override
    protected int minNumberOfCategories() {
        return MIN_CATS;
    }

    /**
     * Computes the one-way ANOVA from the collected group values, counts, sums of squares and the overall mean.
     */
    private AnovaResult runAnova() {
        // run the ANOVA
        log.perfStart();
        // The perf log calls are bracketed by perfStart and perfStop, so that only the ANOVA
        // computation is timed.
        log.perfLog("Starting ANOVA postUpdate");
        OneWayAnova anova = new OneWayAnova(values, counts, sumOfSquares, anovaMean);
        AnovaResult result = anova.compute();
        log.perfLog("Completed ANOVA postUpdate");
        log.perfStop();
        return result;
    }
}
