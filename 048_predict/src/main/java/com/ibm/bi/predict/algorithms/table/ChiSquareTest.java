package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.algorithms.table.results.ChiSquareTestResult;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.Matrix.EntryFunction;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Abstract class for calculating the chi-square statistics from provided data
 */
public abstract class ChiSquareTest {
	
	private static final Logger log = PredictLoggerFactory.getLogger(ChiSquareTest.class);

	protected Matrix data;

	/**
	 * Constructor
	 * @param data The data on which to compute the chi stat
	 */
	public ChiSquareTest(Matrix data) {
		this.data = data;
	}

	/**
	 * Computes the overall statistics using the chi-square function
	 * specified by the child class
	 * @return The resulting statistic values
	 */
	public ChiSquareTestResult computeOverallChiSquare() {
		return computeOverallStatistics(getChiSquareComputation());
	}

	/**
	 * Computes the cell statistics using the cell functions
	 * specified by the child class
	 * @return The resulting statistic values (rescaled if necessary)
	 */
	public List<ChiSquareTestResult> computeChiSquareStatisticsForCells() {
		log.debug("Computing chi square statistics for cells");
		log.perfStart();
		List<ChiSquareTestResult> results = new ArrayList<>();
		AtomicBoolean effectSizeNeedsRescaling = new AtomicBoolean(false);
		// The lambda cannot assign a local, so addResult reports through this AtomicBoolean
		// whether any kept cell has an effect size above 1.0.
		data.walkAll((row, col, val) -> addResult(row, col, val, results, effectSizeNeedsRescaling));
		log.perfLog("Finished computing chi square statistics for cells");
		// if effectSize exceeds 1.0 then it needs to be rescaled--divide all values by max effect size
		if (effectSizeNeedsRescaling.get()) {
			// getRescaledResults calls log.perfStop itself, so the timer is stopped exactly once
			// on either path.
			return getRescaledResults(results);
		}
		log.perfStop();
		return results;
	}

	/**
	 * Computes the statistics for a single cell and adds them to the results
	 * @param row The row of the cell
	 * @param col The column of the cell
	 * @param val The value of the cell
	 * @param results The list the cell result is added to
	 * @param effectSizeNeedsRescaling Set to true if the effect size of the cell exceeds 1.0
	 */
	private void addResult(int row, int col, double val, List<ChiSquareTestResult> results, AtomicBoolean effectSizeNeedsRescaling) {
		// Cells whose statistic is NaN or infinite are left out entirely, so the result list can
		// be shorter than the cell count, or empty.
		double cellChiSquareStat = computeChiSquareForCell(row, col, val);
		// do not record anything in the results if the cell statistic is NaN or infinite
		if (Double.isNaN(cellChiSquareStat) || Double.isInfinite(cellChiSquareStat)) return;
		
		// compute the effect size and note whether the effect size value needs to be rescaled
		double effectSize = computeEffectSizeForCell(row, col, cellChiSquareStat);
		// Only a flag is set here. Rescaling needs the maximum over all kept cells, which is known
		// only after the walk ends.
		if (effectSize > 1.0) effectSizeNeedsRescaling.set(true);
		
		// compute the p-value
		double pValue = 1.0 - cdfChi(cellChiSquareStat, 1);
		// This is the raw p-value times the cell count and is not capped at 1.0. For example, p =
		// 0.2 in a 2x3 table gives 1.2.
		double adjustedPValue = getAdjustedPValue(pValue);

		// cramersV is not computed for cells
		double cramersV = -1.0;
		
		// compute the expected value
		double expectedValue = computeExpectedValueForCell(row, col, val);
		// Cramer's V is -1.0 in every cell result, as a marker that it is not computed per cell.
		results.add(new ChiSquareTestResult(row, col, cellChiSquareStat, effectSize, cramersV, expectedValue, adjustedPValue));
	}
	
	/**
	 * There is a difference between the overall chi stat for the variable and the cell chi stats 
	 * for the variable.  Implementations of this method contain the function for the overall 
	 * chi stat computation, whereas implementations of the getChiSquareCellComputation contain the 
	 * function for the chi stat for the individual cells
	 * @return The chi stat function for the variable (overall)
	 */
	protected abstract EntryFunction getChiSquareComputation();
	
