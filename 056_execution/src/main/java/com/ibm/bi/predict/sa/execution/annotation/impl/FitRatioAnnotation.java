/*
 * Tests whether a numeric target depends on one explanatory value by fitting a regression over the
 * rows and judging its F-test p-value and adjusted R-squared. The caller passes every row to
 * update, which stores the target, explanatory value, row count and optional group code and weight
 * in arrays indexed by the row's position. postUpdate then fits the model and sets the shared
 * pValue, adjustedRSquared, effectSize and associationStrengthLevel fields, which buildResult
 * later reads. assertPreconditions asks for at least three rows, and each row is checked
 * separately by validateDataRow.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.algorithms.regression.Regression;
import com.ibm.bi.predict.algorithms.regression.RegressionFields;
import com.ibm.bi.predict.algorithms.regression.RegressionSelector;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.InvalidDataException;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.DataRowValidator;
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
import com.ibm.bi.predict.sa.execution.utils.RegressionFitUtils;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;

public class FitRatioAnnotation extends AnnotationImpl<PredictiveStrengthResult.PredictiveStrengthData>
            implements DataRowValidator{

    private static final Logger log = PredictLoggerFactory.getLogger(FitRatioAnnotation.class);
    private static final double MINIMUM_R2 = 0.1;
    private static final int MAX_REGRESSION_DEGREE = 2;
    private static final int RESTRICTED_MAX_REGRESSION_DEGREE = 1;
    private static final int MIN_NUM_ROWS = 3;
    private static final int MIN_NUM_ROWS_QUADRATIC = 4;

    private static final int MIN_GROUP_SIZE = 2;
    private static final int MAX_GROUP_SIZE = 3;

    /**
     * Present only when the metadata has a GROUP field that is categorical with two or three
     * categories; otherwise grouping is left out of the regression entirely.
     */
    private final Optional<Integer> groupIndex;
    private final Optional<Integer> weightIndex;

    /**
     * Each array has one slot per metadata row, filled at the row's own index; a slot whose row is
     * never passed to update stays 0.0.
     */
    private final double[] targetValues;
    private final double[] inputValues;
    private final double[] rowCounts;
    /**
     * Has length zero when the matching role is absent, and is then never read, since postUpdate
     * attaches it only when the index is present.
     */
    private final double[] groups;
    private final double[] weights;

    /**
     * Maps each raw group value to a dense code in order of first appearance; codedIndex is the
     * next code to hand out.
     */
    private Map<Integer, Integer> coded  = new HashMap<>();
    private int codedIndex = 0;

    /**
     * Set only when the fit is judged significant. Otherwise it stays null and effectSize stays
     * 0.0 in the built result, unless an earlier postUpdate set them.
     */
    private ThreeLevelScale associationStrengthLevel;
    private double pValue;
    private double effectSize;
    private double adjustedRSquared;

    public FitRatioAnnotation(MetaDataAdapter metaData){
        super(metaData);
        targetValues = new double[metadata.rowCount()];
        inputValues = new double[metadata.rowCount()];
        rowCounts = new double[metadata.rowCount()];
        groupIndex = getGroupIndex();
        weightIndex = metadata.getIndexByRole(FieldRole.WEIGHT);
        groups = (groupIndex.isPresent())  ? new double[metadata.rowCount()] : new double[0];
        weights = (weightIndex.isPresent()) ? new double[metadata.rowCount()] : new double[0];
    }


    @Override
    public ConditionalResponse assertPreconditions() {
        if (metadata.rowCount() < MIN_NUM_ROWS)
            return ConditionalResponses.TOO_FEW_RECORDS;
        else
            return ConditionalResponses.SUCCESS;
    }

    @Override
    public void update(DataRowAdapter dataRow){
        double targetValue = dataRow.getTargetValue();
        double inputValue = dataRow.getExplanatoryValue();
        double rowCount = dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT);

        targetValues[dataRow.getDataRowIndex()] = targetValue;
        inputValues[dataRow.getDataRowIndex()] = inputValue;
        rowCounts[dataRow.getDataRowIndex()] = rowCount;

        // Group values are replaced by their dense codes, so raw values 5, 2, 5, 7 are stored as
        // 0, 1, 0, 2.
        groupIndex.ifPresent(i -> groups[dataRow.getDataRowIndex()] = getCodedGroupIndex(dataRow, i));
        weightIndex.ifPresent(i -> weights[dataRow.getDataRowIndex()] = dataRow.getFieldValueByIndex(i));
    }

    @Override
    public ConditionalResponse postUpdate() {
        RegressionFields f = new RegressionFields(targetValues, inputValues, rowCounts);
        groupIndex.ifPresent(i -> f.withGroups(groups));
        weightIndex.ifPresent(i -> f.withWeights(weights));

        try {
            // The degree cap is 2 with four or more rows and 1 below that, so a three-row dataset
            // is only ever fitted with a straight line.
            Regression regression = RegressionSelector.findBestFit(f, getMaxRegressionDegree());

            pValue = computePValue(regression);
            adjustedRSquared = regression.adjustedRSquared();

            // The negated comparisons make a NaN p-value or R-squared fail the test too. Example:
            // pValue 0.03 with adjustedRSquared 0.5 passes and is rated MEDIUM, while pValue 0.03
            // with adjustedRSquared 0.08 does not pass.
            if (NumericUtils.isMissingValue(pValue)
                    || !(pValue <= 0.05)
                    || !(adjustedRSquared > MINIMUM_R2)) {

                log.debug("Predictive strength relationship was not significant - pValue={}", pValue);

            } else {
                effectSize = regression.etaSquared();
                associationStrengthLevel = getAssociationStrength(adjustedRSquared);

                log.debug("Found significant predictive strength relationship - pValue={} effectSize={}",
                        pValue, effectSize);
            }

            // A non-significant fit still succeeds; it only leaves effectSize and the strength
            // level unset.
            return ConditionalResponses.SUCCESS;

        } catch (InvalidDataException e) {
            // Only InvalidDataException is turned into a response here; any other exception from
            // fitting propagates to the caller.
            log.error("Attempted to build regression model with invalid data", e);
            return ConditionalResponses.INVALID_FIELD_UNSPECIFIED();
        }
    }

    @Override
    public AnnotationResult<PredictiveStrengthResult.PredictiveStrengthData> buildResult() {
        return new PredictiveStrengthResult(new PredictiveStrengthResult.PredictiveStrengthData(
                pValue,
                effectSize,
                adjustedRSquared,
                associationStrengthLevel,
                metadata.getResponseName(),
                metadata.getNameOfFirstExplanatoryField())
        );
    }

    @Override
    public void decorate(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale) {
        new PredictiveStrengthDecoration(new MessageServiceImpl()).decorate(decorator, getResult(), locale);
    }

    @Override
    public ConditionalResponse validateDataRow(DataRowAdapter dataRow) {
        return RegressionFitUtils.validateDataRow(dataRow, weightIndex, metadata);
    }


    private int getMaxRegressionDegree(){
        return (metadata.rowCount() >= MIN_NUM_ROWS_QUADRATIC) ? MAX_REGRESSION_DEGREE : RESTRICTED_MAX_REGRESSION_DEGREE;
    }

    private double computePValue(Regression regression){
        // A near-zero error sum makes the F ratio blow up, and zero predictors leave no regression
        // degrees of freedom, so these cases are settled from the sums of squares instead of the F
        // distribution.
        if ((regression.getErrorSumSquares() < 1e-12) || (regression.getNumOfPredictors() <= 0)) {

            //if there is no error and the regression sum of squares is not zero,
            //give a p-value of 0
            if (regression.getRegressionSumSquares() >= 1e-12)
                return 0;
            //otherwise, both error and regression sums of squares are close to zero, which means the result isn't significant
            return Double.NaN;

        } else {
            double meanSquareRegression = regression.getMeanSquaredRegression();
            double meanSquareError = regression.getMeanSquaredError();
            double fStat = meanSquareRegression / meanSquareError;
            double dfR = regression.getDegreesOfFreedomRegression();
            double dfE = regression.getDegreesOfFreedomError();
            // A NaN F ratio, such as 0/0, gives a CDF of 0 and so a p-value of 1. Example: F = 4
            // with 1 and 10 degrees of freedom gives a CDF near 0.927 and a p-value near 0.073.
            double cdfF = !Double.isNaN(fStat) ? DistributionFunctions.cdfF(fStat, dfR, dfE) : 0;
            // This also writes the pValue field directly; postUpdate then assigns the same
            // returned value to it.
            pValue = 1 - cdfF;

            log.debug("Completed determination of predictive strength - pValue={} " +
                      "meanSquareRegression={} meanSquareError={} adjustedR2={}",
                        pValue, meanSquareRegression, meanSquareError, regression.adjustedRSquared());

            return pValue;
        }
    }

    /**
     * Bands are closed at the top: 0.35 rates LOW, 0.36 MEDIUM, 0.7 MEDIUM and 0.71 HIGH. Since
     * postUpdate calls this only above 0.1, LOW in practice covers values just above 0.1 up to
     * 0.35.
     */
    private ThreeLevelScale getAssociationStrength(double adjRSquared) {
        ThreeLevelScale associationStrength;
        if (adjRSquared <= 0.35) {
            associationStrength = ThreeLevelScale.LOW;
        } else if (adjRSquared <= 0.7) {
            associationStrength = ThreeLevelScale.MEDIUM;
        } else {
            associationStrength = ThreeLevelScale.HIGH;
        }
        return associationStrength;
    }

    /**
     * Runs in the constructor before the groups array is sized, so the same filtered index decides
     * both that array's length and whether update codes groups.
     */
    private Optional<Integer> getGroupIndex(){
        return metadata.getIndexByRole(FieldRole.GROUP)
                .filter(this::groupIsCategorical)
                .filter(this::validNumOfCategories);
    }

    private boolean groupIsCategorical(int groupIndex){
        return metadata.getFieldType(groupIndex) == FieldType.CATEGORICAL;
    }

    private boolean validNumOfCategories(int groupIndex){
        // Accepts the group field only with two or three categories; if no category count is
        // available, the field is rejected.
        return metadata.getCountOfCategoriesByRole(FieldRole.GROUP).filter(
                numCategories -> (numCategories <= MAX_GROUP_SIZE) && (numCategories >= MIN_GROUP_SIZE)).isPresent();
    }

    private double getCodedGroupIndex(DataRowAdapter dataRow, int groupIndex) {
        // The value is truncated to int before lookup, so 2.0 and 2.9 share a code.
        int index = (int) dataRow.getFieldValueByIndex(groupIndex);
        if (!coded.containsKey(index)) {
            coded.put(index, codedIndex);
            codedIndex++;
        }
        return coded.get(index);
    }
}
