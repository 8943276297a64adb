/*
 * Fits a polynomial of a numerical response on one explanatory field, with an optional categorical
 * group and an optional weight, and turns the fit into one coefficient vector and equation per
 * group category. update copies each row's target, explanatory value, row count, coded group and
 * weight into arrays indexed by the row's index. postUpdate hands these arrays to
 * RegressionSelector, then rounds, splits and converts the solution and rates the adjusted
 * R-squared. buildResult and decorate read only what postUpdate stored, and a failed fit leaves
 * coefficients null so both produce nothing. Group codes are assigned in update in first-seen
 * order and reused when splitting coefficients and naming results.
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
import com.ibm.bi.predict.sa.execution.annotation.decorations.FitLineDecoration;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.EquationBuilder;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.StatisticsMap;
import com.ibm.bi.predict.sa.execution.annotation.impl.types.LineEquation;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.EmptyResult;
import com.ibm.bi.predict.sa.execution.annotation.result.FitLineResult;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.sa.execution.utils.RegressionFitUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.util.Precision;

/**
 * Builds a model, conditionally stratified by a categorical group, to predict a numerical response field.
 * The model is a linear or quadratic regression model depending on the number of rows
 * of data provided to the annotation.
 *
 */
public class FitLineAnnotation extends AnnotationImpl<List<FitLineResult.FitLineData>> implements DataRowValidator {

    private static final Logger log = PredictLoggerFactory.getLogger(FitLineAnnotation.class);

    /**
     * Degree ceiling when at least MIN_NUM_ROWS_QUADRATIC rows exist;
     * RESTRICTED_MAX_REGRESSION_DEGREE applies below that.
     */
    private static final int MAX_REGRESSION_DEGREE = 2;
    private static final int RESTRICTED_MAX_REGRESSION_DEGREE = 1;
    /**
     * Inclusive bounds on the group's category count; outside them the group is dropped and a
     * single ungrouped line is fitted.
     */
    private static final int MAX_GROUP_SIZE = 3;
    private static final int MIN_GROUP_SIZE = 2;
    /**
     * Fewer rows than this fail assertPreconditions with TOO_FEW_RECORDS, so the linear case
     * starts at exactly 3 rows.
     */
    private static final int MIN_NUM_ROWS = 3;
    private static final int MIN_NUM_ROWS_QUADRATIC = 4;
    /**
     * Coefficients this close to zero become exactly 0; all others are rounded to
     * ROUNDING_NUM_DECIMAL_PLACES places.
     */
    private static final double ZERO_THRESHOLD = 1.e-12;
    private static final int ROUNDING_NUM_DECIMAL_PLACES = 12;

    /**
     * Empty when no GROUP field exists or it fails the type and category-count filters;
     * weightIndex is empty when no WEIGHT field exists.
     */
    private final Optional<Integer> groupIndex;
    private final Optional<Integer> weightIndex;
    /**
     * Parallel arrays sized to metadata.rowCount() and indexed by each row's data-row index; a row
     * that is never updated leaves 0.0 in every array.
     */
    private final double[] targetValues;
    private final double[] inputValues;
    private final double[] rowCounts;
    /**
     * Zero-length unless the matching optional index is present, so they are only written and
     * passed on when that field exists.
     */
    private final double[] groups;
    private final double[] weights;
    private Map<Integer, Integer> coded = new HashMap<>();      // key is group's category value
    // names and identifiers must be assigned to the group's coded value (0, 1 or 2)
    private Map<Integer, String> categoryNames = new HashMap<>();
    private Map<Integer, String> categoryIdentifiers = new HashMap<>();
    /**
     * Next code to hand out; it equals coded.size() after every assignment.
     */
    private int codedIndex = 0;

    private ThreeLevelScale associationStrengthLevel;
    /**
     * Null until postUpdate succeeds; buildResult treats null as an empty result.
     */
    private List<Double[]> coefficients;
    /**
     * Kept in the same order as coefficients, so index i of both lists refers to the same group
     * code.
     */
    private List<LineEquation> equations;
    private double adjustedRSquared;

    public FitLineAnnotation(final MetaDataAdapter metadata) {
        super(metadata);
        targetValues = new double[metadata.rowCount()];
        inputValues = new double[metadata.rowCount()];
        rowCounts = new double[metadata.rowCount()];
        groupIndex = getGroupIndex();
        weightIndex = metadata.getIndexByRole(FieldRole.WEIGHT);
        groups = groupIndex.isPresent() ? new double[metadata.rowCount()] : new double[0];
        weights = weightIndex.isPresent() ? new double[metadata.rowCount()] : new double[0];
    }