	/**
	 * There is a difference between the overall chi stat for the variable and the cell chi stats 
	 * for the variable.  Implementations of this method contain the function for the chi stat 
	 * for the individual cells, whereas implementations of the getChiSquareComputation contain the 
	 * function for the overall chi stat computation
	 * @return The chi stat function for cells
	 */
	protected abstract EntryFunction getChiSquareCellComputation();

	/**
	 * Different models may use different ways to compute expected value for cell
	 * @return
	 */
	protected abstract EntryFunction getExpectedValueComputation();

	/**
	 * Different implementations use different methods for the computation of effect sizes
	 * for cells
	 * @return
	 */
	protected abstract EntryFunction getEffectSizeCellComputation();

	/**
	 * Called if effect size results are greater than 1.0--divides all values by the max effect size
	 * @param unscaledResults The results with effect sizes greater than 1.0
	 * @return The rescaled results with effect sizes of at most 1.0
	 */
	private List<ChiSquareTestResult> getRescaledResults(List<ChiSquareTestResult> unscaledResults) {
		// Effect sizes are divided by the largest one, so that largest becomes exactly 1.0. For
		// example, 0.5 and 2.0 become 0.25 and 1.0.
		double maxEffectSize = getMaxEffectSize(unscaledResults);
		log.perfLog("Rescaling results");
		// New result objects are built, and every field other than effectSize is copied unchanged.
		List<ChiSquareTestResult> scaledResults = unscaledResults.stream()
				.map(result -> 	new ChiSquareTestResult(
							result.responseFieldIndex, 
							result.explanatoryFieldIndex, 
							result.chiSquareStatistic,
							result.effectSize / maxEffectSize, // this is where the scaling occurs
							result.cramersv,
							result.expectedCount,
							result.pValue))
				.collect(Collectors.toList());
		log.perfLog("Finished rescaling results");
		log.perfStop();
		return scaledResults;
	}

	/**
	 * Gets the maximum value from the effect size values in a list of results
	 * @param results The list of results
	 * @return The maximum effect size (will be greater than 1.0)
	 */
	private double getMaxEffectSize(List<ChiSquareTestResult> results) {
		// Optional.get() throws on an empty list. That never happens here, because the rescaling
		// flag is set only for a cell that is then added.
		return results.stream()
				.max(Comparator.comparingDouble(r -> r.effectSize))
				.map(r -> r.effectSize).get();
	}

	/**
	 * Computes the overall statistics for the matrix
	 * @param fn The chi-square statistic function
	 * @return
	 */
	private ChiSquareTestResult computeOverallStatistics(EntryFunction fn) {
		log.debug("Computing overall chi square statistics");
		log.perfStart();
		double chiSquareStat = computeChiSquareStatistic(fn);
		// The upper tail of the chi-square distribution with df from getDegreesOfFreedom gives the
		// p-value.
		double pValue = 1.0-cdfChi(chiSquareStat, getDegreesOfFreedom());
		// Phi is sqrt(chi-square / total count) over the whole table.
		double effectSize = phi(chiSquareStat, data.sum());
		double cramersV = cramersV(chiSquareStat, data.sum(), data.rowDimension(), data.columnDimension());
		log.perfStop();
		return new ChiSquareTestResult(
				chiSquareStat,
				effectSize,
				cramersV,
				pValue);
	}

	/**
	 * Gets the degrees of freedom for the chi-square calculation
	 * @return The degrees of freedom
	 */
	private int getDegreesOfFreedom() {
		if(data.is2DMatrix()) {
			// For a full table df is (rows - 1) * (columns - 1); a 3x4 table gives 6.
			return (data.rowDimension() - 1) * (data.columnDimension() - 1);
		}
		else if(!data.isOneByOneMatrix()) {
			// For a single row or column of k cells df is k - 1.
			return data.rowDimension() > 1 ? (data.rowDimension() - 1) : (data.columnDimension() - 1);
		}
		// A 1x1 table has zero degrees of freedom.
		return 0;
	}
	
	
	
