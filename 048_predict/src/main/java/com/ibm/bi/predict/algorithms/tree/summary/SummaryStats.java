package com.ibm.bi.predict.algorithms.tree.summary;

import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.util.IntList;

/**
 * Collect the impurity and general summary statistics for a node
 * and the data rows it contains.  Both target-dependent (e.g. impurity)
 * and target-independent (e.g. frequencies) values may be present.
 *
 */
public abstract class SummaryStats {

	/**
	 * DataColumn to be used as target for this summary information. 
	 */
	final protected DataColumn target;
	
	/**
	 * Number of values collected in this summary
	 */
	protected int n;
	
	public SummaryStats(DataColumn target, int n){
		// This check runs only when assertions are enabled. Otherwise zero or negative counts
		// pass.
		assert n > 0;

		this.target = target;
		this.n = n;
	}
	
	// Constructor to allow a stats object to be made with no target information
	public SummaryStats(int n) {
		// Summaries built this way return null from target().
		this(null, n);
	}
	
	/**
	 * Create a new instance ensuring that the correct implementation is 
	 * used for the target, data and rows provided
	 * @param target
	 * @param rows
	 * @return
	 */
	public static SummaryStats of(DataColumn target, IntList rows) {
		// Every type other than CATEGORICAL, including DATETIME, is summarised as continuous.
		if (target.getType() == FieldType.CATEGORICAL)
			return new CategoricalSummaryStats(target, rows);
		
		return new ContinuousSummaryStats(target, rows);
	}

	// Field level answers
	/**
	 * The number of occurrences of each category
	 * @return
	 */
	public abstract int[] categoryFrequencies();
	
	/**
	 * Standard deviation of the values in the summary.  This generally only
	 * makes sense in the context of continuous target values
	 * @return
	 */
	public abstract double std();
	
	/**
	 * Calculate the expected value for the summary.  This is generally 
	 * the mode for categorical values or the mean for continuous values 
	 * @return
	 */
	public abstract double expectedValue();


	/**
	 * Number of items collected in this summary
	 * @return
	 */
	public final int n(){return n;}
	
	/**
	 * Return the target that created these summary stats
	 * @return
	 */
	public DataColumn target() { return target; }

	/**
	 * Impurity of the given data and target. 0 = Pure whereas the higher the value (categorical 
	 * or continuous) the worse the impurity is considered. 
	 * @return
	 */
	protected abstract double impurity();
	
	/**
	 * Return the total impurity for the SummaryStats taking into 
	 * account exactly how many rows are being summarized. Implementations
	 * are expected to extend this if they have more efficient implementation
	 * than is available via the default implementation
	 * @return
	 */
	public double totalImpurity() {
		// Scales the per-row impurity back up to the whole node, e.g. gini 0.375 over 4 rows gives
		// 1.5. The continuous subclass returns its sum of squares directly instead.
		return n * impurity();
	}
	
	/**
	 * Merge another summary's values with this summary's values creating
	 * a new (merged) summary
	 * @param other summary to merge with this summary 
	 * @return
	 */
	public abstract SummaryStats merge(SummaryStats other);
}