    @Override
    public ConditionalResponse assertPreconditions() {
        if (metadata.rowCount() < MIN_NUM_ROWS) {
            return ConditionalResponses.TOO_FEW_RECORDS;
        }
        return ConditionalResponses.SUCCESS;
    }

    @Override
    public void update(final DataRowAdapter dataRow) {
        final double targetValue = dataRow.getTargetValue();
        final double inputValue = dataRow.getExplanatoryValue();
        final double rowCount = dataRow.getTargetStatistic(StatisticsMap.StatisticName.ROW_COUNT);

        // A data-row index at or beyond rowCount() throws ArrayIndexOutOfBoundsException, since
        // the arrays were sized once in the constructor.
        targetValues[dataRow.getDataRowIndex()] = targetValue;
        inputValues[dataRow.getDataRowIndex()] = inputValue;
        rowCounts[dataRow.getDataRowIndex()] = rowCount;

        // The group is stored as its coded value 0, 1 or 2, not as the raw category value.
        groupIndex.ifPresent(i -> groups[dataRow.getDataRowIndex()] = getCodedGroupIndex(dataRow, i));
        weightIndex.ifPresent(i -> weights[dataRow.getDataRowIndex()] = dataRow.getFieldValueByIndex(i));
    }

    @Override
    public ConditionalResponse postUpdate() {
        // Groups and weights are attached only when present, so otherwise the regression sees the
        // ungrouped, unweighted form.
        RegressionFields f = new RegressionFields(targetValues, inputValues, rowCounts);
        groupIndex.ifPresent(i -> f.withGroups(groups));
        weightIndex.ifPresent(i -> f.withWeights(weights));
        try {
            // Tries degrees up to the limit from getMaxRegressionDegree and returns the chosen
            // fit; its degree then drives coefficient splitting and equation building.
            Regression regression = RegressionSelector.findBestFit(f, getMaxRegressionDegree());
            coefficients = getCoefficients(regression);
            equations = buildEquations(coefficients, regression.degree());
            adjustedRSquared = regression.adjustedRSquared();
            associationStrengthLevel = getAssociationStrength(adjustedRSquared);
            return ConditionalResponses.SUCCESS;
        } catch (InvalidDataException e) {
            log.error("Attempted to build regression model with invalid data", e);
            return ConditionalResponses.INVALID_FIELD_UNSPECIFIED();
        }
    }

    @Override
    public AnnotationResult<List<FitLineResult.FitLineData>> buildResult() {
        if (coefficients == null) {
            return new EmptyResult<>();
        }
        List<FitLineResult.FitLineData> fitLineResults = new ArrayList<>();
        for (int i = 0; i < coefficients.size(); i++) {
            // Category names are attached only when the fit is grouped and the solution was split
            // into several vectors; a single vector gets the ungrouped constructor. Index i is the
            // coded group value, so categoryNames.get(i) names the category that produced vector
            // i.
            if (groupIndex.isPresent() && coefficients.size() > 1) {
                String groupName = metadata.getNameOfField(groupIndex.get().intValue());
                fitLineResults.add(new FitLineResult.FitLineData(
                        ArrayUtils.toPrimitive(coefficients.get(i)),
                        equations.get(i),
                        adjustedRSquared,
                        categoryNames.get(i),
                        categoryIdentifiers.get(i),
                        groupName,
                        associationStrengthLevel,
                        metadata.getResponseName(),
                        metadata.getNameOfExplanatoryField(0)));
            } else {
                fitLineResults.add(new FitLineResult.FitLineData(
                        ArrayUtils.toPrimitive(coefficients.get(i)),
                        equations.get(i),
                        adjustedRSquared,
                        associationStrengthLevel,
                        metadata.getResponseName(),
                        metadata.getNameOfExplanatoryField(0)));
            }
        }
        return new FitLineResult(fitLineResults);
    }

    @Override
    public void decorate(final Decorator decorator, final SuggestedAnnotation annotationSuggestion, final Locale locale) {
        AnnotationResult<List<FitLineResult.FitLineData>> result = getResult();
        // An empty result, which comes from a failed fit, adds no decoration.
        if (!result.isEmpty()) {
            int responseIndex = annotationSuggestion.indexOfTarget;
            new FitLineDecoration(responseIndex, new MessageServiceImpl()).decorate(decorator, result, locale);
        }
    }