	/**
	 * Given the specified element of the matrix, computes the chi stat for this cell
	 * @param row The row of this cell
	 * @param col The column of this cell
	 * @param val The value of this cell
	 * @return
	 */
	private double computeChiSquareForCell(int row, int col, double val) {
		
		double chiSquareStatistic = getChiSquareCellComputation().apply(row, col, val);
		
		double multFactor;
		if(data.is2DMatrix()) {
			// The cell value is divided by (1 - rowTotal/N)(1 - colTotal/N). With N = 100, a row
			// total of 40 and a column total of 50, the factor is 1/(0.6 * 0.5) = 3.33. A row or
			// column holding all of N gives an infinite or NaN result, and addResult drops that
			// cell.
			multFactor = 1.0 / ((1.0 - data.rowTotal(row) / data.sum()) * (1.0 - data.columnTotal(col) / data.sum()));
		}
		else if(!data.isOneByOneMatrix()) {
			double innerDivisor = data.rowDimension() > 1? (double) data.rowDimension() : (double) data.columnDimension();
			// For k cells in one row or column the factor is 1/(1 - 1/k); k = 4 gives 4/3.
			multFactor = 1.0 / (1.0 - 1.0 / innerDivisor);
		}
		else {
			// A 1x1 table yields NaN, so addResult records no cell results at all.
			return Double.NaN;
		}
		
		return multFactor * chiSquareStatistic;
	}

	/**
	 * Computes the effect size for a cell, given the chi-square statistic
	 * @param row The row of the cell
	 * @param col The column of the cell
	 * @param chiSquareStatistic The chi-square statistic for the cell
	 * @return The effect size for this cell based on the value of the chi-square
	 */
	private double computeEffectSizeForCell(int row, int col, double chiSquareStatistic) {
		return getEffectSizeCellComputation().apply(row, col, chiSquareStatistic);
	}
	
	/**
	 * Calculate expected value for cell
	 * @param row
	 * @param col
	 * @param val
	 * @return
	 */
	private double computeExpectedValueForCell(int row, int col, double val) {
		return getExpectedValueComputation().apply(row, col, val);
	}
	
	/**
	 * Computes the overall chi-square statistics for the matrix
	 * @param fn The chi-square statistic function
	 * @return
	 */
	private double computeChiSquareStatistic(EntryFunction fn) {
		double chiSquareStat = data.sumAll(fn);
		log.perfLog("Finished computing chi-square stat");
		return chiSquareStat;
	}
	
	/**
	 * Chi-square cdf helper function
	 * @param chiSquareStat The chi-square statistic
	 * @param degreesOfFreedom The degrees of freedom
	 * @return cdf value
	 */
	private double cdfChi(final double chiSquareStat, final double degreesOfFreedom) {
		// NaN is returned directly instead of being passed to the distribution function.
		return Double.isNaN(chiSquareStat) ? Double.NaN : DistributionFunctions.cdfChi(chiSquareStat, degreesOfFreedom);
	}

	/**
	 * Adjusts the p-value of a cell by the number of cells
	 * @return
	 */
	private double getAdjustedPValue(double pValue) {
		return pValue * data.rowDimension() * data.columnDimension();
	}

	/**
	 * Compute PHI for effect size
	 * @param chiSquareStat
	 * @param totalRecords
	 * @return
	 */
	private double phi(final double chiSquareStat, final double totalRecords) {
		// A zero total gives NaN or infinity rather than an exception.
		return Math.sqrt(chiSquareStat / totalRecords);
	}

	/**
	 * Computes CramersV
	 * @param chiSquareStat The chi-square statistic for the matrix
	 * @param totalRecords The total number of records
	 * @param numberOfRows The number of rows
	 * @param numberOfCols The number of columns
	 * @return The CramersV
	 */
	private double cramersV(final double chiSquareStat, final double totalRecords, final int numberOfRows, final int numberOfCols) {

		// A table with a single column always reports 0.0.
		if(numberOfCols <= 1) {
			return 0.0;
		}

		// These are bias-corrected dimensions. With 3 rows and N = 101, rtilde = 3 - 4/100 = 2.96.
		double rtilde = numberOfRows - (numberOfRows-1)*(numberOfRows-1)/(totalRecords-1.0);
		double ctilde = numberOfCols - (numberOfCols-1)*(numberOfCols-1)/(totalRecords-1.0);

		// At or below 1 the divisor further down would be zero or negative, so 0.0 is returned
		// instead.
		if (rtilde<=1 || ctilde<=1) {
			return 0.0;
		}

		// The bias term (r-1)(c-1)/(N-1) is subtracted from phi squared, and the result is floored
		// at 0 so the square root stays real.
		double phitildeplus = Math.max(0, (chiSquareStat/totalRecords)-(numberOfRows-1)*(numberOfCols-1)/(totalRecords-1.0));

		// The result is capped at 1.0.
		return Math.min(Math.sqrt(phitildeplus / Math.min(rtilde-1.0, ctilde-1.0)),1.0); // <-- Cramer's V
	}
}
