package com.ibm.bi.predict.algorithms.table;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;
import com.ibm.bi.predict.algorithms.summaries.Means;
import com.ibm.bi.predict.algorithms.table.results.AnovaResult;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.List;

public class OneWayAnova {
	
	private static final Logger log = PredictLoggerFactory.getLogger(OneWayAnova.class);
	
	/**
	 * Significance level to determine if the factor is significant
	 */
	public static final double SIGNIFICANCE_LEVEL = 0.05;
	
	/**
	 * The threshold of the adj R-squared value--if the calculated adj r-squared 
	 * value is below this, then the Factor is not considered significant
	 */
	public static final double ADJ_R2_THRESHOLD_VALUE = 0.1;
	
	/**
	 * The list of values (typically this is average value). 
	 * There are one or more values for each level (e.g., high, medium, low)
	 */
	private final List<Double> values;

	/**
	 * The list of counts for each row (level)
	 */
	private final List<Double> counts;

	/**
	 * The list of sums of squares (for variances). There are one or more 
	 * values for each level (e.g., high, medium, low)
	 */
	private final List<Double> sumOfSquares;
	
	/**
	 * The mean value
	 */
	private double mean = 0;

	/**
	 * The F probability value
	 */
	private double pValue = Double.NaN;
	
	/**
	 * The effect size of the anova
	 */
	private double effectSize = 0;
	
	/**
	 * The adjusted r-squared value
	 */
	private double adjustedRSquared = 0;
	
	private ThreeLevelScale associationStrengthLevel;
	
	/**
	 * The fStatistic value
	 */
	private double fStatistic = Double.NaN;

	/**
	 * The sum of squares within groups
	 */
	private double withinSumOfSquares;

	/**
	 * The sum of squares between groups
	 */
	private double betweenSumOfSquares;

	/**
	 * The total sum of squares
	 */
	private double totalSumOfSquares;

	/**
	 * Constructor calculates the mean calling the another constructor with zero mean 
	 * @param values
	 * @param counts
	 * @param sumOfSquares
	 */
	public OneWayAnova(List<Double> values, List<Double> counts, List<Double> sumOfSquares) {
		// A this(...) call must come first in a constructor, so the mean is passed as 0.0 and
		// replaced on the next line.
		this(values, counts, sumOfSquares, 0.0);
		// The mean is the count-weighted mean of values.
		this.mean = calculateMean(values, counts);
	}

	/**
	 * This constructor is used when mean has been pre-calculated
	 * @param values
	 * @param counts
	 * @param sumOfSquares
	 * @param mean
	 */
	public OneWayAnova(List<Double> values, List<Double> counts, List<Double> sumOfSquares, double mean) {
		this.values = values;
		this.counts = counts;
		this.sumOfSquares = sumOfSquares;
		this.mean = mean;
	}

	/**
	 * Do the calculation and return the result
	 * @return The anova result
	 */
	public AnovaResult compute() {

		double totalRecordCount = getTotalRecordCount();
		// withinDf is N - k, where k is the number of groups.
		double withinDf = totalRecordCount - totalCategories();
		this.withinSumOfSquares = withinSumOfSquares();
		// withinDf may be zero or negative here. The quotient is used only when
		// calculateFStatisticAndPValue confirms withinDf > 0.
		double meanSquareWithin = withinSumOfSquares / withinDf;
		double betweenDf = totalCategories() - 1.0;
		this.betweenSumOfSquares = betweenSumOfSquares();
		double meanSquareBetween = betweenSumOfSquares / betweenDf;
		
		// calculate F statistic and p-value
        calculateFStatisticAndPValue(withinDf, meanSquareWithin, betweenDf, meanSquareBetween);
        this.adjustedRSquared = calculateAdjustedRSquared(this.withinSumOfSquares, withinDf, betweenSumOfSquares);

        // if it's significant set the effect-size as x = Sbetween/(Sbetween+ Swithin)
		if (!Double.isNaN(pValue) && pValue <= SIGNIFICANCE_LEVEL && adjustedRSquared > ADJ_R2_THRESHOLD_VALUE) {
			// totalSumOfSquares is set only on this significant path. Otherwise it stays 0.
			this.totalSumOfSquares = betweenSumOfSquares + withinSumOfSquares; 
	        // The effect size is the between share of the total sum of squares; 48 of 80 gives
	        // 0.6.
	        this.effectSize = betweenSumOfSquares / totalSumOfSquares;
			log.debug("Factor is significant - pValue={} effectSize={} adjR2={}",
					new Object[]{pValue, effectSize, adjustedRSquared});
			// The strength level comes from the adjusted R-squared, not from the effect size.
			associationStrengthLevel = calculateStrengthLevel(adjustedRSquared);
			return new AnovaResult(pValue, effectSize, adjustedRSquared, fStatistic, associationStrengthLevel);
		}
		// not significant: no effect size and no strength level
		return new AnovaResult(pValue, 0.0, adjustedRSquared, fStatistic, null);
	}

	public static ThreeLevelScale calculateStrengthLevel(double adjRSquared) {
		// The bounds are inclusive: 0.35 is LOW and 0.7 is MEDIUM.
		if (adjRSquared <= 0.35) {
			return ThreeLevelScale.LOW;
		} else if (adjRSquared <= 0.7) {
			return ThreeLevelScale.MEDIUM;
		} else {
			return ThreeLevelScale.HIGH;
		}
	}

