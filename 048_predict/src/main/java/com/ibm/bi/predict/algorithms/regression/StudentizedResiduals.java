/*
 * Finds observations whose studentized residual is large, for a regression fit on powers of a
 * single input. fit() solves the regression if it has not been solved. It then rebuilds each row
 * as 1, x, x², … scaled by the square root of that row's weight, and takes each leverage from the
 * diagonal of the hat matrix. For every row whose leverage is below 1, it computes the studentized
 * residual and records an Outlier when the absolute value reaches the threshold. Outliers
 * accumulate in one list across calls and are read through get().
 */
package com.ibm.bi.predict.algorithms.regression;

import com.ibm.bi.predict.math.NumericUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Computes studentized residuals and finds outliers.
 * 
 */
public class StudentizedResiduals {

    /**
     * With the default threshold, any residual of magnitude 3 or more (for example -3.0) counts as
     * an outlier.
     */
    private static final double DEFAULT_OUTLIER_THRESHOLD = 3;
    private final double outlierThreshold;

    private Regression regression;

    /**
     * fit() appends to this list and nothing clears it. get() returns the live list itself.
     */
    private List<Outlier> outliers = new ArrayList<Outlier>();

    /**
     * Construct studentized residual object for specified regression object.
     * 
     * This constructor uses default outlier threshold value.
     * 
     * @param regression
     */
    public StudentizedResiduals(Regression regression) {
        this(regression, DEFAULT_OUTLIER_THRESHOLD);
    }

    /**
     * Construct studentized residual object for specified regression object
     * and the specified outlier threshold value.
     * 
     * @param regression
     * @param outlierThreshold
     */
    public StudentizedResiduals(Regression regression, double outlierThreshold) {
        this.regression = regression;
        this.outlierThreshold = outlierThreshold;
    }

    /**
     * Find outliers.
     * 
     * @param targetValues
     * @param inputValues
     * @param weights
     * 
     * @return this object, with the found outliers available through {@link #get()}
     */
    public StudentizedResiduals fit(double[] targetValues, double[] inputValues, double[] weights) {
        if (!this.regression.isFit())
            this.regression.solve();
        
        ArrayRealVector projectionMatrixDiagonal = getProjectionMatrixDiagonal(inputValues, weights);
        for (int i = 0; i < targetValues.length; i++) {
            // The diagonal is computed from inputValues, so targetValues must not be longer than
            // inputValues.
            double leverage = projectionMatrixDiagonal.getEntry(i);

            // We don't consider outliers if the leverage value is equal to 1 (equation below
            // will divide by zero) or leverage is greater than 1
            if ((NumericUtils.isZero(1.0 - leverage))
                || (leverage > 1.0))
                continue;

            double predicted = predicted(inputValues[i]);
            double error = targetValues[i] - predicted;
            // The weights are used only when they have one entry per target. Otherwise every row
            // gets weight 1, and the same rule applies to the leverage matrix.
            double weight = weights.length == targetValues.length ? weights[i] : 1.0;
            double rse = Math.sqrt(this.regression.getMeanSquaredError()); // residual standard error
            // For example, an error of 3, rse 1, leverage 0.75 and weight 1 give 3/sqrt(0.25) = 6.
            double studentizedResidual = (error / (rse * Math.sqrt((1 - leverage) / weight)));
            
            if (isOutlier(studentizedResidual))
                this.outliers.add(new Outlier(i, studentizedResidual, inputValues[i], targetValues[i]));
        }
        return this;
    }
    
    private boolean isOutlier(double residual) {
        return (Math.abs(residual) >= outlierThreshold);
    }

    private double predicted(double inputValue) {
        // Builds the row [1, x, x², …] with length predictors+1. This matches regressions whose
        // columns are plain powers of one input.
        double[] newRow = new double[this.regression.numberOfParameters() + 1];
        for (byte i = 0; i < newRow.length; i++) {
            newRow[i] = Math.pow(inputValue, i);
        }
        return this.regression.predicted(newRow);
    }

    public List<Outlier> get() {
        return this.outliers;
    }

    private ArrayRealVector getProjectionMatrixDiagonal(double[] inputValues, double[] weights) {
        double[][] newMatrix = new double[inputValues.length][this.regression.numberOfParameters()];
        for (int i = 0; i < inputValues.length; i++) {
            // Each row is replaced with a new array one entry wider than the allocation above, so
            // that it includes the x⁰ intercept term.
            double[] newRow = new double[this.regression.numberOfParameters() + 1];
            for (byte j = 0; j < newRow.length; j++) {
                double w = weights.length == inputValues.length? Math.sqrt(weights[i]) : 1.0;
                double v = Math.pow(inputValues[i], j) * w;
                newRow[j] = v;
            }
            newMatrix[i] = newRow;
        }
        RealMatrix matrix = MatrixUtils.createRealMatrix(newMatrix);

        RealMatrix mT = matrix.transpose();
        RealMatrix mTm = mT.multiply(matrix);
        RealMatrix inverse = new LUDecomposition(mTm).getSolver().getInverse();
        RealMatrix mAndMInverse = matrix.multiply(inverse);

        ArrayRealVector diag = new ArrayRealVector(mAndMInverse.getRowDimension());
        for (int i = 0; i < matrix.getRowDimension(); i++) {
            // h_ii is row i of X(XᵀX)⁻¹ dotted with column i of Xᵀ. This yields the diagonal
            // without forming the n×n hat matrix.
            diag.setEntry(i, dotProduct(mAndMInverse.getRow(i), mT.getColumn(i)));
        }
        return diag;
    }

    private double dotProduct(double[] v1, double[] v2) {
        double total = 0;
        for (int i = 0; i < v1.length; i++) {
            total += v1[i] * v2[i];
        }
        return total;
    }
}
