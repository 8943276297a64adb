package com.ibm.bi.predict.algorithms.regression;

import com.ibm.bi.predict.math.NumericUtils;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Perform model selection.
 * 
 */
public class RegressionSelector {

    /**
     * Largest F-test p-value still counted as significant.
     */
    private static final double SIGNIFICANCE_LEVEL = 0.05;
    /**
     * Fraction of the remaining unexplained variance a new model must add to replace the current
     * best.
     */
    private static final double MODEL_IMPROVEMENT_THRESHOLD = 0.1;
    /**
     * Minimum adjusted R-squared for any non-constant model to be chosen.
     */
    private static final double ADJUSTED_R_SQUARED_THRESHOLD = 0.1;

    private RegressionSelector() {
    }

    /**
     * Model selection. Find the best regression model.
     * 
     * @param fields
     * @param maxDegree
     * 
     * @return regression model
     */
    public static Regression findBestFit(RegressionFields fields, int maxDegree) {
        if (!fields.hasGroupField()) {
            return fitSimpleRegression(fields, maxDegree);
        } else {
            return findBestFitWithGroups(fields, maxDegree);
        }
    }

    // Algorithm:
    // 1. fit y = a0, statistics A
    // 2. fit y = a0 + ... + an*x^n for n in [1..maxDegree] -> B
    // 3. choose best fitting model B and compare with statistics A
    // 
    private static Regression fitSimpleRegression(RegressionFields fields, int maxDegree) {
        double[] inputValues = fields.getInputValues();
        int degree = 0;
        // The constant model is the baseline; each later degree must beat the current best, not
        // merely the previous degree.
        Regression best = fitRegression(fields, buildInputMatrix(inputValues, degree), degree);
        for (degree = 1; degree <= maxDegree; degree++) {
            Regression trial = fitRegression(fields, buildInputMatrix(inputValues, degree), degree);
            if (betterThanBest(best, trial)) {
                best = trial;
            }
        }
        return best;
    }

    // Algorithm:
    // 1. fit y = a0 (constant model)
    // 2. fit linear, quadratic and linear-with-groups models
    // 3. if the quadratic or grouped model improves enough on the linear one, fit further models with
    //    groups and interactions and return the significant one with the highest adjusted R-squared
    // 4. otherwise return the linear model if it is significant and good enough
    private static Regression findBestFitWithGroups(RegressionFields fields, int maxDegree) {
        double[] inputValues = fields.getInputValues();
        double[] groupValues = fields.getGroupValues();
        Regression best = fitRegression(fields, buildInputMatrix(inputValues, 0), 0);
        Regression m2 = fitRegression(fields, buildInputMatrix(inputValues, 1), 1);
        Regression m3 = fitRegression(fields, buildInputMatrix(inputValues, 2), 2); // model containing polynomial degree 2 of x
        Regression m4 = fitRegression(fields, buildInputMatrixWithFactor(inputValues, 1, groupValues), 1); // just including groups
        // Example: if m2 has adjusted R^2 0.6, m3 or m4 must exceed max(0.1, 0.6 + 0.1 * 0.4) =
        // 0.64.
        if (Math.max(m3.adjustedRSquared(), m4.adjustedRSquared()) > Math.max(ADJUSTED_R_SQUARED_THRESHOLD, m2.adjustedRSquared() + MODEL_IMPROVEMENT_THRESHOLD * (1 - m2.adjustedRSquared()))) {
            // now try groups with degree 2 and interactions up to degree 2
            Regression m5 = fitRegression(fields, buildInputMatrixWithFactor(inputValues, 2, groupValues), 2); // degree 2 including groups
            Regression m6 = fitRegression(fields, buildInputMatrixWithFactorAndInteractions(inputValues, 1, 1, groupValues), 1);
            Regression m7 = fitRegression(fields, buildInputMatrixWithFactorAndInteractions(inputValues, 2, 1, groupValues), 2);
            Regression m8 = fitRegression(fields, buildInputMatrixWithFactorAndInteractions(inputValues, 2, 2, groupValues), 2);
            // Sorted by descending adjusted R^2, so the first significant candidate wins; if none
            // is significant, the constant model is returned.
            List<Regression> candidates = Arrays.asList(m3, m4, m5, m6, m7, m8).stream()
                    .sorted((a, b) -> Double.compare(b.adjustedRSquared(), a.adjustedRSquared()))
                    .collect(Collectors.toList());
            for (Regression candidate : candidates) {
                double pValue = getPValue(candidate);
                if (pValue <= SIGNIFICANCE_LEVEL && !NumericUtils.isMissingValue(pValue)) {
                    best = candidate;
                    break;
                }
            }
            return best;
        } else {
            // return first significant model
            double pValue = getPValue(m2);
            if (m2.adjustedRSquared() > ADJUSTED_R_SQUARED_THRESHOLD && pValue <= SIGNIFICANCE_LEVEL && !NumericUtils.isMissingValue(pValue))
                best = m2;
        }
        return best; // no model other than constant model fit by statistical criteria
    }

