/*
 * Accumulates per-cell summaries of a continuous target over the category pairs of two factors and
 * uses them to decide whether one factor, both factors or neither explains the target. Each call
 * to update takes one cell's count, mean and sum of squares and stores them in the A-by-B cell
 * matrices. It also folds them into per-category running totals for each factor. postUpdate must
 * run after all rows: it runs a two-way ANOVA on the cells and a one-way ANOVA per factor, then
 * sets the result fields that buildResult and decorate read.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.algorithms.table.OneWayAnova;
import com.ibm.bi.predict.algorithms.table.results.AnovaResult;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.MatrixVectorFactory;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.FieldRole;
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
import com.qualara.ac.acmath.accumstats.InteractTwoFactorsForContTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * This class will produce an annotation where the predictive strength measures will be
 * {@code AdjR2} and {@code PValue}. A two-way ANOVA will have as many as two explanatory
 * variables, with arbitrarily many categories each.
 */
public class TwoWayAnovaAnnotation extends AnnotationImpl<PredictiveStrengthResult.PredictiveStrengthData>{
    private static final Logger log = PredictLoggerFactory.getLogger(TwoWayAnovaAnnotation.class);

    /**
     * Adjusted R² floor: any model reported by postUpdate must exceed 0.1, and the full-model test
     * never passes below it.
     */
    private static final double ADJ_R2_THRESHOLD_VALUE = 0.1;
    /**
     * Share of the best single-factor model's unexplained variance that the full model must add on
     * top of that model's adjusted R².
     */
    private static final double MODEL_IMPROVEMENT_THRESHOLD_VALUE = 0.1;
    /**
     * Inclusive p-value cutoff used by isSignificant, so a p-value of exactly 0.05 counts as
     * significant.
     */
    private static final double SIGNIFICANCE_LEVEL = 0.05;
    /**
     * Each factor needs at least this many categories, as checked in assertPreconditions.
     */
    private static final int MIN_CATS = 2;

    /**
     * These counts fix the sizes of the marginal lists and cell matrices, so the category codes in
     * data rows must lie in 0..count-1.
     */
    private final int factorACategoryCount;
    private final int factorBCategoryCount;
    private final int factorAIndex;
    private final int factorBIndex;
    /**
     * Always holds the two-way ANOVA p-value, even when only a single factor ends up reported.
     */
    private double pValue;
    /**
     * Stays null unless postUpdate selects a model; buildResult treats null as no relationship.
     */
    private ThreeLevelScale strengthLevel;
    private double effectSize;
    private double adjustedRSquared;
    /**
     * Stays an empty immutable list unless postUpdate selects one or both factor indices.
     */
    private List<Integer> significantFactors = Collections.emptyList();

    /**
     * Marginal statistics per category code of each factor, pooled over all categories of the
     * other factor.
     */
    private List<Double> factorACounts;
    private List<Double> factorBCounts;
    private List<Double> factorAMeans;
    private List<Double> factorBMeans;
    private List<Double> factorASumSqrs;
    private List<Double> factorBSumSqrs;
    /**
     * Per-cell statistics, with rows for factor A categories and columns for factor B categories,
     * written directly from each data row.
     */
    private Matrix counts;
    private Matrix means;
    private Matrix sumOfSquares;

