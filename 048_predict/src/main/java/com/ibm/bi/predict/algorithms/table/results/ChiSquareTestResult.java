package com.ibm.bi.predict.algorithms.table.results;

/**
 * Result from chi-square calculation between explanatory and response fields.
 * 
 */
public class ChiSquareTestResult {
    /**
     * Both indices are -1 when the four-argument constructor is used.
     */
    public final int explanatoryFieldIndex;
    public final int responseFieldIndex;

    /**
     * The chi-square test statistic.
     */
    public final double chiSquareStatistic;

    /**
     * An estimate of the importance of the relationship. This is Cramer's V unless the table is
     * derived from a 2x2 contingency table, in which case it is phi (a scaled version of Cramer's V).
     * The effect size ranges from 0 (no relationship) to 1 (strong relationship)
     */
    public final double effectSize;

    /**
     * Cramer's V Statistic. The range is from 0 to 1 where 0 indicates no association and 1 indicates a perfect
     * association between the two variables.
     */
    public final double cramersv;

    /**
     * The minimum expected frequency in the residual table
     */
    public final double expectedCount;
    
    /**
     * The probability that the chi-square statistic or a more extreme value would occur by chance
     */
    public final double pValue;

    /**
     * Standard constructor
     * 
     * @param chiSquareStatistic result of chi-square test
     * @param effectSize the adjusted Cramer V statistic
     * @param cramersv the unadjusted Cramer V statistic
     * @param expectedCount the minimum expected frequency
     * @param  pValue test probability value
     */
    public ChiSquareTestResult(
            int responseFieldIndex, 
            int explanatoryFieldIdx, 
            double chiSquareStatistic, 
            double effectSize,
            double cramersv,
            double expectedCount,  
            double pValue) {
        // The response index comes first in the parameters, ahead of the explanatory index.
        // Swapping them at a call site would silently exchange row and column in toString.
        this.responseFieldIndex = responseFieldIndex;
        this.explanatoryFieldIndex = explanatoryFieldIdx;
        this.chiSquareStatistic = chiSquareStatistic;
        this.effectSize = effectSize;
        this.cramersv = cramersv;
        this.expectedCount = expectedCount;
        this.pValue = pValue;
    }

    /**
     * Constructor for contexts in which the field indices aren't used
     * @param chiSquareStatistic result of chi-square test
     * @param effectSize the adjusted Cramer V statistic
     * @param cramersV the unadjusted Cramer V statistic
     * @param pValue test probability value
     */
    public ChiSquareTestResult(double chiSquareStatistic, double effectSize, double cramersV, double pValue) {
        // Indices become -1 and expectedCount becomes 0, so expectedCount carries no minimum
        // expected frequency here.
        this(-1, -1, chiSquareStatistic, effectSize, cramersV, 0, pValue);
    }

    /**
     * Human readable representation.
     */
    @Override
    public String toString() {
        return String.format("[ row: %d, col: %d, X\u00b2: %f, effectSize: %f, Cramer's V: %f, expected: %f, pValue: %f ]",
            responseFieldIndex, explanatoryFieldIndex, chiSquareStatistic, effectSize, cramersv, expectedCount, pValue);
    }
}
