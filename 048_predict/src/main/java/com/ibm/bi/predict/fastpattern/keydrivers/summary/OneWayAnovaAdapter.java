package com.ibm.bi.predict.fastpattern.keydrivers.summary;

import com.ibm.bi.predict.algorithms.table.OneWayAnova;
import com.ibm.bi.predict.algorithms.table.results.AnovaResult;
import com.ibm.bi.predict.sa.execution.utils.TriFunction;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Adapter exposing a one-way ANOVA through the {@link AccumStats4InteractTests} interface.
 */
public class OneWayAnovaAdapter implements AccumStats4InteractTests {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The three per-category arrays are indexed by factor code 0..numFactorCats-1 and sized once
	 * in the constructor.
	 */
	private final int numFactorCats;
	private final int targetIdx;
	private final int factorIdx;
	private final TriFunction<List<Double>,List<Double>,List<Double>,OneWayAnova> anovaFactory;
	
	private final double[] numRecordsPerCategory;
	private final double[] targetMeans;
	private final double[] sumOfSquares;
	
	private AnovaResult result;
	
	public OneWayAnovaAdapter(final int numFactorCats, final int targetIdx, final int factorIdx) {
		this(numFactorCats, targetIdx, factorIdx, (targetMeansList, numRecordsList, sumOfSquaresList) -> new OneWayAnova(targetMeansList, numRecordsList, sumOfSquaresList));
	}
	
	public OneWayAnovaAdapter(final int numFactorCats, final int targetIdx, final int factorIdx, final TriFunction<List<Double>,List<Double>,List<Double>,OneWayAnova> anovaFactory) {
		super();
		this.numFactorCats = numFactorCats;
		this.targetIdx = targetIdx;
		this.factorIdx = factorIdx;
		this.anovaFactory = anovaFactory;
		
		this.numRecordsPerCategory = new double[numFactorCats];
		this.targetMeans = new double[numFactorCats];
		this.sumOfSquares = new double[numFactorCats];
	}
	
	/* (non-Javadoc)
	 * @see com.qualara.ac.acmath.accumstats.AccumStats4InteractTests#update(double[], boolean)
	 */
	@Override
	public boolean update(final double[] values, final boolean validate) {
		final double targetVal = values[this.targetIdx];
		// The factor value is truncated to an int, so a code of 2.7 is counted as category 2.
		final int factorCat = (int) values[this.factorIdx];
		
		// The factor and the target are checked only when validate is true. A missing target or
		// factor rejects the row. With validate false, an out-of-range code throws
		// ArrayIndexOutOfBoundsException.
		if(validate && (MissingValue.isMissing(targetVal) || MissingValue.isMissing(values[this.factorIdx]) || (factorCat < 0) || (factorCat >= this.numFactorCats))) {
			return false;
		}
		
		// incremental (Welford) update of the per-category count, mean and sum of squares
		final double oldCount = this.numRecordsPerCategory[factorCat];
		final double newCount = oldCount + 1d;
		this.numRecordsPerCategory[factorCat] = newCount;
		
		final double oldMean = this.targetMeans[factorCat];
		// Single-pass running update. If the category holds one record with value 2 and 4 arrives,
		// the count becomes 2, the mean becomes 3, and the sum of squares grows by (1/2)*2*2 = 2.
		this.targetMeans[factorCat] += (1d / newCount) * (targetVal - oldMean);
		// diff must use the mean captured before the update above. Using the new mean would shrink
		// the sum-of-squares increment.
		final double diff = targetVal - oldMean;
		this.sumOfSquares[factorCat] += (oldCount / newCount) * diff * diff;
		
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.acmath.accumstats.AccumStats4InteractTests#computeStatistics()
	 */
	@Override
	public double computeStatistics() {
		// The arrays are boxed into lists for the ANOVA factory. The result is kept so the getters
		// can read it after this call.
		this.result = this.anovaFactory
				.apply(Arrays.asList(ArrayUtils.toObject(this.targetMeans)),
						Arrays.asList(ArrayUtils.toObject(this.numRecordsPerCategory)),
						Arrays.asList(ArrayUtils.toObject(this.sumOfSquares)))
				.compute();
		
		return this.result.pValue;
	}

	/**
	 * Returns the adjusted R squared calculated in the anova.
	 */
	@Override
	public double getFitMeasure() {
		// result is set only by computeStatistics(). Calling this or getPValue() before that call
		// throws NullPointerException.
		return this.result.adjustedRSquared;
	}
	
	/**
	 * ANOVA does not calculate the classification accuracy, so zero is returned.
	 */
	@Override
	public double getAccuracy() {
		return 0D;
	}

	// Remaining interface methods, not supported by this adapter.
	
	public void addMissingCounts(double totalMissing, double targetMissing) { /*no operation*/}

	public int compareTo(AccumStats4InteractTests other) {
		return 0;
	}

	public int[] getCovariateIndices() {
		return null;
	}

	public double getEffectSize() {
		return 0;
	}

	public int[] getFactorIndices() {
		// Only the single factor index is reported. There are no covariates.
		return new int[]{this.factorIdx};
	}

	public double getInterestingness() {
		return 0;
	}

	public int getInvalidUpdCnt() {
		return 0;
	}

	@Override
	public double getPValue() {
		return this.result.pValue;
	}

	public int getTargetIndex() {
		return this.targetIdx;
	}

	public double getTotalNRecs() {
		return 0;
	}

	public double getValidNRecs() {
		return 0;
	}

	public int getValidUpdCnt() {
		return 0;
	}

	public int getWeightIndex() {
		return 0;
	}

	public boolean merge(AccumStats4InteractTests other) {
		return false;
	}

	public boolean merge(List<? extends AccumStats4InteractTests> others) {
		return false;
	}

	public void setInterestingness(double interestingness) {/*no operation*/ }

	public Object readObject(DataInput in) throws IOException {
		return null;
	}

	public void writeObject(DataOutput out) throws IOException {/*no operation*/}

}
