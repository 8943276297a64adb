package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.algorithms.regression.Outlier;
import com.ibm.bi.predict.algorithms.regression.Regression;
import com.ibm.bi.predict.algorithms.regression.RegressionFields;
import com.ibm.bi.predict.algorithms.regression.RegressionSelector;
import com.ibm.bi.predict.algorithms.regression.StudentizedResiduals;
import com.ibm.bi.predict.algorithms.summaries.Means;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.exceptions.InvalidDataException;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.math.TopNSelector;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.DataRowValidator;
import com.ibm.bi.predict.sa.execution.annotation.FieldRole;
import com.ibm.bi.predict.sa.execution.annotation.MessageServiceImpl;
import com.ibm.bi.predict.sa.execution.annotation.decorations.OutlierDecoration;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.StatisticsMap;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.EmptyResult;
import com.ibm.bi.predict.sa.execution.annotation.result.OutlierResult;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Annotation for outlier rows for a regression
 */
public class StudentizedResidualsAnnotation extends AnnotationImpl<List<OutlierResult.OutlierData>> implements DataRowValidator {
    private static final Logger log = PredictLoggerFactory.getLogger(StudentizedResidualsAnnotation.class);
    private static final double OUTLIER_THRESHOLD = 3.0;
    private static final double UNIVARIATE_OUTLIER_THRESHOLD = 10.0;
    private static final int MAX_REGRESSION_DEGREE = 2;
    private static final int RESTRICTED_MAX_REGRESSION_DEGREE = 1;
    /**
     * Also the precondition minimum, so at least three rows always reach the regression.
     */
    private static final int MIN_PTS = 3;
    /**
     * With three rows a quadratic passes exactly through every point, so quadratic fits start at
     * four rows.
     */
    private static final int MIN_NUM_ROWS_QUADRATIC = 4;

    /**
     * targetValues, inputValues, counts, indexes and weights are parallel lists: position i in
     * each belongs to the same collected row.
     */
    private List<Double> targetValues = new ArrayList<>();
    private List<Double> inputValues = new ArrayList<>();
    private List<Double> counts = new ArrayList<>();
    private List<Double> weights = new ArrayList<>();
    private List<Outlier> outliers = new ArrayList<>();
    private boolean hasWeight = false;
    private List<Integer> indexes = new ArrayList<>();
    /**
     * Stays -1 when no weight field exists; it is read only when hasWeight is true.
     */
    private int weightIndex = -1;

    /**
     * @param metaData MetaDataAdapter
     */
    public StudentizedResidualsAnnotation(MetaDataAdapter metaData) {
        super(metaData);
        Optional<Integer> maybeWeightIndex = metadata.getIndexByRole(FieldRole.WEIGHT);

        if (maybeWeightIndex.isPresent()) {
            hasWeight = true;
            weightIndex = maybeWeightIndex.get();
        }
    }

    /**
     * Adds target value, explanatory value, row count and data row index of dataRow
     * in the corresponding arraylist ie, targetValues, inputValues,
     * counts, indexes. Uses weightIndex to add the weight value in dataRow
     * to weights Arraylist
     */
    @Override
    public void update(DataRowAdapter dataRow) {
        double targetValue = dataRow.getTargetValue();
        double inputValue = dataRow.getExplanatoryValue();
        double count = dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT);

        targetValues.add(targetValue);
        inputValues.add(inputValue);
        counts.add(count);
        indexes.add(dataRow.getDataRowIndex());

