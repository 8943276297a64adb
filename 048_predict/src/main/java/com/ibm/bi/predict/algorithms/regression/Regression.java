/*
 * Fits a weighted least-squares linear model and reports its fit statistics. The constructor adds
 * an intercept column of ones to the inputs and checks that the combined weight is non-zero.
 * solve() scales the design matrix and the response by the square root of each row weight, solves
 * the system by QR decomposition, and then fills the sum-of-squares fields. Everything derived
 * from those fields reads zeros until solve() has run: R-squared, degrees of freedom, mean squares
 * and the weighted record count. Each row's weight is the product of its regression weight and its
 * frequency weight. The nested Builder fills in unit weights for any weight array it is not given.
 */
package com.ibm.bi.predict.algorithms.regression;

import com.ibm.bi.predict.algorithms.MutatingCellVisitor;
import com.ibm.bi.predict.exceptions.InvalidDataException;
import com.ibm.bi.predict.math.NumericUtils;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Performs linear regression.
 * 
 */
public class Regression {

    private final double[] targetValues;
    /**
     * Has n rows and k+1 columns. Column 0 is always 1 (the intercept) and columns 1..k copy the
     * input row.
     */
    private final double[][] regressorMatrix;
    private double[] freqWeights, regWeights;
    /**
     * Stays null until solve() runs. The ordering matches the columns of regressorMatrix, so index
     * 0 is the intercept.
     */
    private double[] coefficients;

    private double regressionSumSqr = 0;
    private double errorSumSqr = 0;
    private double totalSumSqr = 0;

    /**
     * totalWeight sums regWeight*freqWeight over all rows. numRecordsWeighted sums only the
     * frequency weights, and it is only set inside getTargetMean, which runs during solve().
     */
    private double totalWeight, numRecordsWeighted = 0;

    private boolean isFit = false;
    private int degree = 0;
    /**
     * Holds the square-root-weighted design matrix. It is only assigned by solve(), so
     * canDecompose, designMatrix and getStudentizedResiduals depend on solve() having run first.
     */
    private Array2DRowRealMatrix matrix;

    /**
     * Construct a regression object for the specified target and input values.
     * 
     * @param targetValues
     * @param inputValues
     * @param frequencyWeights
     * @param regressionWeights
     * @param degree
     */
    public Regression(double[] targetValues, double[][] inputValues, double[] frequencyWeights, double[] regressionWeights, int degree) {
        this.targetValues = targetValues;
        this.degree = degree;
        this.freqWeights = frequencyWeights;
        this.regWeights = regressionWeights;
        // totalWeight() reads regWeights and freqWeights, so it has to come after both are
        // assigned. Later, getTargetMean divides by this total.
        this.totalWeight = totalWeight();
        if (NumericUtils.isZero(totalWeight))
            throw new InvalidDataException("Total computed weight is zero");
        regressorMatrix = constructRegressorMatrix(targetValues, inputValues);
    }

    /**
     * Solve regression problem and return an array containing the coefficients.
     * 
     * @return regression coefficients
     */
    public double[] solve() {
        // First convert the input matrix and the this.targetValues values into the
        // java matrix format
        matrix = makeWeightedDesignMatrix();
        // Scaling both sides by sqrt(w) makes QR minimise sum w*(y - x·b)^2. For example, a row
        // with w=4 is multiplied by 2, so its squared residual counts four times.
        RealVector responseVector = makeWeightedResponseVector();

        DecompositionSolver solver = new QRDecomposition(matrix).getSolver();
        RealVector solution = solver.solve(responseVector);
        coefficients = solution.toArray();

        // This fills the sum-of-squares fields and numRecordsWeighted. The coefficients must
        // already be set, because predicted(int) uses them.
        calculateStats(matrix);
        isFit = true;
        return getCoefficients();
    }

    /**
     * Regression model degree.
     * 
     * @return degree
     */
    public int degree() {
        return this.degree;
    }

