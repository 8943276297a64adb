package com.ibm.bi.predict.algorithms.tree.summary;

import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.fastpattern.util.IntList;

/**
 * Summary statistics for continuous variables
 */
class ContinuousSummaryStats extends SummaryStats{
	
	/**
	 * Calculated mean for this set of rows and target
	 */
	private double mean;
	
	/**
	 * Sum of squared differences from the mean for this set of
	 * rows and target
	 */
	private double sumSquares;

	/**
	 * Make a new summary stats object from the given data rows against the
	 * given target.  Generate calculated statistics from the given information.
	 * @param target
	 * @param rows
	 */
	ContinuousSummaryStats(DataColumn target, IntList rows) {
		super(target, rows.len());
		
		// Welford's method for a running mean and variance
	    double mk = target.getValue(rows.value(0));
	    double vk= 0;

		for ( int k = 1; k < rows.len(); k++ ){
			double xk = target.getValue(rows.value(k));
			double dx = xk - mk;
			// k is zero-based, so k+1 values have been seen. For 2 then 4: mk goes 2 to 3, and vk
			// gains (4-3)*2 = 2, which is the sum of squares about 3.
			mk += dx/(k+1);
			vk += (xk - mk)*dx;
		}
		
		// The accumulated value is already the sum of squares,
		// no further averaging is needed
		this.mean = mk;
		this.sumSquares = vk;
	}
	
	/** Used to construct a completely new instance when merging */
	private ContinuousSummaryStats(DataColumn target, int len){
		super(target, len);
	}

	/**
	 * Calculated field totals / frequencies can't be returned for continuous fields
	 */
	@Override
	public int[] categoryFrequencies() {
		throw new UnsupportedOperationException("Cannot return category counts for a continuous target");
	}

	@Override
	public double expectedValue() {
		return mean;
	}

	/**
	 * The collected sum of squares is not very useful on its own, 
	 * convert to a mean square value to improve the impurity "score".
	 * This makes comparison between this and totalImpurity trivial
	 */
	@Override
	public double impurity() {
		return sumSquares / n;
	}
	
	/**
	 * Return the original sum of squares for the collected statistics
	 */
	@Override
	public double totalImpurity(){
		return this.sumSquares;
	}
	
	/** 
	 * Calculate the standard deviation for this set of statistics
	 */
	@Override
	public double std() {
		// This is the sample deviation, dividing by n-1. A single row gives 0/0, which is NaN.
		return Math.sqrt(sumSquares / (n-1));
	}
	
	/**
	 * For String output include the mean, standard deviation and the 
	 * number of rows in the summary
	 */
	@Override
	public String toString () {
		return String.format("mean=%6.2f, sd=%6.2f, #rows=%d", mean, std(), n);
	}

	@Override
	public SummaryStats merge(SummaryStats other) {
		// Combine both sums of squares with the squared deviations of
		// each part's mean from the combined mean
		
		int n1 = this.n(), n2 = other.n();
		double mean1 = this.expectedValue(), mean2 = other.expectedValue();
		
		ContinuousSummaryStats otherStats = (ContinuousSummaryStats)other;
		ContinuousSummaryStats combStats = new ContinuousSummaryStats(target, n1+n2);
		// Merging {2,4} (mean 3, ss 2) with {6} (mean 6, ss 0) gives mean 12/3 = 4. The ss is 2 +
		// 0 + 2*1 + 1*4 = 8, which matches {2,4,6} directly.
		combStats.mean = (n1*mean1 + n2*mean2) / combStats.n;
		combStats.sumSquares = totalImpurity() + otherStats.totalImpurity() +
				n1 * (mean1 - combStats.mean) * (mean1 - combStats.mean) +
				n2 * (mean2 - combStats.mean) * (mean2 - combStats.mean);
		return combStats;
	}
}