    /**
     * A one-arg constructor that calls its super with metadata.
     * @param metadata
     */
    public TwoWayAnovaAnnotation(MetaDataAdapter metadata) {
        super(metadata);
        // Indices must be resolved before category counts are looked up; factorBIndex throws a
        // PredictException for unsupported field layouts.
        factorAIndex = factorAIndex();
        factorBIndex = factorBIndex();
        factorACategoryCount = metadata.getCountOfFieldCategories(factorAIndex);
        factorBCategoryCount = metadata.getCountOfFieldCategories(factorBIndex);

        // Zero-filled, mutable lists, so update can call set(category, ...) on any valid category
        // before that category has been seen.
        factorACounts = new ArrayList<>(Collections.nCopies(factorACategoryCount, 0.0));
        factorBCounts = new ArrayList<>(Collections.nCopies(factorBCategoryCount, 0.0));
        factorAMeans = new ArrayList<>(Collections.nCopies(factorACategoryCount, 0.0));
        factorBMeans = new ArrayList<>(Collections.nCopies(factorBCategoryCount, 0.0));
        factorASumSqrs = new ArrayList<>(Collections.nCopies(factorACategoryCount, 0.0));
        factorBSumSqrs = new ArrayList<>(Collections.nCopies(factorBCategoryCount, 0.0));
        counts = MatrixVectorFactory.makeMatrix(factorACategoryCount, factorBCategoryCount, metadata.rowCount());
        means = MatrixVectorFactory.makeMatrix(factorACategoryCount, factorBCategoryCount, metadata.rowCount());
        sumOfSquares = MatrixVectorFactory.makeMatrix(factorACategoryCount, factorBCategoryCount, metadata.rowCount());

    }

    @Override
    public void update(DataRowAdapter dataRow) {
        // Each row summarises one cell: the target value is stored as the cell mean, alongside the
        // cell's row count and sum of squares.
        double value = dataRow.getTargetValue();
        double cellFrequency = dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT);
        double sumSquares = dataRow.getTargetStatistic(StatisticsMap.StatisticName.SUM_OF_SQUARES);

        int factorACategory = (int) dataRow.getFieldValueByIndex(factorAIndex);
        int factorBCategory = (int) dataRow.getFieldValueByIndex(factorBIndex);

        // Counts are computed first because updateMean divides by the new running total that
        // includes this cell.
        double factorACount = updateCount(dataRow, factorAIndex);
        double factorBCount = updateCount(dataRow, factorBIndex);
        factorACounts.set(factorACategory, factorACount);
        factorBCounts.set(factorBCategory, factorBCount);

        // Old means are read before the lists are overwritten, because updateSumOfSquares needs
        // both the old and the new mean.
        double prevFactorAMean = factorAMeans.get(factorACategory);
        double prevFactorBMean = factorBMeans.get(factorBCategory);
        double newFactorAMean = updateMean(dataRow, factorAIndex, factorACount);
        double newFactorBMean = updateMean(dataRow, factorBIndex, factorBCount);
        factorAMeans.set(factorACategory, newFactorAMean);
        factorBMeans.set(factorBCategory, newFactorBMean);

        // Merges this cell's sum of squares into the category's pooled sum of squares, using the
        // old and new means.
        factorASumSqrs.set(factorACategory, updateSumOfSquares(dataRow, factorAIndex, prevFactorAMean, newFactorAMean));
        factorBSumSqrs.set(factorBCategory, updateSumOfSquares(dataRow, factorBIndex, prevFactorBMean, newFactorBMean));