    /**
     * Get the number of model parameters.
     * 
     * @return number of model parameters
     */
    public int numberOfParameters() {
        // Counts the regressor columns minus the intercept column, so it returns the same value as
        // getNumOfPredictors.
        return regressorMatrix[0].length - 1;
    }

    /**
     * Get R-squared.
     * 
     * @return R<sup>2</sup>
     */
    public double rSquared() {
        // For example, an error sum of 2 and a total sum of 10 give 1 - 0.2 = 0.8.
        return 1.0 - (errorSumSqr / getTotalSumSquares());
    }

    /**
     * Get Adjusted R-squared.
     * 
     * @return R<sup>2</sup><sub>adj</sub>
     */
    public double adjustedRSquared() {
        double rSquared = rSquared();
        // For example, 10 weighted records and 2 predictors give 7 error degrees of freedom.
        double degFreedomError = getNumRecordsWeighted() - getNumOfPredictors() - 1;
        if (degFreedomError <= 0) {
            // We have a perfect fit
            return 1.0;
        }
        // Continuing the example, with R²=0.8: 1 - 0.2*9/7 ≈ 0.743.
        return 1 - (1 - rSquared) * (numRecordsWeighted - 1) / degFreedomError;
    }

    /**
     * @return the total sum of squares
     */
    public double getTotalSumSquares() {
        return totalSumSqr;
    }

    /**
     * Get the frequency weights
     * 
     * @return frequency weights
     */
    public double[] getFreqWeights() {
        return this.freqWeights;
    }

    /**
     * Get the regression weights
     * 
     * @return regression weights
     */
    public double[] getRegWeights() {
        return this.regWeights;
    }

    /**
     * @return the regressionSumSquares
     */
    public double getRegressionSumSquares() {
        return regressionSumSqr;
    }

    /**
     * @return the errorSumSquares
     */
    public double getErrorSumSquares() {
        return errorSumSqr;
    }

    /**
     * Get the total degrees of freedom: numRecordsWeighted - 1
     * 
     * @return total degrees of freedom
     */
    public double getDegreesOfFreedomTotal() {
        return this.numRecordsWeighted - 1.0;
    }

    /**
     * Get degrees of freedom for error
     * 
     * @return degrees of freedom for error
     */
    public double getDegreesOfFreedomError() {
        // Weighted record count minus predictors minus the intercept. Both getMeanSquaredError and
        // getPValue-style F tests divide by this value.
        return this.numRecordsWeighted - numberOfParameters() - 1.0;
    }

    /**
     * Get degrees of freedom for regression: number of model parameters
     * 
     * @return degrees of freedom for regression
     */
    public double getDegreesOfFreedomRegression() {
        return this.numberOfParameters();
    }

    /**
     * Get mean square error
     * 
     * @return mean square error
     */
    public double getMeanSquaredError() {
        return this.errorSumSqr / this.getDegreesOfFreedomError();
    }

    /**
     * Get mean square regression
     * 
     * @return mean square regression
     */
    public double getMeanSquaredRegression() {
        // The regression degrees of freedom equal the predictor count. A constant-only model
        // therefore divides by 0.
        return this.regressionSumSqr / this.getDegreesOfFreedomRegression();
    }

    /**
     * Returns the number of predictors
     * 
     * @return number of predictors
     */
    public int getNumOfPredictors() {
        return this.regressorMatrix[0].length - 1;
    }

    /**
     * Get the weighted number of records available for regression
     * 
     * @return weighted number of records
     */
    public double getNumRecordsWeighted() {
        return this.numRecordsWeighted;
    }

    /**
     * Get the unweighted number of records available for regression
     * 
     * @return unweighted number of records
     */
    public int getNumRecordsUnweighted() {
        return this.targetValues.length;
    }

    /**
     * Returns the array of coefficients
     * 
     * @return regression coefficients
     */
    public double[] getCoefficients() {
        return coefficients;
    }

    /**
     * This is the share of the weighted total sum of squares that the fitted values explain around
     * the weighted target mean.
     */
    public double etaSquared() {
        return this.getRegressionSumSquares() / this.getTotalSumSquares();
    }