	/**
	 * Get the p value of the F test
	 * @return The p value, or NaN if it could not be computed
	 */
	public double getPValue() {
		return pValue;
	}
	
	public ThreeLevelScale getStrengthLevel() {
		return associationStrengthLevel;
	}

	public double getEffectSize() {
		return effectSize;
	}

	public double getAdjustedRSquared() {
		return adjustedRSquared;
	}

	/**
	 * Getter of the f statistic
	 * @return
	 */
	public double getFStatistic() {
		return fStatistic;
	}

	/**
	 * Getter of the factor sum of squares as a share of the total sum of squares
	 * @return
	 */
	public double getFactorSumOfSquares() {
		return (getTotalSumOfSquares() - withinSumOfSquares) / getTotalSumOfSquares();
	}
	
	/**
	 * Get total sum of squares
	 * @return
	 */
	public double getTotalSumOfSquares() {
		return betweenSumOfSquares + withinSumOfSquares;
	}
	
	/**
	 * Calculates the F statistic and its p-value
	 * @param withinDf
	 * @param meanSquareWithin
	 * @param betweenDf
	 * @param meanSquareBetween
	 */
	private void calculateFStatisticAndPValue(double withinDf, double meanSquareWithin, double betweenDf, double meanSquareBetween) {
		// check sum(X-mean(X)^2) (=this.withinSumOfSquares) <= 0
		if(withinSumOfSquares > 0.0 && withinDf > 0.0 && betweenDf > 0.0) {
			// F is the ratio of the two mean squares. For example, SSB = 48 with df 3 gives 16,
			// SSW = 32 with df 16 gives 2, so F = 8.
			this.fStatistic = meanSquareBetween / meanSquareWithin;
			log.debug("Computed F-ratio - f-ratio={} meanSquareBetween={} meanSquareWithin={}",
					new Object[]{fStatistic, meanSquareBetween, meanSquareWithin});
			double cdfF = cdfF(fStatistic, betweenDf, withinDf);
			pValue = 1 - cdfF;
		} else {
			this.fStatistic = Double.NaN;
			// If there is no within-group spread but there is spread between groups, the p-value
			// is forced to 0. Every other degenerate case gives NaN.
			pValue = (withinSumOfSquares < 1e-12 && betweenSumOfSquares >= 1e-12) ? 0.0 : Double.NaN;
		}
	}

	/**
	 * Calculate Adjusted R-squared metric value:
	 * 
	 * adj_Rsq = 1-(SSE/(n-k))/(SST/(n-1))
	 * 
	 * where: SSE = within sum of squares, SST = total sum of squares, n = # records, k = # categories
	 * 
	 * @return
	 */
	private double calculateAdjustedRSquared(double withinSumOfSquares, double withinDf, double betweenSumOfSquares) {
		double SSt = betweenSumOfSquares + withinSumOfSquares;

		// check denominators before division
		if(SSt > 0.0 && withinSumOfSquares > 0.0 && withinDf > 0.0) {
			double SStDf = getTotalRecordCount() - 1.0;
			// For example, N = 20, k = 4, SSW = 32 and SSB = 48 give 1 - (32/16)/(80/19) = 0.525.
			return 1.0 - (withinSumOfSquares / withinDf) / (SSt / SStDf);
		}
		else {
			// This branch returns 1.0, for instance when SSW is 0. Combined with p = 0 that marks
			// the factor as significant and HIGH.
			return 1.0;
		}
	}
	
	/**
	 * Get the cumulative probability value for the supplied input parameters
	 * @param fStatistic 
	 * @param betweenDf 
	 * @param withinDf 
	 * @return
	 */
	private static double cdfF(final double fStatistic, final double betweenDf, final double withinDf) {
		// A NaN F maps to a cdf of 0, which makes the p-value 1.
		return Double.isNaN(fStatistic) ? 0 : DistributionFunctions.cdfF(fStatistic, betweenDf, withinDf);
	}
	
	/**
	 * Calculates the within sum of squares which is the sum of all sum of squares values in this object.
	 * @return The sum of the sum of squares values
	 */
	private double withinSumOfSquares() {
		return sumDoubleList(sumOfSquares);
	}

	/**
	 * Calculate between-group sum of squares
	 * @return
	 */
	private double betweenSumOfSquares() {
		double tSumOfSquares = 0;
		for(int i = 0; i < values.size(); i++) {
			double value = values.get(i);
			double count = counts.get(i);
			// values and counts must line up index by index. A shorter counts list throws
			// IndexOutOfBoundsException.
			tSumOfSquares += count * Math.pow(value - mean, 2);
		}
		return tSumOfSquares;
	}

	/**
	 * Gets the total count for all categories
	 * @return The total number of records for all categories
	 */
	private double getTotalRecordCount() {
		return sumDoubleList(counts);
	}

	/**
	 * Gets the total number of categories (levels or groups)
	 * @return The total number of categories
	 */
	private double totalCategories() {
		// The number of groups is the size of values.
		return values.size();
	}

	/**
	 * Sums the values in a double list
	 * @param l The double list
	 * @return The sum of the values in the double list
	 */
	private double sumDoubleList(List<Double> l){
		return l.stream().mapToDouble(Double::doubleValue).sum();
	}

	/**
	 * Calculates the mean for this instance
	 * @param values
	 * @param counts
	 * @return The mean for this instance
	 */
	private static double calculateMean(List<Double> values, List<Double> counts) {
		return Means.weightedMean(NumericUtils.listToDoubleArray(values), NumericUtils.listToDoubleArray(counts));
	}
}
