package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.qualara.math.MissingValue;

/**
 * Chi square test with a categorical target and two factor fields
 * 
 */
public class TwowayChiSquareTestForCategTarget extends AbstractChiSquareTestForCategTarget {

    private static final long serialVersionUID = -1508190408740795928L;

    private static final Logger log = PredictLoggerFactory.getLogger(TwowayChiSquareTestForCategTarget.class);

    /**
     * Constructor
     * 
     * @param nTargetCategs number of categories in the target field
     * @param nFactor1Categs number of categories in the first factor field
     * @param nFactor2Categs number of categories in the second factor field
     * @param targetX index of target variable
     * @param factor1X index of first factor variable
     * @param factor2X index of second factor variable
     * @param nRows total number of rows
     */
    public TwowayChiSquareTestForCategTarget(int nTargetCategs, int nFactor1Categs, int nFactor2Categs, int targetX,
            int factor1X, int factor2X, int nRows) {
        // -1 is the weight index that means every record counts with weight 1.
        this(nTargetCategs, nFactor1Categs, nFactor2Categs, targetX, factor1X, factor2X, nRows, -1);
    }

    /**
     * Constructor
     * 
     * @param nTargetCategs number of categories in the target field
     * @param nFactor1Categs number of categories in the first factor field
     * @param nFactor2Categs number of categories in the second factor field
     * @param targetX index of target variable
     * @param factor1X index of first factor variable
     * @param factor2X index of second factor variable
     * @param weightX index of the case weight variable, or -1 if there is no weight
     * @param nRows total number of rows
     */
    public TwowayChiSquareTestForCategTarget(int nTargetCategs, int nFactor1Categs, int nFactor2Categs, int targetX,
            int factor1X, int factor2X, int nRows, int weightX) {
        // A frequency threshold of 0.0 keeps every category, whatever its relative frequency.
        this(nTargetCategs, nFactor1Categs, nFactor2Categs, targetX, factor1X, factor2X, nRows, weightX, 0.0);
    }

    /**
     * Constructor
     * 
     * @param nTargetCategs number of categories in the target field
     * @param nFactor1Categs number of categories in the first factor field
     * @param nFactor2Categs number of categories in the second factor field
     * @param targetX index of target variable
     * @param factor1X index of first factor variable
     * @param factor2X index of second factor variable
     * @param weightX index of the case weight variable, or -1 if there is no weight
     * @param nRows total number of rows
     * @param frequencyThreshold sets the minimum relative frequency that the category must contain in order to be included
     *                              in the analysis
     */
    public TwowayChiSquareTestForCategTarget(int nTargetCategs, int nFactor1Categs, int nFactor2Categs, int targetX,
            int factor1X, int factor2X, int nRows, int weightX, double frequencyThreshold) {
        // A minimum category frequency of 0 applies no count-based exclusion.
        this(nTargetCategs, nFactor1Categs, nFactor2Categs, targetX, factor1X, factor2X, nRows, weightX, frequencyThreshold, 0);
    }

    /**
     * Full constructor that every shorter overload delegates to. All arguments are passed
     * unchanged to the superclass.
     */
    public TwowayChiSquareTestForCategTarget(int nTargetCategs, int nFactor1Categs, int nFactor2Categs, int targetX,
            int factor1X, int factor2X, int nRows, int weightX, double frequencyThreshold, int minCategoryFrequency) {
        super(nTargetCategs, nFactor1Categs, nFactor2Categs, targetX,
                factor1X, factor2X, nRows, weightX, frequencyThreshold, minCategoryFrequency);
    }

    /**
     * Compute statistics after adding data using {@link #update(double[], boolean)}.
     *
     * @return p-value
     */
    @Override
    public double computeStatistics() {
        log.perfStart();

        double pvalue = super.computeStatistics();
        // results can still be null after the superclass computes. The log then shows NaN rather
        // than failing.
        double chisqV = (results != null) ? results.chiSquareStatistic : Double.NaN;

        String msg = String.format("Finished computing categorical target statistics: chisquare value {%.4f}, adjusted value {%.4f}, target category {%d}, factor 1 category {%d}, factor 2 category {%d}, rows {%d}",
                chisqV, adjustedValue, nTargetCategs, nFactor1Categs, nFactor2Categs, nRows);
        log.perfLog(msg);

        log.perfStop();

        return pvalue;
    }

    @Override
    public boolean update(double[] record, boolean validateFactorVal) {
        double targetValueD = record[targetX];
        double factor1ValueD = record[factor1X];
        double factor2ValueD = record[factor2X];
        // The weight is read from the record itself, so a zero or negative value is taken as is.
        double weight = weightX >= 0 ? record[weightX] : 1;

        boolean hasResult = true;
        // Missing values are rejected here only on request. Otherwise they go to getCategoryIdx
        // and are caught only if they map outside the category range.
        if(validateFactorVal) {
            hasResult  = !MissingValue.isMissing(targetValueD) && !MissingValue.isMissing(factor1ValueD)
                && !MissingValue.isMissing(factor2ValueD);
        }

        int targetValue = 0;
        int factor1Value = 0;
        int factor2Value = 0;

        if (hasResult) {
            // Enumerated targets are validated here.
            targetValue = getCategoryIdx(targetValueD, targetCategoryMappings);
            // Factor categories are enumerated and must be validated
            factor1Value = getCategoryIdx(factor1ValueD, factor1CategoryMappings);
            factor2Value = getCategoryIdx(factor2ValueD, factor2CategoryMappings);
            // Any index outside [0, n) for the target or either factor rejects the whole record.
            // No partial count is stored.
            hasResult = targetValue >= 0 && targetValue < nTargetCategs
                    && factor1Value >= 0 && factor1Value < nFactor1Categs
                    && factor2Value >= 0 && factor2Value < nFactor2Categs;
        }

        if (hasResult) {
            // The two factors are flattened row-major into one column index. Example:
            // nFactor2Categs = 3, factor1Value = 2 and factor2Value = 1 give cellX = 7. Columns
            // span nFactor1Categs * nFactor2Categs cells.
            int cellX = factor1Value * nFactor2Categs + factor2Value;
            data.increment(targetValue, cellX, weight);
            ++validUpdCnt;
            totalNRecs +=  weight;
            validNRecs +=  weight;
        } else {
            ++invalidUpdCnt;
            // A rejected record adds to totalNRecs only when its weight is positive. An accepted
            // record adds its weight to both totals whatever its sign.
            if(weight > 0) {
                totalNRecs +=  weight;
            }
        }
        return hasResult;
    }

    /**
     * Order is always the first factor, then the second.
     */
    public int[] getFactorIndices() {
        int[] result = {factor1X, factor2X};
        return result;
    }
}
