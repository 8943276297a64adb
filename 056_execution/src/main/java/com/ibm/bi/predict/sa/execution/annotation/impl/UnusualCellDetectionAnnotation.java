/*
 * Finds cells whose aggregated response value is unusually high or low, over one factor or a
 * crossing of two. The two-factor case takes two explanatory fields, or one explanatory field and
 * one group field. Each incoming row fills a matrix cell addressed by factor A category and factor
 * B category. The cell holds the row's value, count, sum of squares and row index. In the
 * one-factor case everything sits in row 0, with the explanatory categories as columns. postUpdate
 * runs UnusualCellDetection on these matrices and transposes them first when factor B has fewer
 * than two categories. buildResult then maps each detected cell back to a data row and to category
 * names, undoing that transpose.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.algorithms.table.UnusualCellDetection;
import com.ibm.bi.predict.algorithms.table.results.InfluentialCategory;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.MatrixVectorFactory;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.sa.execution.annotation.Annotation;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.FieldRole;
import com.ibm.bi.predict.sa.execution.annotation.MessageServiceImpl;
import com.ibm.bi.predict.sa.execution.annotation.decorations.MeaningfulDifferencesDecoration;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.StatisticsMap;
import com.ibm.bi.predict.sa.execution.annotation.impl.types.CategoryName;
import com.ibm.bi.predict.sa.execution.annotation.response.Conditional;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.EmptyResult;
import com.ibm.bi.predict.sa.execution.annotation.result.MeaningfulDifferencesResult;
import com.ibm.bi.predict.sa.execution.annotation.result.MeaningfulDifferencesResult.MeaningfulDifferencesData;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Detects cells whose values are unusually high or low for one or two factors.
 */

