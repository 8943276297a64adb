package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.algorithms.table.results.InfluentialCategory;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.MatrixVectorFactory;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.DataRowValidator;
import com.ibm.bi.predict.sa.execution.annotation.MessageServiceImpl;
import com.ibm.bi.predict.sa.execution.annotation.decorations.MeaningfulDifferencesDecoration;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.ChiSquare;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.MeaningfulDifferences;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.StatisticsMap;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.StatisticsMap.StatisticName;
import com.ibm.bi.predict.sa.execution.annotation.impl.types.CategoryName;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.EmptyResult;
import com.ibm.bi.predict.sa.execution.annotation.result.MeaningfulDifferencesResult;
import com.ibm.bi.predict.sa.execution.annotation.result.MeaningfulDifferencesResult.MeaningfulDifferencesData;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * An OneWayChiSquareAnnotation annotates categories of the explanatory field
 * whose response values differ meaningfully from the others. SUM responses
 * are tested with MeaningfulDifferences, all other aggregations with a
 * one-way chi square test.
 */
public class OneWayChiSquareAnnotation extends AnnotationImpl<List<MeaningfulDifferencesData>> implements DataRowValidator {
    /**
     * Field order matters only for readability; the matrices below are created in the constructor,
     * before any update.
     */
    private static final Logger log = PredictLoggerFactory.getLogger(OneWayChiSquareAnnotation.class);

    private Matrix values;
    private Matrix indices;
    private AggregationType aggregationType;
    private List<InfluentialCategory> outliers;
    private StatisticsMap statistics = new StatisticsMap();
    /**
     * Incremented once per update call, so it counts rows received rather than distinct
     * categories, and is passed to MeaningfulDifferences as the category count.
     */
    private int numOfCategories = 0;

    /**
     * Constructor updates the meta-data, initializes values and indices
     * matrix. For SUM aggregation type adds matrices for number of rows
     * and sum of squares
     *
     * @param metaData MetaDataAdapter
     */
    public OneWayChiSquareAnnotation(MetaDataAdapter metaData) {
        super(metaData);
        // Category values go into row 0 with the category index as the column, so the matrix must
        // have at least as many columns as the explanatory field has categories.
        values = MatrixVectorFactory.makeMatrix(metadata.factorACount(), metadata.factorBCount(),metadata.rowCount());
        // Parallel to values: the same cell holds the data row index that produced the value,
        // which buildResult reports for each outlier.
        indices = MatrixVectorFactory.makeMatrix(metadata.factorACount(), metadata.factorBCount(),metadata.rowCount());
        // Throws IllegalArgumentException when the response has no aggregation, so such a field
        // can never produce an instance.
        aggregationType = getResponseAggregation();

        // Only SUM needs the per-category row counts and sums of squares that
        // MeaningfulDifferences uses; other aggregations use values alone.
        if (aggregationType == AggregationType.SUM) {
            statistics.addStatistic(StatisticName.ROW_COUNT,
                    MatrixVectorFactory.makeMatrix(metadata.factorACount(), metadata.factorBCount(),metadata.rowCount()));
            statistics.addStatistic(StatisticName.SUM_OF_SQUARES,
                    MatrixVectorFactory.makeMatrix(metadata.factorACount(), metadata.factorBCount(), metadata.rowCount()));
        }
    }

    /**
     * assertPreconditions method asserts for pre conditon before Chi Square
     * Test for One-way is calculated
     */
    @Override
    public ConditionalResponse assertPreconditions() {
        int numberOfCategories = metadata.getCountOfExplanatoryFieldCategories(0);

        // Fewer than three categories is rejected and reported with the name of the first
        // explanatory field.
        if (numberOfCategories < 3) {
            return ConditionalResponses.TOO_FEW_CATEGORIES(metadata.getNameOfExplanatoryField(0));
        }

        return ConditionalResponses.SUCCESS;
    }

