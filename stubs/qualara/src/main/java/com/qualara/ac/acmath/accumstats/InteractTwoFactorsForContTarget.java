/*
 * Stand-in for the com.qualara statistics library (not on any registry): two-way analysis of variance
 * with interaction for a continuous target. The model has one mean per cell (factor A category x
 * factor B category), i.e. both main effects and their interaction; it is tested against the grand
 * mean with an F test. Only the members the prediction code calls.
 */
package com.qualara.ac.acmath.accumstats;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.random.RandomGenerator;

import com.qualara.math.MissingValue;

public class InteractTwoFactorsForContTarget implements AccumStats4InteractTests {

    private static final long serialVersionUID = 1L;

    private final int nCatA;
    private final int nCatB;
    private final int idxA;
    private final int idxB;
    private final int targetIdx;
    private final double targetMin;
    private final double targetMax;
    private final int weightIdx;
    private final boolean frequencyWeights;

    /** Per cell, index a * nCatB + b: summed weight, mean and sum of squared deviations. */
    private final double[] cellCounts;
    private final double[] cellMeans;
    private final double[] cellSumSq;

    private int validUpdCnt;
    private int invalidUpdCnt;
    private double totalNRecs;
    private double validNRecs;

    private double fStat = Double.NaN;
    private double pValue = Double.NaN;
    private double rSquared = Double.NaN;
    private double adjRSquared = Double.NaN;

    /**
     * An accumulator that is fed rows through {@link #update(double[], boolean)}.
     *
     * @param nCatA            number of categories of factor A (codes 0..nCatA-1)
     * @param nCatB            number of categories of factor B (codes 0..nCatB-1)
     * @param idxA             row index of factor A
     * @param idxB             row index of factor B
     * @param targetIdx        row index of the target
     * @param targetMin        smallest valid target value
     * @param targetMax        largest valid target value
     * @param weightIdx        row index of a case weight, or -1 for none
     * @param frequencyWeights whether weights count cases, so that degrees of freedom follow the summed
     *                         weight rather than the number of rows
     */
    public InteractTwoFactorsForContTarget(int nCatA, int nCatB, int idxA, int idxB, int targetIdx,
            double targetMin, double targetMax, int weightIdx, boolean frequencyWeights) {
        this.nCatA = nCatA;
        this.nCatB = nCatB;
        this.idxA = idxA;
        this.idxB = idxB;
        this.targetIdx = targetIdx;
        this.targetMin = targetMin;
        this.targetMax = targetMax;
        this.weightIdx = weightIdx;
        this.frequencyWeights = frequencyWeights;
        this.cellCounts = new double[nCatA * nCatB];
        this.cellMeans = new double[nCatA * nCatB];
        this.cellSumSq = new double[nCatA * nCatB];
    }

    /**
     * An accumulator built from cell statistics already summed, row-major (index a * nCatB + b).
     *
     * @param validUpdCnt   number of rows used
     * @param invalidUpdCnt number of rows skipped
     * @param totalNRecs    number of records
     * @param validNRecs    number of valid records, which sets the error degrees of freedom
     */
    public InteractTwoFactorsForContTarget(int nCatA, int nCatB, double[] cellCounts, double[] cellMeans,
            double[] cellSumSq, int validUpdCnt, int invalidUpdCnt, int totalNRecs, int validNRecs) {
        this.nCatA = nCatA;
        this.nCatB = nCatB;
        this.idxA = -1;
        this.idxB = -1;
        this.targetIdx = -1;
        this.targetMin = -Double.MAX_VALUE;
        this.targetMax = Double.MAX_VALUE;
        this.weightIdx = -1;
        this.frequencyWeights = true;
        this.cellCounts = cellCounts.clone();
        this.cellMeans = cellMeans.clone();
        this.cellSumSq = cellSumSq.clone();
        this.validUpdCnt = validUpdCnt;
        this.invalidUpdCnt = invalidUpdCnt;
        this.totalNRecs = totalNRecs;
        this.validNRecs = validNRecs;
    }

    @Override
    public boolean update(double[] row, boolean validate) {
        totalNRecs++;
        double a = row[idxA];
        double b = row[idxB];
        double y = row[targetIdx];
        double w = weightIdx >= 0 ? row[weightIdx] : 1.0;
        if (validate && (MissingValue.isMissing(a) || MissingValue.isMissing(b) || MissingValue.isMissing(y)
                || a < 0 || a >= nCatA || b < 0 || b >= nCatB || y < targetMin || y > targetMax
                || MissingValue.isMissing(w) || w <= 0)) {
            invalidUpdCnt++;
            return false;
        }
        int cell = (int) a * nCatB + (int) b;
        // weighted incremental update of the cell's count, mean and sum of squared deviations
        double oldCount = cellCounts[cell];
        double newCount = oldCount + w;
        double diff = y - cellMeans[cell];
        cellCounts[cell] = newCount;
        cellMeans[cell] += (w / newCount) * diff;
        cellSumSq[cell] += (oldCount * w / newCount) * diff * diff;
        validUpdCnt++;
        validNRecs += frequencyWeights ? w : 1.0;
        return true;
    }

    @Override
    public double computeStatistics() {
        double sumW = 0;
        double sumWY = 0;
        int nonEmptyCells = 0;
        for (int i = 0; i < cellCounts.length; i++) {
            if (cellCounts[i] > 0) {
                sumW += cellCounts[i];
                sumWY += cellCounts[i] * cellMeans[i];
                nonEmptyCells++;
            }
        }
        fStat = Double.NaN;
        pValue = Double.NaN;
        rSquared = Double.NaN;
        adjRSquared = Double.NaN;
        if (sumW <= 0) {
            return pValue;
        }
        double grandMean = sumWY / sumW;
        double ssModel = 0;
        double ssError = 0;
        for (int i = 0; i < cellCounts.length; i++) {
            if (cellCounts[i] > 0) {
                double d = cellMeans[i] - grandMean;
                ssModel += cellCounts[i] * d * d;
                ssError += cellSumSq[i];
            }
        }
        double ssTotal = ssModel + ssError;
        double n = frequencyWeights ? validNRecs : validUpdCnt;
        double dfModel = nonEmptyCells - 1.0;
        double dfError = n - nonEmptyCells;

        if (ssTotal > 0) {
            rSquared = ssModel / ssTotal;
            adjRSquared = (ssError > 0 && dfError > 0) ? 1.0 - (ssError / dfError) / (ssTotal / (n - 1.0)) : 1.0;
        }
        if (ssError > 0 && dfError > 0 && dfModel > 0) {
            fStat = (ssModel / dfModel) / (ssError / dfError);
            pValue = 1.0 - new FDistribution((RandomGenerator) null, dfModel, dfError).cumulativeProbability(fStat);
        } else if (ssError < 1e-12 && ssModel >= 1e-12) {
            // no spread within cells but spread between them: the cells separate the target fully
            pValue = 0.0;
        }
        return pValue;
    }

    /** The overall F statistic of the model. */
    public double getFStat() {
        return fStat;
    }

    @Override
    public double getPValue() {
        return pValue;
    }

    /** Adjusted R-squared of the model. */
    @Override
    public double getFitMeasure() {
        return adjRSquared;
    }

    /** R-squared of the model. */
    @Override
    public double getAccuracy() {
        return rSquared;
    }

    /** Share of the target's variation explained by the cells (eta squared). */
    public double getEffectSize() {
        return rSquared;
    }
}