        // Cells are set, not added, so a second row for the same category pair replaces the cell
        // values while the marginals still add it again.
        means.setValue(factorACategory, factorBCategory, value);
        counts.setValue(factorACategory, factorBCategory, cellFrequency);
        sumOfSquares.setValue(factorACategory, factorBCategory, sumSquares);
    }

    @Override
    public ConditionalResponse assertPreconditions() {
       // Reads the category counts from metadata again; these are the same values the constructor
       // used to size the accumulators.
       if (metadata.getCountOfFieldCategories(factorAIndex) < MIN_CATS) {
            return ConditionalResponses.TOO_FEW_CATEGORIES(metadata.getNameOfField(factorAIndex));
        }
        if (metadata.getCountOfFieldCategories(factorBIndex) < MIN_CATS) {
            return ConditionalResponses.TOO_FEW_CATEGORIES(metadata.getNameOfField(factorBIndex));
        }
        return ConditionalResponses.SUCCESS;
    }

    /**
     * Runs the two-way ANOVA and a one-way ANOVA for each factor on the accumulated
     * data, and determines the effect size, adjusted R^2, strength level and the
     * significant factors used for building the annotation result.
     *
     * @return A message indicating success or a problem with the analysis.
     */
    @Override
    public ConditionalResponse postUpdate() {
        log.perfStart();
        log.perfLog("Executing post-update of TwoWayAnovaAnnotation");

        AnovaResult twoWayResult = runTwoWayAnova();
        pValue = twoWayResult.pValue;
        log.perfLog("Computed two-way ANOVA");

        log.perfLog("Computing one-way ANOVA for factors");  
        // The one-way ANOVAs use the pooled marginal means, counts and sums of squares, not the
        // cell matrices.
        OneWayAnova factorAAnova = new OneWayAnova(factorAMeans, factorACounts, factorASumSqrs);
        AnovaResult anovaAResult = factorAAnova.compute();
        log.perfLog("Computed one-way ANOVA for factor A");  
        
        OneWayAnova factorBAnova = new OneWayAnova(factorBMeans, factorBCounts, factorBSumSqrs);
        AnovaResult anovaBResult = factorBAnova.compute();
        log.perfLog("Computed one-way ANOVA for factor B");  

        double fullModelAdjR2 = twoWayResult.adjustedRSquared;
        double mainEffectModelAAdjR2 = factorAAnova.getAdjustedRSquared();
        double mainEffectModelBAdjR2 = factorBAnova.getAdjustedRSquared();
        // The best single-factor adjusted R² is the baseline the two-factor model has to beat.
        double maxMainEffectAdjR2 = Math.max(mainEffectModelAAdjR2, mainEffectModelBAdjR2);
        
        // Example: if the best main effect is 0.30, the full model needs an adjusted R² above 0.30
        // + 0.1 × 0.70 = 0.37 and p ≤ 0.05 to report both factors.
        if (isFullModelBetterThanFactorModel(fullModelAdjR2, maxMainEffectAdjR2) && isSignificant(pValue)) {
            effectSize = twoWayResult.effectSize;
            adjustedRSquared = fullModelAdjR2;
            strengthLevel = calculateStrengthLevel(adjustedRSquared);
            significantFactors = Arrays.asList(factorAIndex, factorBIndex);
        }
        else if (maxMainEffectAdjR2 <= ADJ_R2_THRESHOLD_VALUE){
            // No annotation generated.
        }
        else
        {
            // Reached only when the full model was not chosen and the best single factor's
            // adjusted R² exceeds 0.1.
            if(anovaAResult.hasPredictiveRelationship() || anovaBResult.hasPredictiveRelationship()){
                if(anovaAResult.hasPredictiveRelationship() || anovaBResult.hasPredictiveRelationship()){
                    OneWayAnova significantFactor;
                    int factorIdx;
                    // Factor A is taken whenever it shows a relationship, whatever factor B's
                    // adjusted R² is.
                    if (anovaAResult.hasPredictiveRelationship()) {
                        factorIdx = factorAIndex;
                        significantFactor = factorAAnova;
                    } else {
                        factorIdx = factorBIndex;
                        significantFactor = factorBAnova;
                    }
                
                    // The chosen factor must itself clear the 0.1 floor; otherwise no strength
                    // level is set and buildResult returns no relationship.
                    if (significantFactor.getAdjustedRSquared() > ADJ_R2_THRESHOLD_VALUE){
                    effectSize = significantFactor.getEffectSize();
                    adjustedRSquared = significantFactor.getAdjustedRSquared();
                    strengthLevel = calculateStrengthLevel(adjustedRSquared);
                    significantFactors = Arrays.asList(factorIdx);
                    }
                }
            }
        }
        log.perfStop("Finished Two-way ANOVA");
        return ConditionalResponses.SUCCESS;
    }

    /**
     * Builds the final result from the computed values.
     *
     * If no strength level was determined, a no-relationship result for both factors is returned.
     *
     * @return The annotation result
     */
    @Override
    public AnnotationResult<PredictiveStrengthResult.PredictiveStrengthData> buildResult() {
        // With no strength level, effectSize is still 0.0 unless it was set earlier, and both
        // factor names are reported.
        if (strengthLevel == null) {
            return PredictiveStrengthResult.noRelationshipResult(pValue,
                    effectSize,
                    metadata.getResponseName(),
                    getFactorNames());
        }

        // Turns the chosen field indices into field names, keeping A before B when both are
        // present.
        List<String> significantFactorNames = significantFactors.stream().map(metadata::getNameOfField).collect(Collectors.toList());

        return new PredictiveStrengthResult(new PredictiveStrengthResult.PredictiveStrengthData(
                pValue,
                effectSize,
                adjustedRSquared,
                strengthLevel,
                metadata.getResponseName(),
                significantFactorNames));
    }

    @Override
    public void decorate(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale) {
        AnnotationResult<PredictiveStrengthResult.PredictiveStrengthData> result = getResult();
        // Results with no content are left undecorated.
        if (!result.isEmpty()) {
            new PredictiveStrengthDecoration(new MessageServiceImpl()).decorate(decorator, result, locale);
        }
    }

    /**
     * Incremental weighted mean: old + (n / N) × (cellMean − old). Example: an old mean of 10 with
     * 2 rows, plus a cell of 3 rows with mean 20, gives N = 5 and 10 + 0.6 × 10 = 16.
     */
    private double updateMean(DataRowAdapter dataRow, int axis, double factorCount) {
        int factorIndex = (int) dataRow.getFieldValueByIndex(axis);
        double cellFrequency = dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT);
        double value = dataRow.getTargetValue();
        List<Double> factorMeans = ((axis == factorAIndex) ? factorAMeans : factorBMeans);
        double prevFactorAMean = factorMeans.get(factorIndex);
        return prevFactorAMean + (cellFrequency / factorCount) * (value - prevFactorAMean);
    }

    /**
     * Returns the category's running row count plus this cell's row count; the caller stores it.
     */
    private double updateCount(DataRowAdapter dataRow, int axis) {
        int factorIndex = (int) dataRow.getFieldValueByIndex(axis);
        double cellFrequency = dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT);

        List<Double> factorCounts = ((axis == factorAIndex) ? factorACounts : factorBCounts);
        return factorCounts.get(factorIndex) + cellFrequency;
    }

    /**
     * Pooled sum of squares = cell SS + old SS + n × (cellMean − oldMean) × (cellMean − newMean).
     * Example: old SS 4 (mean 10, 2 rows) and cell SS 6 (mean 20, 3 rows, new mean 16) give 6 + 4
     * + 3 × 10 × 4 = 130.
     */
    private double updateSumOfSquares(DataRowAdapter dataRow, int axis, double prevFactorMean, double newFactorMean) {
        int factorIndex = (int) dataRow.getFieldValueByIndex(axis);
        double sumSquares = dataRow.getTargetStatistic(StatisticsMap.StatisticName.SUM_OF_SQUARES);
        double cellFrequency = dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT);
        double value = dataRow.getTargetValue();

        List<Double> factorSumSqrs = ((axis == factorAIndex) ? factorASumSqrs : factorBSumSqrs);
        double factorSumSqr = factorSumSqrs.get(factorIndex);
        return sumSquares + (factorSumSqr +
                cellFrequency * (value - prevFactorMean) * (value - newFactorMean));
    }


    private AnovaResult runTwoWayAnova() {
        // The summed cell counts are truncated to an int.
        int totalRowCount = (int)counts.sum();
        // The cell matrices are flattened to vectors together with the two category counts to
        // build the two-factor computation.
        InteractTwoFactorsForContTarget twoWayAnova =
                new InteractTwoFactorsForContTarget(factorACategoryCount, factorBCategoryCount, counts.getDataAsVector(),
                        means.getDataAsVector(), sumOfSquares.getDataAsVector(), totalRowCount, 0, totalRowCount, totalRowCount);
        twoWayAnova.computeStatistics();

        // A missing p-value becomes 1, so isSignificant rejects it and the full model cannot be
        // chosen.
        double returnedPValue = NumericUtils.isMissingValue(twoWayAnova.getPValue()) ? 1 :
                twoWayAnova.getPValue();
        
        return new AnovaResult(returnedPValue, twoWayAnova.getEffectSize(),
                twoWayAnova.getFitMeasure(), twoWayAnova.getFStat(),
                calculateStrengthLevel(twoWayAnova.getFitMeasure()));
    }


    /**
     * This method is the deciding factor for whether a two-way anova
     * has detected a significant result. This value is used to detect
     * if a detected effect can be trusted or not
     * @param pValue
     * @return true if pValue passes the threshold for this predicate,
     * false otherwise
     */
    private static boolean isSignificant(double pValue) {
        // Inclusive comparison against the 0.05 cutoff.
        return pValue <= SIGNIFICANCE_LEVEL;
    }

    /**
     * Determines whether there is enough evidence to conclude that the full model
     * is better than either of the factor models. If this method declares a full
     * model victorious, then we have strong evidence of interaction between the
     * factors.
     * @param fullModelAdjR2
     * @param maxMainEffectAdjR2
     * @return true {@code fullModelAdjR2 > Math.max(ADJ_R2_THRESHOLD_VALUE, maxMainEffectAdjR2 + MODEL_IMPROVEMENT_THRESHOLD_VALUE * (1 - maxMainEffectAdjR2))}
     * , false otherwise
     */
    private static boolean isFullModelBetterThanFactorModel(double fullModelAdjR2, double maxMainEffectAdjR2) {
        // The required gain shrinks as the baseline grows. With a baseline of 0.8 the full model
        // needs more than 0.82; with a baseline of 0 it needs more than 0.1.
        return fullModelAdjR2 > Math.max(ADJ_R2_THRESHOLD_VALUE,
                maxMainEffectAdjR2 + MODEL_IMPROVEMENT_THRESHOLD_VALUE * (1 - maxMainEffectAdjR2));
    }

    /**
     * Maps an adjusted R^2 value to a strength level using fixed cutoff points.
     * @param adjRSquared
     * @return the strength level
     */
    private static ThreeLevelScale calculateStrengthLevel(double adjRSquared) {
        // Cutoffs are inclusive at the top: 0.35 maps to LOW, 0.5 to MEDIUM, 0.70 to MEDIUM, and
        // 0.71 to HIGH.
        if (adjRSquared <= 0.35) {
            return ThreeLevelScale.LOW;
        }
        else if (adjRSquared <= 0.70) {
            return ThreeLevelScale.MEDIUM;
        }
        else {
            return ThreeLevelScale.HIGH;
        }
    }

    /**
     * Both names are returned in factor A, factor B order for the no-relationship result.
     */
    private List<String> getFactorNames() {
        return Arrays.asList(metadata.getNameOfField(factorAIndex), metadata.getNameOfField(factorBIndex));
    }

    private int factorAIndex() {
        // Takes the first explanatory field; an empty explanatory list makes get(0) throw.
        return metadata.getExplanatoryFieldIndices().get(0);
    }

    private int factorBIndex() {
        List<Integer> explanatoryIndices = metadata.getExplanatoryFieldIndices();
        List<Integer> groupIndices = metadata.getFieldIndicesByRole(FieldRole.GROUP);
        // Accepts exactly two explanatory fields, or one explanatory field plus one group field
        // used as factor B; every other layout throws.
        if (explanatoryIndices.size() == 2) {
            return explanatoryIndices.get(1);
        } else if (explanatoryIndices.size() == 1 && groupIndices.size() == 1) {
            return groupIndices.get(0);
        } else {
            throw new PredictException("Unknown state. Expected 2 explanatory fields or 1 explanatory, 1 group");
        }
    }
}
