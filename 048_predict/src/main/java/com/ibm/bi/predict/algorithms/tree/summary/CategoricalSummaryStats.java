package com.ibm.bi.predict.algorithms.tree.summary;

import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.fastpattern.util.IntList;

/**
 * Summary statistics for categorical variables
 *
 */
public class CategoricalSummaryStats extends SummaryStats {

	/** The gini impurity score for this categorical item */
	private double gini;

	/** The frequencies of the differerent categories */
	private final int[] frequencies;

	/**
	 * Make a new summary stats object from the given data rows against the
	 * given target.  Generate calculated statistics from the given information.
	 * 
	 * @param target
	 * @param rows
	 */
	public CategoricalSummaryStats(DataColumn target, IntList rows) {
		// The frequencies must be built before the gini, because calculateGini reads them.
		super(target, rows.len());
		this.frequencies = makeFrequencies(target, rows);
		this.gini = calculateGini();
	}
	
	/**
	 * Make an empty summary object but make sure the frequencies array is the correct length
	 * @param target
	 */
	private CategoricalSummaryStats(DataColumn target, int len){
		super(target, len);
		this.frequencies = new int[target.getCategoryCount()];
	}

	/**
	 * Calculate the gini coefficient
	 * @return
	 */
	private double calculateGini() {
		double sumFrequencySquared = 0;
		for (int frequencie : frequencies)
			sumFrequencySquared += (double)frequencie * frequencie;

		// Gini is 1 minus the sum of squared category shares. For frequencies {3,1} and n=4 it is
		// 1 - (9+1)/16 = 0.375. The double cast keeps the squares from overflowing int.
		return 1 - sumFrequencySquared / n / n;
	}

	/**
	 * Expected value for a categorical node is the most common value
	 */
	@Override
	public double expectedValue() {
		// Index 0 is the starting candidate. Because of >=, a tie goes to the highest index, so
		// {2,2} gives 1.
		int max = 0;
		for ( int i = 1; i < frequencies.length; i++ )
			if (frequencies[i] >= frequencies[max]) 
				max = i;

		return max;
	}
	
	@Override
	/** Standard deviations don't do so good for categorical values */
	public double std() {
		throw new UnsupportedOperationException("Cannot compute standard deviation for categorical node");
	}

	/**
	 * For a categorical field impurity is simply the gini coefficient
	 */
	@Override
	public double impurity() {
		return gini;
	}

	/**
	 * For String output include the mode, it's frequency and the 
	 * number of rows in the summary
	 */
	@Override
	public String toString () {
		return String.format("mode=%d, (%2.1f%%), #rows=%d", (int)expectedValue(), modeFraction()* 100, n);
	}

	@Override
	public int[] categoryFrequencies() { return frequencies; }

	/**
	 * The fraction of rows in the summary that have the most
	 * common category. e.g. 0.5 is 50%. 
	 * @return
	 */
	private double modeFraction() {
		return (double)frequencies[(int)expectedValue()] / n;
	}

	/**
	 * Make the frequency array for the given target against the given row ids
	 * @param target
	 * @param rows
	 * @return
	 */
	private static int[] makeFrequencies(DataColumn target, IntList rows) {
		int[] result = new int[target.getCategoryCount()];		
		int len = rows.len();

		for ( int i = 0; i < len; i++ ) {
			int row = rows.value(i);
			// Each target value is used as an array index, so it must lie in
			// 0..getCategoryCount()-1.
			int idx = (int)target.getValue(row);
			result[idx] += 1;
		}

		return result;
	}

	@Override
	public SummaryStats merge(SummaryStats other) {
		CategoricalSummaryStats otherStats = (CategoricalSummaryStats)other;
		// This instance's gini stays at its default until line 128 sets it. The other summary is
		// read up to this target's category count.
		CategoricalSummaryStats combStats = new CategoricalSummaryStats (target, n+otherStats.n);
	
		// Add the frequencies, then use the same calculated gini function anyway 
		for ( int i = 0; i < combStats.frequencies.length; i++ )
			combStats.frequencies[i] = frequencies[i] + otherStats.frequencies[i];
		combStats.gini = combStats.calculateGini();
		
		return combStats;
	}
}