    @Override
    public ConditionalResponse validateDataRow(final DataRowAdapter dataRow) {
        // Delegates to RegressionFitUtils, passing the optional weight index along with the row.
        return RegressionFitUtils.validateDataRow(dataRow, weightIndex, metadata);
    }

    private int getMaxRegressionDegree() {
        if (metadata.rowCount() >= MIN_NUM_ROWS_QUADRATIC) {
            return MAX_REGRESSION_DEGREE;
        } else {
            /**
             * With 3 rows or less, linear regression is attempted.
             */
            return RESTRICTED_MAX_REGRESSION_DEGREE;
        }
    }

    private Optional<Integer> getGroupIndex() {
        // Both filters must pass: the GROUP field must be categorical and the GROUP role must
        // report 2 or 3 categories; otherwise the fit runs ungrouped.
        return metadata.getIndexByRole(FieldRole.GROUP)
                .filter(this::groupIsCategorical)
                .filter(this::validNumOfCategories);
    }

    private List<Double[]> getCoefficients(final Regression regression) {
        // Rounding happens before splitting, so formatCoefficients sums values already cleaned by
        // checkNearZeroness and then cleans the sums again.
        double[] solutionCoefficients = checkNearZeroness(regression.solve());
        // if dataRow is grouped into categories, more than the regression degree
        // number of coefficients is generated
        if (groupIndex.isPresent() && regression.numberOfParameters() > regression.degree()) {
            // Splits when the fit is grouped and the solver returned more parameters than the
            // degree; otherwise the whole solution becomes one vector in a one-element list.
            return formatCoefficients(solutionCoefficients, regression.degree());
        } else {
            return Arrays.<Double[]>asList(ArrayUtils.toObject(solutionCoefficients));
        }
    }

    private static double[] checkNearZeroness(final double[] coefficients) {
        final double[] formatted = new double[coefficients.length];
        for (int i = 0; i < coefficients.length; i++) {
            // Example: 3e-13 becomes 0.0, while 1.23456789012345 rounds to 1.234567890123.
            if (NumericUtils.equals(coefficients[i], 0., ZERO_THRESHOLD)) {
                formatted[i] = 0.;
            } else {
                formatted[i] = Precision.round(coefficients[i], ROUNDING_NUM_DECIMAL_PLACES);
            }
        }
        return formatted;
    }

    private double getCodedGroupIndex(final DataRowAdapter dataRow, final int groupIndex) {
        // Category values are truncated to int; a value seen for the first time gets the next
        // code, and its name and identifier are stored under that code. Example: values 5, 2, 5, 7
        // in that order are coded 0, 1, 0, 2.
        int index = (int)dataRow.getFieldValueByIndex(groupIndex);
        if (!coded.containsKey(index)) {
            coded.put(index, codedIndex);
            categoryNames.put(codedIndex, metadata.getCategoryNameForField(groupIndex, index));
            categoryIdentifiers.put(codedIndex, metadata.getCategoryIdentifierForField(groupIndex, index));
            codedIndex++;
        }
        return (double)coded.get(index);
    }

    /**
     * Combines the coefficients produced by the regression into one coefficient vector per group category.
     * The separated coefficients of each category are summed by term, i.e. by their position modulo
     * degree + 1, so that each category's dummy-variable coefficients are added to the baseline ones.
     * Near-zero results are set to zero, the rest are rounded.
     *
     * @param coefficients in the original coefficient vector
     * @param degree of the polynomial, needed for separation and binning of coefficients
     * @return list of separated coefficients
     */
    private List<Double[]> formatCoefficients(final double[] coefficients, final int degree) {
        final List<Double[]> separatedCoefficients = separateCoefficients(coefficients, degree);
        int numCoefficients = degree + 1;
        return separatedCoefficients.stream()
                .map(coeff -> {
                    double[] c = new double[numCoefficients];
                    for (int i = 0; i < coeff.length; i++) {
                        // Example with degree 1 and a category list [b0, b1, d0, d1]: positions 2
                        // and 3 fold onto 0 and 1, giving [b0 + d0, b1 + d1]; the first category's
                        // list is just [b0, b1].
                        c[i % numCoefficients] += coeff[i];
                    }
                    for (int i = 0; i < c.length; i++) {
                        // Unlike checkNearZeroness, this uses a strict Math.abs test against the
                        // same threshold.
                        if (Math.abs(c[i]) < ZERO_THRESHOLD) {
                            c[i] = 0.;
                        } else {
                            c[i] = Precision.round(c[i], ROUNDING_NUM_DECIMAL_PLACES);
                        }
                    }
                    return ArrayUtils.toObject(c);
                })
                .collect(Collectors.toList());
    }

