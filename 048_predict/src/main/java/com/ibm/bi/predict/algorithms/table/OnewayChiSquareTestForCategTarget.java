package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.qualara.math.MissingValue;

/**
 * Chi-Square test for target categorical vs. factor categorical (1 factor)
 */
public class OnewayChiSquareTestForCategTarget extends AbstractChiSquareTestForCategTarget {

	/** serialVersionUID */
    private static final long serialVersionUID = -4478239828704672858L;

    private static final Logger log = PredictLoggerFactory.getLogger(OnewayChiSquareTestForCategTarget.class);
	
	/**
	 * Constructor with minimum pass in fields.
	 * @param nTargetCategs number of target categories
	 * @param nFactorCategs number of factor categories
	 * @param targetX index of target data field
	 * @param factorX index of factor data field
	 * @param nRows number of rows in data matrix
	 */
	public OnewayChiSquareTestForCategTarget(final int nTargetCategs, final int nFactorCategs,
			final int targetX, final int factorX, final int nRows) {
		// Weight index -1 means unweighted, so every record counts 1.0.
		this(nTargetCategs, nFactorCategs, targetX, factorX, nRows, -1);
	}
	
	/**
	 * Constructor 
	 * @param nTargetCategs number of target categories
	 * @param nFactorCategs number of factor categories
	 * @param targetX index of target data field
	 * @param factorX index of factor data field
	 * @param nRows number of rows in data matrix
	 * @param weightX index of weight data field
	 */
	public OnewayChiSquareTestForCategTarget(final int nTargetCategs, final int nFactorCategs,
			final int targetX, final int factorX, final int nRows, final int weightX) {
		this(nTargetCategs, nFactorCategs, targetX, factorX, nRows, weightX, 0d);
	}

	/**
	 * Constructor
	 * @param nTargetCategs number of target categories
	 * @param nFactorCategs number of factor categories
	 * @param targetX index of target data field
	 * @param factorX index of factor data field
	 * @param nRows number of rows in data matrix
	 * @param weightX index of weight data field
	 * @param threshold threshold value passed to the base test
	 */
	public OnewayChiSquareTestForCategTarget(final int nTargetCategs, final int nFactorCategs,
			final int targetX, final int factorX, final int nRows, final int weightX,
			final double threshold) {
		this(nTargetCategs, nFactorCategs, targetX, factorX, nRows, weightX, threshold, 0);
	}
	
	/**
	 * Constructor
	 * @param nTargetCategs number of target categories
	 * @param nFactorCategs number of factor categories
	 * @param targetX index of target data field
	 * @param factorX index of factor data field
	 * @param nRows number of rows in data matrix
	 * @param weightX index of weight data field
	 * @param threshold threshold value passed to the base test
	 * @param minCategoryFrequency value used to set the minimum category frequency for categorical variables
	 */
	public OnewayChiSquareTestForCategTarget(final int nTargetCategs, final int nFactorCategs,
			final int targetX,final int factorX, final int nRows,final int weightX,
			final double threshold, final int minCategoryFrequency) {
		
		// Only one factor field is used. update and getFactorIndices read factor1X alone.
		super(nTargetCategs, nFactorCategs, 1, targetX, factorX, -1, nRows, weightX,
				threshold, minCategoryFrequency);
	}
		
	/**
	 * Compute chi-square statistics for target and factor
	 * @return The p value computed by the base class
	 */
	@Override
	public double computeStatistics() {
		log.perfStart();
		double pvalue = super.computeStatistics();
		// If the base computation left no results, NaN is logged.
		double chisqV = results != null ? results.chiSquareStatistic : Double.NaN;
		String msg = String.format("Finished computing categorical target statistics: chisquare value {%.4f}, adjusted value {%.4f}, target category {%d}, factor category {%d}, rows {%d}", 
				chisqV, adjustedValue, nTargetCategs, nFactor1Categs, nRows);
		log.perfLog(msg);
		log.perfStop();
		return pvalue;
	}

    /**
	 * Update chi-square table with one data record.
	 * Increment the table cell of (targetValue, factor1Value) by the record weight. 
	 * @param record data record
	 * @param validateFactorVal handle factor val
	 * @return true if record is successfully updated
	 */
	@Override
	public boolean update(final double[] record, final boolean validateFactorVal) {
		
		final double targetValueD = record[targetX];
		final double factor1ValueD = record[factor1X];

		// Weights are read from the record only when a weight index is set, and they are not
		// checked for sign or missing values.
		double weight = (weightX >= 0) ? record[weightX] : 1.0;
		
		boolean hasResult = true;
		// Missing target or factor values are rejected only when validation is requested.
		// Otherwise they go on to the category lookup.
		if(validateFactorVal) {
			hasResult = !MissingValue.isMissing(targetValueD) && !MissingValue.isMissing(factor1ValueD);
		}
		int targetValue = 0, factor1Value = 0;
		
		if(hasResult) {
		    targetValue = getCategoryIdx(targetValueD, targetCategoryMappings);
            factor1Value = getCategoryIdx(factor1ValueD, factor1CategoryMappings);

            // Any index outside the table, such as a negative one from an unmapped value, rejects
            // the record before the table is touched.
            hasResult = targetValue >= 0 && targetValue < nTargetCategs &&
                        factor1Value >= 0 && factor1Value < nFactor1Categs;
		}
		
		if(hasResult) {
			// The record adds its weight to row = target category and column = factor category.
			data.increment(targetValue, factor1Value, weight);
			validUpdCnt++;
			totalNRecs += weight;
			validNRecs += weight;
		}
		else {
			// Rejected records still count toward totalNRecs, but only with a positive weight.
			// Accepted records add their weight unconditionally.
			invalidUpdCnt++;
			if (weight > 0) totalNRecs += weight;
		}
		return hasResult;
	}
	
	public int[] getFactorIndices() {
		// A new array is returned on each call.
		int[] result = {factor1X};
		return result;
	}

}