    public double[] getStudentizedResiduals() {
        // The hat matrix is built from the weighted design matrix, and that matrix only exists
        // after solve().
        if (!isFit)
            solve();
        RealMatrix hatMatrix = getProjectionMatrix(matrix);
        double[] studentizedResiduals = new double[this.targetValues.length];
        for (int i = 0; i < this.targetValues.length; i++) {
            double predicted = predicted(i);
            // The error is taken on the unweighted target and prediction. The weight comes back in
            // through the sqrt((1-h)/w) term.
            double error = this.targetValues[i] - predicted;
            double weight = regWeights[i];
            double rse = Math.sqrt(getMeanSquaredError());
            // Diagonal entry h_ii of X(XᵀX)⁻¹Xᵀ for the weighted X. For example, an error of 2,
            // rse 1, leverage 0.5 and weight 1 give 2/sqrt(0.5) ≈ 2.83.
            double leverage = hatMatrix.getEntry(i, i);
            double studentizedResidual = (error / (rse * Math.sqrt((1 - leverage) / weight)));
            studentizedResiduals[i] = studentizedResidual;
        }
        return studentizedResiduals;
    }

    public boolean canDecompose() {
        // This checks whether XᵀX is invertible before getProjectionMatrix tries to invert it with
        // the same LU decomposition.
        RealMatrix mTm = matrix.transpose().multiply(matrix);
        return new LUDecomposition(mTm).getSolver().isNonSingular();
    }

    public boolean isFit() {
        return isFit;
    }

    public RealMatrix designMatrix() {
        return this.matrix;
    }

    /**
     * Returns the dot product of the coefficients with the first coefficients.length entries of
     * row. The row must lead with 1 for the intercept and follow the regressorMatrix column order.
     */
    public double predicted(double[] row) {
        double v = 0;
        for (int i = 0; i < this.coefficients.length; i++) {
            double coeff = this.coefficients[i];
            double val = row[i];
            v += coeff * val;
        }
        return v;
    }

    private RealVector makeWeightedResponseVector() {
        ArrayRealVector vector = new ArrayRealVector(this.targetValues);
        for (int row = 0; row < vector.getDimension(); row++) {
            // Uses the same sqrt(regWeight*freqWeight) factor as makeWeightedDesignMatrix, so each
            // row and its response are scaled identically.
            double weight = Math.sqrt(weight(row));
            vector.setEntry(row, this.targetValues[row] * weight);
        }
        return vector;
    }

    private Array2DRowRealMatrix makeWeightedDesignMatrix() {
        Array2DRowRealMatrix weightedMatrix = new Array2DRowRealMatrix(regressorMatrix);
        MutatingCellVisitor cellVisitor = (row, column, value) -> {
            double weight = Math.sqrt(weight(row));
            double v = value * weight;
            return v;
        };
        // walkInRowOrder overwrites each cell with the value the visitor returns. This scales
        // every entry in row r by sqrt(weight(r)).
        weightedMatrix.walkInRowOrder(cellVisitor);
        return weightedMatrix;
    }

    /**
     * The matrix argument is not read here. The sums come from the unweighted regressorMatrix
     * together with the row weights.
     */
    private void calculateStats(Array2DRowRealMatrix matrix) {
        // Calculate regression and error sum of squares
        calculateErrorAndRegressionSumOfSquares();
    }

    private static RealMatrix getProjectionMatrix(RealMatrix matrix) {
        RealMatrix mT = matrix.transpose();
        RealMatrix mTm = mT.multiply(matrix);
        // The LU solver's getInverse throws when XᵀX is singular. canDecompose reports that case.
        RealMatrix inverse = new LUDecomposition(mTm).getSolver().getInverse();
        // The result is the full n×n hat matrix, so its size grows with the square of the row
        // count.
        return matrix.multiply(inverse).multiply(matrix.transpose());
    }