    /**
     * Isolates coefficients from the full solution vector.
     * Every category's list starts with the first degree + 1 coefficients, which serve as the baseline;
     * for every category but the first, the coefficients of its dummy variables follow.
     *
     * @param coefficients in the original coefficient vector
     * @param degree of the polynomial
     * @return list of separated coefficients (number of coefficients should be the same as number of groups).
     */
    private List<Double[]> separateCoefficients(final double[] coefficients, final int degree) {
        final List<Double[]> separatedCoefficients = new ArrayList<>();
        // The category count comes from the codes assigned during update, not from the metadata,
        // so it counts only categories that occurred.
        final int numFactorCategories = coded.size();
        for (int i = 0; i < numFactorCategories; i++) {
            List<Double> c = new ArrayList<>();
            int j;
            // After this loop j equals degree + 1, the first position past the baseline block.
            for (j = 0; j < degree + 1; j++) {
                c.add(coefficients[j]);
            }
            if (numFactorCategories == 2) {
                addCoefficientForSingleDummyVariable(coefficients, i, c, j);
            } else {
                addCoefficientsForMultipleDummyVariables(coefficients, numFactorCategories, i, c, j);
            }
            separatedCoefficients.add(c.toArray(new Double[0]));
        }
        return separatedCoefficients;
    }

    private void addCoefficientForSingleDummyVariable(final double[] coefficients, final int i, final List<Double> c, final int j) {
        // with a single dummy variable, all remaining coefficients belong to the second category
        for (int x = j; x < coefficients.length; x++) {
            // Category 0 gets nothing appended, so it keeps only the baseline; e.g. degree 2 with
            // 6 coefficients gives category 1 the extra positions 3, 4 and 5.
            if (i > 0) {
                c.add(coefficients[x]);
            }
        }
    }

    private void addCoefficientsForMultipleDummyVariables(final double[] coefficients, final int numFactorCategories, final int i, final List<Double> c, final int j) {
        // with multiple dummy variables, the remaining coefficients are interleaved by category
        for (int x = j + (i - 1); x < coefficients.length; x += (numFactorCategories - 1)) {
            // For category 0 the loop starts at j - 1 but adds nothing, leaving only the baseline.
            if (i > 0) {
                c.add(coefficients[x]);
            }
        }
    }

    private List<LineEquation> buildEquations(final List<Double[]> coefficients, final int degree) {
        // One equation per coefficient vector, in the same order.
        return coefficients.stream()
                .map(c -> buildEquation(c, degree))
                .collect(Collectors.toList());
    }

    private LineEquation buildEquation(final Double[] coefficients, final int degree) {
        // Every equation uses the response name and the name of the first explanatory field.
        return EquationBuilder.buildEquation(
                metadata.getResponseName(),
                metadata.getNameOfExplanatoryField(0),
                ArrayUtils.toPrimitive(coefficients),
                degree);
    }

    private boolean groupIsCategorical(final int groupIndex) {
        return metadata.getFieldType(groupIndex) == FieldType.CATEGORICAL;
    }

    private boolean validNumOfCategories(final int groupIndex) {
        // Reads the category count reported for the GROUP role; an absent count fails, and only 2
        // or 3 categories pass.
        return metadata.getCountOfCategoriesByRole(FieldRole.GROUP)
                .filter(numCategories -> numCategories <= MAX_GROUP_SIZE && numCategories >= MIN_GROUP_SIZE)
                .isPresent();
    }

    private static ThreeLevelScale getAssociationStrength(final double adjRSquared) {
        // The cut points match the chi-square annotation but are inclusive at the top of each
        // band: 0.35 gives LOW, 0.7 gives MEDIUM and 0.71 gives HIGH.
        if (adjRSquared <= 0.35) {
            return ThreeLevelScale.LOW;
        } else if (adjRSquared <= 0.7) {
            return ThreeLevelScale.MEDIUM;
        } else {
            return ThreeLevelScale.HIGH;
        }
    }

}
