/*
 * Measures how strongly one categorical factor predicts a categorical response. Each row's
 * response category, factor category and count go into both a one-way chi-square test and a
 * response-by-factor count matrix. The factor is either a second explanatory field or a repeat
 * field, and two repeats beside one explanatory field are merged into a single combined factor.
 * Both accumulators are sized from category counts at construction and filled row by row in
 * update. postUpdate then reads them and sets the p-value, adjusted count R-squared, effect size
 * and strength level that buildResult reports. Field positions are worked out again from the
 * metadata roles on each call rather than cached.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.algorithms.table.AdjustedCountR2;
import com.ibm.bi.predict.algorithms.table.OnewayChiSquareTestForCategTarget;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.MatrixVectorFactory;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.DataRowValidator;
import com.ibm.bi.predict.sa.execution.annotation.FieldRole;
import com.ibm.bi.predict.sa.execution.annotation.MessageServiceImpl;
import com.ibm.bi.predict.sa.execution.annotation.decorations.PredictiveStrengthDecoration;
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
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Precision;

public class CategoricalTargetChiSquareAnnotation extends AnnotationImpl<PredictiveStrengthResult.PredictiveStrengthData> implements DataRowValidator {

    private static final Logger log = PredictLoggerFactory.getLogger(CategoricalTargetChiSquareAnnotation.class);

    private static final double PREDICTIVE_STRENGTH_THRESHOLD = 0.1;
    /**
     * The factor needs at least this many categories; in the two-repeat case the product of both
     * repeats' counts is compared, so 1 x 2 = 2 passes.
     */
    private static final int MIN_CATS = 2;
    /**
     * Integer.MAX_VALUE widened to double; validateDataRow rejects a count strictly above it, so
     * exactly 2147483647 still passes.
     */
    private static final double ROWCOUNT_THRESHOLD = Integer.MAX_VALUE;
    /**
     * Minimum adjusted count R-squared for the factor to be reported as predictive;
     * also passed to the chi-square test.
     */
    private static final double CHISQUARE_ADJUSTMENT_THRESHOLD = PREDICTIVE_STRENGTH_THRESHOLD;
    private static final int MIN_CATEGORY_COUNT_FOR_R2 = 3;
    /**
     * Positions in the three-value record built in update and given to the chi-square test in the
     * constructor; they must match the array order response, factor, count.
     */
    private static final int RESPONSE_IDX = 0;
    private static final int FACTOR_IDX = 1;
    private static final int COUNT_IDX = 2;

    private final OnewayChiSquareTestForCategTarget chisquareTest;
    private final Matrix adjR2Matrix;
    /**
     * Written by postUpdate and read by buildResult; they stay at 0.0 and null until postUpdate
     * runs.
     */
    private double pValue = 0.0;
    private double effectSize = 0.0;
    private double adjustedCountR2 = 0.0;
    /**
     * Null whenever postUpdate does not judge the factor significant.
     */
    private ThreeLevelScale associationStrengthLevel;

    /**
     * Both accumulators take their dimensions from the current role layout, so responseCatCount
     * and factorCatCount throw IllegalArgumentException here if the explanatory and repeat counts
     * fit none of the supported layouts.
     */
    public CategoricalTargetChiSquareAnnotation(final MetaDataAdapter metaData) {
        super(metaData);
        chisquareTest = new OnewayChiSquareTestForCategTarget(
                responseCatCount(),
                factorCatCount(),
                RESPONSE_IDX,
                FACTOR_IDX,
                metadata.rowCount(),
                COUNT_IDX,
                CHISQUARE_ADJUSTMENT_THRESHOLD);
        // Rows are response categories and columns are factor categories, matching the increment
        // order in update.
        adjR2Matrix = MatrixVectorFactory.makeMatrix(responseCatCount(), factorCatCount(), metaData.rowCount());
    }

    @Override
    public ConditionalResponse assertPreconditions() {
        // Rejects a factor with fewer than two categories, naming the factor field, or both repeat
        // fields joined by a bar when they are merged.
        if (factorCatCount() < MIN_CATS) {
            String label = metadata.getNameOfField(factorAIndex());
            if (isTwoRepeat()) {
                label += "|" + metadata.getNameOfField(factorBIndex());
            }
            return ConditionalResponses.TOO_FEW_CATEGORIES(label);
        }

        return ConditionalResponses.SUCCESS;
    }

    @Override
    public void update(final DataRowAdapter dataRow) {
        // Category codes arrive as doubles and are truncated to int indices; they must fall within
        // the category counts used to size the matrix and the test.
        final int responseCatIdx = (int) dataRow.getFieldValueByIndex(responseIndex());
        final int factorCatIdx = getFactorCategory(dataRow);
        // The count comes from the single numerical RESPONSE field, so each row adds this value
        // rather than 1 to its cell.
        final double count = dataRow.getFieldValueByIndex(getCountIndex());

        final double[] record = { responseCatIdx, factorCatIdx, count };

        // Both accumulators receive the same row, so the p-value and the R-squared describe
        // identical data.
        chisquareTest.update(record, true);
        adjR2Matrix.increment(responseCatIdx, factorCatIdx, count);
    }

    @Override
    public ConditionalResponse postUpdate() {
        // Must run after every row has been passed to update; computeStatistics returns the
        // p-value.
        this.pValue = chisquareTest.computeStatistics();
        this.adjustedCountR2 = new AdjustedCountR2(adjR2Matrix, MIN_CATEGORY_COUNT_FOR_R2).getAdjustedCountR2();

        // Significance needs adjusted R-squared above 0.1 plus either p <= 0.05 or R-squared equal
        // to 1.0 under Precision.equals; e.g. R-squared 0.5 with p 0.2 fails, clearing effect size
        // and level, while R-squared 1.0 with p 0.3 passes.
        if (adjustedCountR2 > CHISQUARE_ADJUSTMENT_THRESHOLD
                && (pValue <= 0.05 || Precision.equals(adjustedCountR2, 1.0))) {
            this.effectSize = chisquareTest.getEffectSize();
            log.debug("Factor is significant - pValue={} effectSize={} adjustedCountRSquared={}", pValue,
                    effectSize, adjustedCountR2);
            associationStrengthLevel = getAssociationStrength(adjustedCountR2);
        } else {
            this.effectSize = 0;
            this.associationStrengthLevel = null;
        }

        // Logged for every outcome, so the effect size shown here is read from the test even when
        // the stored value was cleared.
        log.debug("Test complete - p-value={} chi-square={} accuracy={} effect-size={}",
                pValue, chisquareTest.getChiSquare(), chisquareTest.getAccuracy(), chisquareTest.getEffectSize());
        return ConditionalResponses.SUCCESS;
    }

    @Override
    public AnnotationResult<PredictiveStrengthResult.PredictiveStrengthData> buildResult() {
        // The list holds the factor field, plus the second repeat when the repeats are merged, so
        // it has one or two entries.
        List<String> explanatoryNames = new ArrayList<>();
        explanatoryNames.add(metadata.getNameOfField(factorAIndex()));
        if (isTwoRepeat()) {
            explanatoryNames.add(metadata.getNameOfField(factorBIndex()));
        }
        return new PredictiveStrengthResult(new PredictiveStrengthResult.PredictiveStrengthData(
                pValue,
                effectSize,
                adjustedCountR2,
                associationStrengthLevel,
                metadata.getNameOfField(responseIndex()),
                explanatoryNames));
    }

    @Override
    public void decorate(final Decorator decorator, final SuggestedAnnotation annotationSuggestion, final Locale locale) {
        // Builds the decoration from the stored result returned by getResult; the suggestion
        // argument is not used.
        new PredictiveStrengthDecoration(new MessageServiceImpl()).decorate(decorator, getResult(), locale);
    }

    /**
     * Rejects rows whose count is larger than what can be represented by an integer.
     *
     * @param dataRow object containing row information via a MetaDataAdapter.
     * @return {@link ConditionalResponse}
     */
    @Override
    public ConditionalResponse validateDataRow(final DataRowAdapter dataRow) {
        final double count = dataRow.getFieldValueByIndex(getCountIndex());
        if (count > ROWCOUNT_THRESHOLD) {
            return ConditionalResponses.VALUES_ABOVE_THRESHOLD(metadata.getResponseName());
        }
        return ConditionalResponses.SUCCESS;
    }

    private int getFactorCategory(final DataRowAdapter dataRow) {
        if (isTwoRepeat()) {
            // the two repeats are merged into one category index, with the second repeat
            // varying fastest
            final List<Integer> repeats = repeatIndices();
            // Example: if the second repeat has 3 categories, codes (2, 1) map to 2 * 3 + 1 = 7;
            // with 4 first-repeat categories the indices run from 0 to 11, matching
            // factorCatCount's 4 * 3 = 12.
            return (int) dataRow.getFieldValueByIndex(repeats.get(0)) * repeatMergeMultiplier()
                        + (int) dataRow.getFieldValueByIndex(repeats.get(1));
        } else {
            return (int) dataRow.getFieldValueByIndex(factorAIndex());
        }
    }

    /**
     * Thresholds are exclusive: 0.8 gives HIGH, 0.7 gives MEDIUM and 0.35 gives LOW.
     */
    private static ThreeLevelScale getAssociationStrength(final double adjRSquared) {
        if (adjRSquared > 0.7) {
            return ThreeLevelScale.HIGH;
        } else if (adjRSquared > 0.35) {
            return ThreeLevelScale.MEDIUM;
        } else {
            return ThreeLevelScale.LOW;
        }
    }

    private int getCountIndex() {
        // The count field is the RESPONSE-role field of numerical type; anything other than
        // exactly one such field throws.
        final List<Integer> counts = fieldsForRole(FieldRole.RESPONSE, FieldType.NUMERICAL);
        if (counts.size() != 1) {
            throw new IllegalArgumentException(String.format("Expected exactly one explanatory numerical field, got %d", counts.size()));
        }
        return counts.get(0);
    }

    private List<Integer> fieldsForRole(final FieldRole role, final FieldType type) {
        // Keeps the order in which the metadata lists the role's indices, which factorAIndex and
        // responseIndex rely on when they pick the first or second entry.
        return metadata.getFieldIndicesByRole(role).stream()
                .filter(i -> metadata.getFieldType(i) == type)
                .collect(Collectors.toList());
    }

    private boolean isTwoRepeat() {
        // The repeats are merged only with one explanatory; with two, factor A is the second one.
        return repeatIndices().size() == 2 && explanatoryIndices().size() == 1;
    }

    private int repeatMergeMultiplier() {
        // Category count of the second repeat, used as the stride of the first repeat's code in
        // the merged index.
        return metadata.getCountOfFieldCategories(repeatIndices().get(1));
    }

    private int factorAIndex() {
        final List<Integer> explanatories = explanatoryIndices();
        final List<Integer> repeats = repeatIndices();

        // With two explanatory fields the first is the response and the second the factor,
        // whatever repeats exist; with one explanatory field the first repeat is the factor, and
        // it is merged with the second repeat when two repeats are present.
        if (explanatories.size() == 2) {
            return explanatories.get(1);
        }
        else if (explanatories.size() == 1 && repeats.size() == 1) {
            return repeats.get(0);
        }
        else if (explanatories.size() == 1 && repeats.size() == 2) {
            return repeats.get(0);
        }
        else {
            throw new IllegalArgumentException("Unknown state for factor A");
        }
    }

    private int factorBIndex() {
        if (isTwoRepeat()) {
            return repeatIndices().get(1);
        } else {
            throw new IllegalArgumentException("Unknown state for factor B");
        }
    }

    private int responseIndex() {
        final List<Integer> explanatories = explanatoryIndices();
        // The first categorical explanatory field is always the response; no explanatory field, or
        // more than two, throws.
        if (explanatories.size() == 2 || explanatories.size() == 1) {
            return explanatories.get(0);
        } else {
            throw new IllegalArgumentException(String.format("Expected exactly one response categorical field, got %d", explanatories.size()));
        }
    }

    private int responseCatCount() {
        return metadata.getCountOfFieldCategories(responseIndex());
    }

    private int factorCatCount() {
        final List<Integer> explanatories = explanatoryIndices();
        final List<Integer> repeats = repeatIndices();

        if (explanatories.size() == 2) {
            return metadata.getCountOfFieldCategories(explanatories.get(1));
        }
        else if (explanatories.size() == 1 && repeats.size() == 1) {
            return metadata.getCountOfFieldCategories(repeats.get(0));
        }
        else if (explanatories.size() == 1 && repeats.size() == 2) {
            // The merged factor size is the product of both repeat category counts, e.g. 4 * 3 =
            // 12.
            return metadata.getCountOfFieldCategories(repeats.get(0)) * repeatMergeMultiplier();
        }
        else {
            throw new IllegalArgumentException("Unknown state");
        }
    }

    private List<Integer> explanatoryIndices() {
        return fieldsForRole(FieldRole.EXPLANATORY, FieldType.CATEGORICAL);
    }

    private List<Integer> repeatIndices() {
        return fieldsForRole(FieldRole.REPEAT, FieldType.CATEGORICAL);
    }
}