public class UnusualCellDetectionAnnotation extends
        Annotation<List<MeaningfulDifferencesData>> implements Conditional {
    /**
     * A one-factor analysis needs at least this many categories; in the two-factor case it is the
     * fallback test when either factor has this many.
     */
    private static final int MIN_CATS_ONE_WAY = 3;
    /**
     * A full two-factor analysis needs both factors to have at least this many categories.
     */
    private static final int MIN_CATS_TWO_WAY = 2;
    private final int factorAIndex;
    private final int factorBIndex;
    /**
     * Sum of the ROW_COUNT statistic over all rows, not the number of rows.
     */
    private long totalCount = 0;
    /**
     * Counts update calls, i.e. cells filled, not distinct categories.
     */
    private int numCategories;
    private List<InfluentialCategory> influentialCells;
    private Matrix values;
    private Matrix counts;
    private Matrix sumOfSquares;
    /**
     * Holds each cell's data row index as a matrix value, cast back to int in getCellIndex.
     */
    private Matrix indices;

    public UnusualCellDetectionAnnotation(MetaDataAdapter metadata) {
        super(metadata);

        // Both fields must be set before the matrices are sized, because factorACount and
        // factorBCount read them. A one-factor case gives a 1 × categories matrix.
        factorAIndex = factorAIndex();
        factorBIndex = factorBIndex();
        values = MatrixVectorFactory.makeMatrix(factorACount(), factorBCount(), metadata.rowCount());
        counts = MatrixVectorFactory.makeMatrix(factorACount(), factorBCount(), metadata.rowCount());
        sumOfSquares = MatrixVectorFactory.makeMatrix(factorACount(), factorBCount(), metadata.rowCount());
        indices = MatrixVectorFactory.makeMatrix(factorACount(), factorBCount(), metadata.rowCount());
    }

    @Override
    public ConditionalResponse assertPreconditions() {
        if (!enoughCategories()) {
            return tooFewCategories();
        }
        return ConditionalResponses.SUCCESS;
    }

    @Override
    public void update(DataRowAdapter dataRow) {
        double value = dataRow.getTargetValue();
        double count = dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT);
        double sumSqr = dataRow.getTargetStatistic(StatisticsMap.StatisticName.SUM_OF_SQUARES);
        int factorACategory;
        int factorBCategory;

        // If it is one way there is no factor A.
        if (isTwoWay()) {
            // The category values are used directly as matrix row and column positions, so they
            // must be 0-based codes below the category counts.
            factorACategory = (int) dataRow.getFieldValueByIndex(factorAIndex);
            factorBCategory = (int) dataRow.getFieldValueByIndex(factorBIndex);
        }
        else {
            // Row 0 matches factorACount() returning 1 in the one-factor case.
            factorACategory = 0;
            factorBCategory = (int) dataRow.getExplanatoryValue();
        }

        values.setValue(factorACategory, factorBCategory, value);
        counts.setValue(factorACategory, factorBCategory, count);
        sumOfSquares.setValue(factorACategory, factorBCategory, sumSqr);
        indices.setValue(factorACategory, factorBCategory, dataRow.getDataRowIndex());
        totalCount += count;
        numCategories++;
    }

    @Override
    public ConditionalResponse postUpdate() {
        UnusualCellDetection cellDetection;
        
        // Example: A has 4 categories and B has 1. The 4×1 matrices become 1×4 and are analysed
        // like a one-factor row, so detected indices come back as (B category, A category).
        if (!isOneWay() && shouldTreatAsOneWay()) {
            cellDetection = new UnusualCellDetection(values.transpose(),counts.transpose(),sumOfSquares.transpose(),
                    totalCount, numCategories);
        } else {
            cellDetection = new UnusualCellDetection(values, counts, sumOfSquares, totalCount, numCategories);
        }
        
        // Stored for buildResult; a null or empty list yields an EmptyResult.
        influentialCells = cellDetection.compute();
        return ConditionalResponses.SUCCESS;
    }

    @Override
    public AnnotationResult<List<MeaningfulDifferencesData>> buildResult() {
        if (influentialCells == null || influentialCells.isEmpty()) {
            return new EmptyResult<>();
        }

        List<MeaningfulDifferencesData> results =
                influentialCells
                        .stream()
                        .map(
                                cell -> {
                                    String outlierType =
                                            cell.direction == ThreeLevelScale.HIGH ? "high" : "low";
                                    List<String> categoryNames = getCategoryNames(cell.categoryIndex);
                                    String responseName = metadata.getResponseName();
                                    List<String> factorNames = getFactorNames();
                                    return new MeaningfulDifferencesData(getCellIndex(cell),
                                            outlierType, cell.expected, cell.pValue,
                                            CategoryName.fromList(categoryNames), responseName,
                                            factorNames, metadata
                                                    .getAggregationTypeOfField(metadata
                                                            .getResponseIndex()));
                                }).collect(Collectors.toList());
        return new MeaningfulDifferencesResult(results);
    }

    @Override
    public void decorate(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale) {
        AnnotationResult<List<MeaningfulDifferencesData>> result = getResult();
        if (!result.isEmpty()) {
            // The decoration uses the suggestion's target index, not the metadata response index.
            int responseIndex = annotationSuggestion.indexOfTarget;
            new MeaningfulDifferencesDecoration(responseIndex, new MessageServiceImpl()).decorate(
                    decorator, result, locale);
        }
    }

    private int getCellIndex(InfluentialCategory cell) {
        int factorAIndex;
        int factorBIndex;
        
        // Swaps the tuple back when postUpdate transposed, so the lookup hits the untransposed
        // indices matrix.
        if (!isOneWay() && shouldTreatAsOneWay()) {
            factorAIndex = cell.categoryIndex._2;
            factorBIndex = cell.categoryIndex._1;
        } else {
            factorAIndex = cell.categoryIndex._1;
            factorBIndex = cell.categoryIndex._2;
        }
        
        return (int) indices.getValue(factorAIndex, factorBIndex);
    }
    
    private List<String> getFactorNames() {
        // Name order matches getCategoryNames: A before B, also when transposed.
        if (isTwoWay() && !shouldTreatAsOneWay()) {
            return Arrays.asList(metadata.getNameOfField(factorAIndex), metadata
                    .getNameOfField(factorBIndex));
        } else if (isTwoWay() && shouldTreatAsOneWay()) {
            return Arrays.asList(metadata.getNameOfField(factorAIndex), metadata
                    .getNameOfField(factorBIndex));
        } else {
            // The one-factor case has only the explanatory field's name.
            return Arrays.asList(metadata.getNameOfField(factorAIndex));
        }
    }
    
    private boolean enoughCategories() {
        if (isOneWay()) {
            // In the one-factor case factorBCount is the explanatory field's own category count,
            // so e.g. 2 categories fail.
            return factorBCount() >= MIN_CATS_ONE_WAY;
        } else if (hasEnoughCategoriesForTwoWay()) {
            return true;
        } else if (hasEnoughCategoriesForAPsuedoOneWay()) {
            return true;
        }
        return false;
    }

    private List<String> getCategoryNames(Tuple<Integer, Integer> categoryIndexes) {
        if (isOneWay()) {
            // In the one-factor case categories lie along columns, so the second tuple element is
            // the category.
            return Arrays.asList(metadata.getCategoryNameForField(factorAIndex,
                    categoryIndexes._2));
        } else if (shouldTreatAsOneWay()) {
            // Transposed cells carry A's category second and B's first, so the elements are
            // swapped to keep A before B.
            return Arrays.asList(metadata.getCategoryNameForField(factorAIndex,
                    categoryIndexes._2),metadata.getCategoryNameForField(factorBIndex,
                            categoryIndexes._1));
        } else {
            return Arrays.asList(metadata.getCategoryNameForField(factorAIndex,
                    categoryIndexes._1), metadata.getCategoryNameForField(factorBIndex,
                    categoryIndexes._2));
        }
    }
    
    private boolean isOneWay() {
        return !isTwoWay();
    }
    
    private boolean shouldTreatAsOneWay() {
        return factorBCount() < MIN_CATS_TWO_WAY;
    }
    
    private boolean hasEnoughCategoriesForTwoWay() {
        return factorACount() >= MIN_CATS_TWO_WAY
                && factorBCount() >= MIN_CATS_TWO_WAY;
    }
    
    private boolean hasEnoughCategoriesForAPsuedoOneWay() {
        return factorACount() >= MIN_CATS_ONE_WAY
                || factorBCount() >= MIN_CATS_ONE_WAY;
    }
    
    private ConditionalResponse tooFewCategories() {
        // A two-factor failure names A when A is below two categories, otherwise B. Example: A=2
        // and B=1 names B.
        if (isOneWay()) {
            return ConditionalResponses.TOO_FEW_CATEGORIES(metadata
                    .getNameOfField(factorAIndex));
        } else {
            if (factorACount() < MIN_CATS_TWO_WAY) {
                return ConditionalResponses.TOO_FEW_CATEGORIES(metadata
                        .getNameOfField(factorAIndex));
            } else {
                return ConditionalResponses.TOO_FEW_CATEGORIES(metadata
                        .getNameOfField(factorBIndex));
            }
        }
    }
    
    private int factorACount() {
        return isTwoWay() ? metadata.getCountOfFieldCategories(factorAIndex) : 1;
    }

    private int factorBCount() {
        return isTwoWay() ? metadata.getCountOfFieldCategories(factorBIndex) : metadata
                .getCountOfFieldCategories(factorAIndex);
    }

    private int factorAIndex() {
        return metadata.getExplanatoryFieldIndices().get(0);
    }

    private int factorBIndex() {
        if (!isTwoWay()) {
            // 0 is a placeholder; the one-factor paths read only factorAIndex and the explanatory
            // value.
            return 0;
        }
        List<Integer> explanatoryIndices = metadata.getExplanatoryFieldIndices();
        List<Integer> groupIndices = metadata.getFieldIndicesByRole(FieldRole.GROUP);
        if (explanatoryIndices.size() == 2) {
            // With two explanatory fields the second is factor B; otherwise the single group field
            // is.
            return explanatoryIndices.get(1);
        } else if (explanatoryIndices.size() == 1 && groupIndices.size() == 1) {
            return metadata.getFieldIndicesByRole(FieldRole.GROUP).get(0);
        } else {
            throw new PredictException(
                    "Unknown state. Expected 2 explanatory fields or 1 explanatory, 1 group");
        }
    }
    
    private boolean isTwoWay() {
        // Any other combination, such as three explanatory fields or one explanatory field with
        // two group fields, counts as one-factor.
        return metadata.getNumberOfExplanatoryFields() == 2
                || (metadata.getNumberOfExplanatoryFields() == 1 && metadata
                        .getFieldIndicesByRole(FieldRole.GROUP).size() == 1);
    }
}