    private static double[][] buildInputMatrix(double[] inputValues, int degree) {
        // No intercept column here, because Regression adds it; degree 0 gives rows of width 0.
        double[][] xValues = new double[inputValues.length][degree];
        for (int i = 0; i < inputValues.length; i++) {
            for (int p = 1; p <= degree; p++) {
                xValues[i][p - 1] = Math.pow(inputValues[i], p);
            }
        }
        return xValues;
    }

    private static double[][] buildInputMatrixWithFactor(double[] inputValues, int degree, double[] factorValues) {
        // Group values index the dummy table, so they must be integer codes 0 to uniqCats-1; code
        // 0 is the reference category.
        int uniqCats = (int) Arrays.stream(factorValues).distinct().count();
        double[][] dummies = getDummyVariables(uniqCats);
        double[][] xValues = new double[inputValues.length][degree + (uniqCats - 1)];
        for (int i = 0; i < inputValues.length; i++) {
            int x = 0;
            for (int p = 1; p <= degree; p++) {
                xValues[i][x++] = Math.pow(inputValues[i], p);
            }
            // add dummies for each category except the first
            for (int j = 0; j < uniqCats - 1; j++) {
                xValues[i][x++] = dummies[(int) factorValues[i]][j];
            }
        }
        return xValues;
    }

    private static double[][] buildInputMatrixWithFactorAndInteractions(double[] inputValues, int degree, int interactionDegree, double[] factorValues) {
        int uniqCats = (int) Arrays.stream(factorValues).distinct().count();
        // Example: degree 1, 3 categories, interaction degree 1 gives columns [x, d1, d2, d1*x,
        // d2*x], so 1 + 2 + 2 = 5.
        int numXValues = degree + (uniqCats - 1) + (uniqCats - 1) * interactionDegree;
        double[][] dummies = getDummyVariables(uniqCats);
        double[][] xValues = new double[inputValues.length][numXValues];
        for (int i = 0; i < inputValues.length; i++) {
            int x = 0;
            for (int p = 1; p <= degree; p++) {
                xValues[i][x++] = Math.pow(inputValues[i], p);
            }
            // add dummies for each category except the first, multiplied by powers of x
            for (int p = 0; p <= interactionDegree; p++) {
                for (int j = 0; j < uniqCats - 1; j++) {
                    xValues[i][x++] = dummies[(int) factorValues[i]][j] * Math.pow(inputValues[i], p);
                }
            }
        }
        return xValues;
    }

    /**
     * Null counts or weights are filled with ones by the builder; solve throws if the design is
     * rank-deficient.
     */
    private static Regression fitRegression(RegressionFields fields, double[][] inputMatrix, int degree) {
        Regression regression = new Regression.Builder(fields.getTargetValues(), inputMatrix, degree)
                .withCounts(fields.getCountValues())
                .withWeights(fields.getWeightValues()).build();
        regression.solve();
        return regression;
    }

    private static boolean betterThanBest(Regression best, Regression trial) {
        double pValue = getPValue(trial);
        // check significance
        if (pValue <= SIGNIFICANCE_LEVEL && !NumericUtils.isMissingValue(pValue)) {
            // Example: best 0.5 gives 0.5 + 0.1 * 0.5 = 0.55 to beat.
            double bestScore = best.adjustedRSquared() + MODEL_IMPROVEMENT_THRESHOLD * (1 - best.adjustedRSquared());
            if (trial.adjustedRSquared() > Math.max(ADJUSTED_R_SQUARED_THRESHOLD, bestScore)) {
                return true;
            }
        }
        return false;
    }

    private static double[][] getDummyVariables(int numUniqueCategories) {
        // Category 0 gets all zeros and category k gets a 1 in column k-1; 3 categories give
        // [[0,0],[1,0],[0,1]].
        double[][] dummies = new double[numUniqueCategories][numUniqueCategories - 1];
        int i = 1;
        for (int j = 0; i < numUniqueCategories; i++, j++) {
            dummies[i][j] = 1;
        }
        return dummies;
    }

    private static double getPValue(Regression trial) {
        // The F test is undefined for a near-perfect fit or no predictors; the p-value is 0 if the
        // model explains anything, else NaN.
        if (trial.getErrorSumSquares() < 1e-12 || trial.getNumOfPredictors() <= 0)
            return trial.getRegressionSumSquares() >= 1e-12 ? 0 : Double.NaN;
        double fStat = trial.getMeanSquaredRegression() / trial.getMeanSquaredError();
        double dfR = trial.getDegreesOfFreedomRegression();
        double dfE = trial.getDegreesOfFreedomError();
        // A NaN F statistic (0/0) counts as p-value 1, never significant.
        double cdfF = Double.isNaN(fStat) ? 0 : DistributionFunctions.cdfF(fStat, dfR, dfE);
        return 1 - cdfF;
    }

}