        // weights is filled only when a weight field exists, otherwise it stays empty.
        if (hasWeight) {
            double weight = dataRow.getFieldValueByIndex(weightIndex);
            weights.add(weight);
        }
    }

    /**
     * @return ConditionalResponse
     */
    @Override
    public ConditionalResponse assertPreconditions() {
        if (metadata.rowCount() < MIN_PTS) {
            return ConditionalResponses.TOO_FEW_RECORDS;
        }

        return ConditionalResponses.SUCCESS;
    }

    /**
     * Detects Outliers
     */
    @Override
    public ConditionalResponse postUpdate() {
        log.debug("Beginning postUpdate of studentized residuals annotation - numRows={}",
                targetValues.size());
        final Optional<List<Outlier>> detectedOutliers = detectOutliers();

        if (detectedOutliers.isPresent()) {
            outliers = detectedOutliers.get();
            log.debug("Completed outlier detection - numOutliers={}", outliers.size());
            return ConditionalResponses.SUCCESS;
        }

        // Reached when the regression could not be built; outliers then keeps its empty initial
        // value.
        return ConditionalResponses.INVALID_FIELD_UNSPECIFIED();
    }

    /**
     * @return List<OutlierData>
     */
    @Override
    public AnnotationResult<List<OutlierResult.OutlierData>> buildResult() {
        if (outliers.isEmpty()) {
            return new EmptyResult<>();
        }

        final List<OutlierResult.OutlierData> outlierData = outliers.stream().map(o ->
            new OutlierResult.OutlierData(getDataRowIndex(o.index),
                    null,
                    o.residualVal,
                    o.responseVal,
                    o.explanatoryVal,
                    metadata.getResponseName(),
                    metadata.getNameOfFirstExplanatoryField(),
                    metadata.getAggregationTypeOfField(metadata.getResponseIndex()))
        ).collect(Collectors.toList());

        return new OutlierResult(outlierData);
    }

    /**
     * Decorates the non-empty result of the annotation
     *
     * @param decorator decorator to apply the result to
     * @param annotationSuggestion suggestion giving the target index
     * @param locale locale of the messages
     */
    @Override
    public void decorate(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale) {
        final AnnotationResult<List<OutlierResult.OutlierData>> result = getResult();

        if (!result.isEmpty()) {
            final int responseIndex = annotationSuggestion.indexOfTarget;
            new OutlierDecoration(responseIndex, new MessageServiceImpl()).decorate(decorator, result, locale);
        }
    }

    /**
     * Rejects rows with a non-positive weight when a weight field is present
     *
     * @param dataRow row to validate
     *
     * @return ConditionalResponse
     */
    @Override
    public ConditionalResponse validateDataRow(DataRowAdapter dataRow) {
        if (!hasWeight) {
            return ConditionalResponses.SUCCESS;
        }

        double weightValue = dataRow.getFieldValueByIndex(weightIndex);

        // Zero and negative weights are both rejected, with a warning naming the weight field.
        if (weightValue <= 0) {
            return ConditionalResponses.INVALID_DATA_RECORD_WARNING(metadata.getNameOfField(weightIndex));
        }

        return ConditionalResponses.SUCCESS;
    }

    /**
     * Removes univariate outliers, builds a regression model on the remaining
     * rows and detects outliers from it
     *
     * @return list of Outlier, or empty if the model could not be built
     */
    private Optional<List<Outlier>> detectOutliers() {
        // Positions refer to the collected lists, not to data row indexes.
        final Set<Integer> outlierIndexes = detectUnivariateOutliers();

        // The same index set is removed from every parallel list so the remaining rows stay
        // aligned.
        final List<Double> filteredTargetValues = deleteOutlierRows(targetValues, outlierIndexes);
        final List<Double> filteredInputValues = deleteOutlierRows(inputValues, outlierIndexes);
        final List<Double> filteredCounts = deleteOutlierRows(counts, outlierIndexes);
        // Left empty without a weight field; buildRegressionModel ignores it in that case.
        List<Double> filteredWeights = Collections.emptyList();

        if (hasWeight) {
            filteredWeights = deleteOutlierRows(weights, outlierIndexes);
        }

        try {
            final Regression regression = buildRegressionModel(filteredTargetValues, filteredInputValues, filteredCounts,
                    filteredWeights);
            return Optional.of(filter(detectOutliersFromModel(regression)));
        } catch (InvalidDataException e) {
            log.error("Attempted to build regression model with invalid data", e);
            // An empty Optional makes postUpdate report an invalid field instead of failing.
            return Optional.empty();
        }
    }

    /**
     * Detects univariate outliers on both target values and input values
     *
     * @return set of univariate outliers
     */
    private Set<Integer> detectUnivariateOutliers() {
        // A row is dropped if either its target or its input value is extreme. Guava returns an
        // unmodifiable view of both sets.
        return Sets.union(detectUnivariateOutliers(targetValues, counts),
                detectUnivariateOutliers(inputValues, counts));
    }

    /**
     * Delete outlier rows
     *
     * @param values List
     * @param outlierIndexes Set
     *
     * @return List
     */
    private static List<Double> deleteOutlierRows(List<Double> values, Set<Integer> outlierIndexes) {
        // Keeps the original order of the surviving values.
        return IntStream.range(0, values.size())
                .filter(i -> !outlierIndexes.contains(i))
                .mapToObj(values::get)
                .collect(Collectors.toList());
    }

    /**
     * Builds the best fitting regression model
     *
     * @param targetValues target values
     * @param inputValues input values
     * @param counts row counts
     * @param weights weights, used only when a weight field is present
     *
     * @return Regression
     */
    private Regression buildRegressionModel(List<Double> targetValues, List<Double> inputValues, List<Double> counts,
                                            List<Double> weights) {
        final RegressionFields f = new RegressionFields(NumericUtils.listToDoubleArray(targetValues),
                NumericUtils.listToDoubleArray(inputValues),
                NumericUtils.listToDoubleArray(counts));

        if (hasWeight) {
            f.withWeights(NumericUtils.listToDoubleArray(weights));
        }

        // The allowed degree is 2 with at least four rows, otherwise 1.
        return RegressionSelector.findBestFit(f, getMaxRegressionDegree());
    }

    /**
     * Detects outliers from Regression model
     *
     * @param regression regression model
     *
     * @return List of outliers
     */
    private List<Outlier> detectOutliersFromModel(Regression regression) {
        final StudentizedResiduals s = new StudentizedResiduals(regression, OUTLIER_THRESHOLD)
                .fit(NumericUtils.listToDoubleArray(targetValues),
                    NumericUtils.listToDoubleArray(inputValues),
                    NumericUtils.listToDoubleArray(weights));
        return s.get();
    }

    /**
     * Detects univariate outliers.
     *
     * @param values list of values
     * @param weights list of weights
     *
     * @return Set of outlier indexes
     */
    private Set<Integer> detectUnivariateOutliers(List<Double> values, List<Double> weights) {
        final Set<Integer> univariateOutliers = new HashSet<>();

        // Each value is weighted by its row count, so an aggregated row counts as many rows.
        final double mean = Means.weightedMean(NumericUtils.listToDoubleArray(values), NumericUtils.listToDoubleArray(counts));
        double total = 0.0;
        double totalCount = 0.0;

        for (int i = 0; i < values.size(); ++i) {
            // Count-weighted sum of squared deviations. Example: values 1 and 3, counts 1 and 1:
            // mean 2, total 2, totalCount 2.
            total += (counts.get(i) * Math.pow((values.get(i) - mean), 2));
            totalCount += counts.get(i);
        }

        // Sample standard deviation over the total count; for the example, sqrt(2 / 1) = 1.414 and
        // the bounds are 2 ± 14.14. When totalCount is 1 the divisor is zero, the bounds become
        // infinite or NaN, and no row is flagged.
        final double stdDev = Math.sqrt(total / (totalCount - 1));
        // Ten standard deviations, so only extreme values are dropped before the regression.
        final double lowerBound = mean - UNIVARIATE_OUTLIER_THRESHOLD * stdDev;
        final double upperBound = mean + UNIVARIATE_OUTLIER_THRESHOLD * stdDev;

        for (int i = 0; i < values.size(); ++i) {
            final double value = values.get(i);

            // Values exactly on a bound are kept.
            if (value < lowerBound || value > upperBound) {
                univariateOutliers.add(i);
            }
        }

        return univariateOutliers;
    }

    /**
     * Returns the data row index of the outlier
     *
     * @param outlierIndex index of the outlier in the collected rows
     *
     * @return index
     */
    private int getDataRowIndex(int outlierIndex) {
        // Maps a position in the collected lists back to the data row index that was recorded for
        // it in update.
        return indexes.get(outlierIndex);
    }

    /**
     * Filters the outliers sorting by descending absolute residual value and
     * Returns the top-n outliers
     * @param outliers outliers to filter
     * @return Returns the top-n outliers by residual value.
     */
    private List<Outlier> filter(List<Outlier> outliers) {
        // Sorts in place, largest absolute residual first, so the prefix taken below holds the
        // strongest outliers.
        Collections.sort(outliers, (c1, c2) -> Double.compare(Math.abs(c2.residualVal), Math.abs(c1.residualVal)));

        final double[] resValues = outliers.stream()
                .mapToDouble(c -> Math.abs(c.residualVal))
                .toArray();

        // Picks how many of the sorted residuals to keep, given the number of collected rows.
        int topN = TopNSelector.selectTopN(resValues, targetValues.size());
        // Returns a view of the sorted list, not a copy.
        return outliers.subList(0, topN);
    }

    /**
     * Returns the maximum regression degree
     *
     * @return 2 or 1
     */
    private int getMaxRegressionDegree() {
        return (metadata.rowCount() >= MIN_NUM_ROWS_QUADRATIC) ? MAX_REGRESSION_DEGREE : RESTRICTED_MAX_REGRESSION_DEGREE;
    }
}