    /**
     * Stores the response value of dataRow in the values Matrix and its
     * data row index in the indices Matrix. For SUM aggregation type,
     * updates the statistics for number of rows and sum of squares
     */
    @Override
    public void update(DataRowAdapter dataRow) {
        final double responseValue = dataRow.getTargetValue();
        // The explanatory value is the category index; the fractional part is dropped by the cast.
        final int factorIndex = (int) dataRow.getExplanatoryValue();

        // A second row with the same category index overwrites both the value and the stored row
        // index.
        values.setValue(0, factorIndex, responseValue);
        indices.setValue(0,factorIndex, dataRow.getDataRowIndex());
        numOfCategories++;

        if (aggregationType == AggregationType.SUM) {
            int row = 0;
            int col = (int)dataRow.getExplanatoryValue();
            statistics.updateStatistic(StatisticName.ROW_COUNT, row, col,
                    dataRow.getTargetStatistic(StatisticName.ROW_COUNT));
            statistics.updateStatistic(StatisticName.SUM_OF_SQUARES, row, col,
                    dataRow.getTargetStatistic(StatisticName.SUM_OF_SQUARES));
        }
    }

    /**
     * Calculates Chi Square Test for One Way using MeaningfulDifferences
     * for SUM aggregation type and using ChiSquare algorithm for other
     * aggregation types for the Matrix values.
     */
    @Override
    public ConditionalResponse postUpdate() {
        log.perfStart();

        if (aggregationType == AggregationType.SUM) {
            outliers = outliersForSumAggregation();
        } else {
            outliers = outliersForCountAggregation();
        }

        // postUpdate must run before buildResult, because outliers stays null until this point and
        // buildResult dereferences it.
        log.perfLog("Completed one-way chi square - numOutliers={}", outliers.size());
        log.perfStop();
        return ConditionalResponses.SUCCESS;
    }

    /**
     * Constructs a list of MeaningfulDifferencesData.
     */
    @Override
    public AnnotationResult<List<MeaningfulDifferencesData>> buildResult() {
        if (outliers.isEmpty()) {
            return new EmptyResult<>();
        }

        final List<MeaningfulDifferencesData> annotations = outliers.stream().map(outlier -> {
            // Only the column (_2) identifies the category; the row (_1) is always 0 here.
            final int indexOfOutlierCategory = outlier.categoryIndex._2;
            final String outlierCategoryName = metadata.getCategoryNameOfExplanatoryField(0, indexOfOutlierCategory);

            return new MeaningfulDifferencesData(
                (int)indices.getValue(outlier.categoryIndex._1, outlier.categoryIndex._2),
                outlier.direction.toString().toLowerCase(),
                outlier.expected,
                outlier.pValue,
                CategoryName.fromString(outlierCategoryName),
                metadata.getResponseName(),
                Arrays.asList(metadata.getNameOfExplanatoryField(0)),
                Optional.of(aggregationType));
        }).collect(Collectors.toList());

        return new MeaningfulDifferencesResult(annotations);
    }

    /**
     * Decorates the non-empty result of the annotation
     */
    @Override
    public void decorate(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale) {
        final AnnotationResult<List<MeaningfulDifferencesData>> result = getResult();

        // getResult may return null, so it is checked before isEmpty.
        if (result != null && !result.isEmpty()) {
            MeaningfulDifferencesDecoration decorator1 = new MeaningfulDifferencesDecoration(
                        metadata.getResponseIndex(),
                        new MessageServiceImpl());
            decorator1.decorate(decorator, result, locale);
        }
    }

    /**
     * Validates Data Row
     */
    @Override
    public ConditionalResponse validateDataRow(DataRowAdapter dataRow) {
        return ConditionalResponses.SUCCESS;
    }

    private AggregationType getResponseAggregation() {
        return metadata.getAggregationTypeOfField(metadata.getResponseIndex())
                .orElseThrow(() -> new IllegalArgumentException("Expected field to have aggregation"));
    }

    /**
     * Uses MeaningfulDifferences algorithm to identify InfluentialCategory
     *
     * @return List of categories of type InfluentialCategory
     */
    private List<InfluentialCategory> outliersForSumAggregation() {
        return MeaningfulDifferences.detect(values, AggregationType.SUM, numOfCategories, statistics);
    }

    /**
     * Uses ChiSquare algorithm to identify InfluentialCategory
     *
     * @return List of categories of type InfluentialCategory
     */
    private List<InfluentialCategory> outliersForCountAggregation() {
        ChiSquare chiSquareTest = new ChiSquare(aggregationType, values);
        chiSquareTest.compute();
        return chiSquareTest.getOutliers();
    }
}
