/*
 * Holds a contingency table of weighted counts for a categorical target. Rows are target
 * categories and columns are every pairing of a factor1 category with a factor2 category.
 * computeStatistics reads whatever counts the table holds when it is called, so the table must be
 * filled first. That call runs a frequency chi-square test whose result backs the p-value,
 * chi-square and effect-size getters. It also builds an AdjustedCountR2 from the same table, which
 * backs the accuracy and adjusted R² getters. Until that call the result getters return NaN or the
 * missing value, and getAdjustedR2 has no object to read.
 */
package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.algorithms.table.results.ChiSquareTestResult;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.MatrixVectorFactory;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;
import com.qualara.ac.acmath.accumstats.AccumTestStats4CatTarget;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractChiSquareTestForCategTarget implements AccumTestStats4CatTarget {

    private static final long serialVersionUID = -2820527608332678619L;

    final Matrix data;
    final int nTargetCategs;
    final int nFactor1Categs;
    final int nFactor2Categs;
    /**
     * Column count of the table, one column per factor1 × factor2 pairing, e.g. 3 × 4 gives 12.
     */
    int nCells = 0;
    final int targetX;
    final int factor1X;
    final int factor2X;
    final int nRows;
    /**
     * Unweighted counts of accepted and rejected updates; totalNRecs also includes the weight of
     * rejected records, while validNRecs does not.
     */
    int validUpdCnt = 0;
    int invalidUpdCnt = 0;
    double totalNRecs = 0.0;
    double validNRecs = 0.0;
    final int weightX;
    protected ChiSquareTestResult results = null;
    /**
     * Stays missing until computeStatistics sets it.
     */
    private double accuracy = MissingValue.getMissing();

    /**
     * Raw category value to dense column or row index, filled in first-seen order by
     * getCategoryIdx.
     */
    HashMap<Double, Integer> targetCategoryMappings = new HashMap<>();
    HashMap<Double, Integer> factor1CategoryMappings = new HashMap<>();
    HashMap<Double, Integer> factor2CategoryMappings = new HashMap<>();

    private static final int MINIMUM_NUMBER_OF_FACTOR_CATEGORY = 2;
    /**
     * Target for the smallest positive expected count; getAdjustValue measures how far the table
     * falls short of it.
     */
    private double threshold = 0.0;
    protected double adjustedValue;
    /**
     * Rows and columns whose totals fall below this are left out of the accuracy and adjusted R²
     * figures.
     */
    private int minCategoryFrequency;

    private AdjustedCountR2 acr2;

    public AbstractChiSquareTestForCategTarget(
            int nTargetCategs,
            int nFactor1Categs,
            int nFactor2Categs,
            int targetX,
            int factor1X,
            int factor2X,
            int nRows,
            int weightX,
            double threshold,
            int minCategoryFrequency) {
        this.nTargetCategs = nTargetCategs;
        this.nFactor1Categs = nFactor1Categs;
        this.nFactor2Categs = nFactor2Categs;
        this.targetX = targetX;
        this.factor1X = factor1X;
        this.factor2X = factor2X;
        // Must be set before the table is created, since it gives the table's column count.
        this.nCells = nFactor1Categs * nFactor2Categs;
        data = MatrixVectorFactory.makeMatrix(nTargetCategs, nCells, nRows);
        this.nRows = nRows;
        this.weightX = weightX;
        this.threshold = threshold;
        this.minCategoryFrequency = minCategoryFrequency;
    }

    @Override
    public double computeStatistics() {
        // With fewer than two cells no chi-square test runs, so results stays null and the
        // p-value, chi-square and effect size stay NaN.
        if (nCells >= MINIMUM_NUMBER_OF_FACTOR_CATEGORY) {
            ChiSquareTest cs = new FrequencyChiSquareTest(data, getAdjustValue(data, threshold));
            results = cs.computeOverallChiSquare();
        }
        // Accuracy is computed whether or not the chi-square test ran.
        acr2 = new AdjustedCountR2(data, minCategoryFrequency);
        accuracy = acr2.getAccuracy();
        return getPValue();
    }

    @Override
    public double getPValue() {
        if (results != null) {
            return results.pValue;
        }
        return Double.NaN;
    }

    @Override
    public double getFitMeasure() {
        return accuracy;
    }

    @Override
    public double getAccuracy() {
        return accuracy;
    }

    public double getEffectSize() {
        if (results != null) {
            return results.effectSize;
        }
        return Double.NaN;
    }

    public int getTargetIndex() {
        return targetX;
    }

    public double getChiSquare() {
        if (results != null) {
            return results.chiSquareStatistic;
        }
        return Double.NaN;
    }

    public int getWeightIndex() {
        return weightX;
    }

    public double getTotalNRecs() {
        return totalNRecs;
    }

    public double getValidNRecs() {
        return validNRecs;
    }

    public int getValidUpdCnt() {
        return validUpdCnt;
    }

    public int getInvalidUpdCnt() {
        return invalidUpdCnt;
    }

    /**
     * Missing records count only as rejected updates and toward the weighted total, never toward
     * validNRecs.
     */
    public void addMissingCounts(double unweightedMissCount, double weightedMissCount) {
        invalidUpdCnt += (int) unweightedMissCount;
        totalNRecs += weightedMissCount;
    }

    public double[] getNRecsTargetCateg() {
        return data.rowTotals();
    }

    public double[] getNRecsFactorCateg() {
        return data.columnTotals();
    }

    public int getNTargetCategs() {
        return nTargetCategs;
    }

    public int getNFactorCategs() {
        return nCells;
    }

    public boolean merge(AccumStats4InteractTests other) {
        return false;
    }

    public boolean merge(List<? extends AccumStats4InteractTests> others) {
        return false;
    }

    public double getInterestingness() {
        return 0;
    }

    public void setInterestingness(double interestingness) {
    }

    public int[] getCovariateIndices() {
        return null;
    }

    public int compareTo(AccumStats4InteractTests other) {
        return 0;
    }

    public Object readObject(DataInput in) throws IOException {
        return null;
    }

    public void writeObject(DataOutput out) throws IOException {
    }

    public DenseRectMatrix getNRecs() {
        return null;
    }

    public DenseRectMatrix getObsProbs() {
        return null;
    }

    public DenseRectMatrix getExpectedNRecs() {
        return null;
    }

    public int getUnweightedNRecs() {
        return 0;
    }

    public int[] getValidTargetCateg() {
        return null;
    }

    public double getLFull() {
        return 0;
    }

    public double getLReduced() {
        return 0;
    }

    public double getDF() {
        return 0;
    }

    public double getMcFaddenR2() {
        return 0;
    }

    public void setAggregatedStatistics(double[] nRecsTargetCateg, double[] nRecsFactorCateg, double[] nRecs, int nValid, int nInvalid, double totalNRecs, double validNRecs) {
    }

    /**
     * Valid only after computeStatistics, which creates acr2.
     */
    public double getAdjustedR2() {
        return acr2.getAdjustedCountR2();
    }

    /**
     * The next index is the current map size, so indices stay dense; e.g. values 5.0, 2.0, 5.0 map
     * to 0, 1, 0.
     */
    protected int getCategoryIdx(double catValue, Map<Double, Integer> mapping) {
        if (mapping.get(catValue) == null) {
            mapping.put(catValue, mapping.size());
        }
        return mapping.get(catValue);
    }

    /**
     * Example: threshold 5 with a smallest positive expected count of 3.2 gives 1.8; a smallest
     * count of 6 gives 0. A table with no positive expected cell leaves minExp at
     * Double.MAX_VALUE, which also gives 0.
     */
    public static double getAdjustValue(Matrix data, double threshold) {
        double minExp = getMinimumExpected(data);

        return Math.max(threshold - minExp, 0);
    }

    // Calculate minimum expected Value
    private static double getMinimumExpected(Matrix data) {
        double minExpected = Double.MAX_VALUE;
        int rDim = data.rowDimension();
        int cDim = data.columnDimension();
        for (int r = 0; r < rDim; r++) {
            for (int c = 0; c < cDim; c++) {
                double exp = getExpected(r, c, data);
                // Zero expected counts, from empty rows or columns, are skipped so they cannot
                // become the minimum.
                if (exp > 0 && exp < minExpected) {
                    minExpected = exp;
                }
            }
        }
        return minExpected;
    }

    // Calculate the expected value of a single cell
    private static double getExpected(int row, int column, Matrix data) {
        if (data.is2DMatrix()) {
            // Independence expectation: row total × column total / grand total, e.g. 10 × 20 / 100
            // = 2.
            return (data.rowTotal(row) * data.columnTotal(column)) / data.sum();
        } else {
            // A single row or column gets the same expected count in every cell, the grand total
            // over the cell count. A 1×1 table expects its whole total in its one cell.
            if (!data.isOneByOneMatrix()) {
                if (data.rowDimension() > 1) {
                    return data.sum() / data.rowDimension();
                } else {
                    return data.sum() / data.columnDimension();
                }
            } else {
                return data.sum();
            }
        }
    }
}