    private void calculateErrorAndRegressionSumOfSquares() {
        // The mean is computed first because it also sets numRecordsWeighted, which the
        // degree-of-freedom methods read.
        double rx = getTargetMean();
        double errorSumSquares = 0;
        double regressionSumSquares = 0;
        double totalSumSquares = 0;
        for (int i = 0; i < this.targetValues.length; i++) {
            double weight = weight(i);
            double predicted = predicted(i);
            // Predictions use the unscaled rows and the weights are applied to the squared
            // deviations. This gives the same weighted sums that the scaled QR system minimised.
            regressionSumSquares += weight * (predicted - rx) * (predicted - rx);
            errorSumSquares += weight * ((this.targetValues[i] - predicted) * (this.targetValues[i] - predicted));
            totalSumSquares += weight * Math.pow(this.targetValues[i] - rx, 2);
        }
        this.errorSumSqr = errorSumSquares;
        this.regressionSumSqr = regressionSumSquares;
        this.totalSumSqr = totalSumSquares;
    }

    private double getTargetMean() {
        double meanTarget = 0;
        double nRecordsWeighted = 0;
        for (int i = 0; i < this.targetValues.length; i++) {
            meanTarget += weight(i) * this.targetValues[i];
            // Only the frequency weights are counted here, while the mean itself divides by the
            // combined weight.
            nRecordsWeighted += this.freqWeights[i];
        }
        // Weighted mean = Σ(reg*freq*y) / Σ(reg*freq). For example, targets 1 and 3 with weights 1
        // and 3 give 10/4 = 2.5.
        meanTarget = meanTarget / totalWeight;
        this.numRecordsWeighted = nRecordsWeighted;
        return meanTarget;
    }

    private double predicted(int row) {
        return predicted(this.regressorMatrix[row]);
    }

    private static double[][] constructRegressorMatrix(double[] targetValues, double[][] inputValues) {
        // The column count comes from the first input row. Degree-0 inputs have empty rows, which
        // leaves only the intercept column.
        double[][] xValues = new double[targetValues.length][inputValues[0].length + 1];
        for (int i = 0; i < targetValues.length; i++) {
            xValues[i][0] = 1;
            // Target rows with no matching input row keep zeros in every predictor column, leaving
            // only the intercept set to 1.
            if (i < inputValues.length) {
                double[] inputs = inputValues[i];
                for (int j = 0; j < inputs.length; j++) {
                    xValues[i][j + 1] = inputs[j];
                }
            }
        }
        return xValues;
    }

    private double weight(int row) {
        // If either weight is zero, the row drops out of the fit and out of all the weighted sums.
        return this.regWeights[row] * this.freqWeights[row];
    }

    private double totalWeight() {
        double total = 0;
        for (int i = 0; i < this.regWeights.length; i++) {
            total += weight(i);
        }
        return total;
    }

    /**
     * Collects the targets, the inputs and the degree, plus optional count and weight arrays.
     * build() then creates the Regression but does not solve it.
     */
    public static class Builder {

        private double[] targetValues;
        private double[][] inputValues;
        private int degree;
        private double[] countValues;
        private double[] weightValues;

        public Builder(double[] targetValues, double[][] inputValues, int degree) {
            this.targetValues = targetValues;
            this.inputValues = inputValues;
            this.degree = degree;
        }

        public Builder withCounts(double[] countValues) {
            this.countValues = countValues;
            return this;
        }

        public Builder withWeights(double[] weightValues) {
            this.weightValues = weightValues;
            return this;
        }

        public Regression build() {
            int size = this.targetValues.length;
            // A missing array is replaced by ones with the same length as the targets, so that row
            // has no effect on the weighting.
            if (this.countValues == null)
                this.countValues = unitVector(size);
            if (this.weightValues == null)
                this.weightValues = unitVector(size);
            return new Regression(this.targetValues, this.inputValues, this.countValues, this.weightValues, this.degree);
        }

        private static double[] unitVector(int size) {
            double[] v = new double[size];
            Arrays.fill(v, 1);
            return v;
        }

    }

}
