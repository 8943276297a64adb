package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataFrame;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.exceptions.InvalidDataException;
import com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats;
import com.ibm.bi.predict.fastpattern.keydrivers.summary.TwoWaySummarizer;
import com.ibm.bi.predict.fastpattern.result.InputField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Compute explained variance for two way patterns.
 *
 */
public class TwoWayStatisticsTest {

	protected final DataFrame df;
	private final List<OneWayKeyDriver> oneway;
	private final boolean parallel;
	private final FastPatternContext context;
	private final int K;
	private final int L;
	private final String[] categories;

	/**
	 * Must be set before getKeyDrivers, because getTwoWayForFactors calls it without a null check.
	 */
	private TwoWaySummarizer summarizer;

	/**
	 * Two way key drivers test for target with continuous categories
	 * 
	 * @param df the data frame for the test
	 * @param oneway the one way key drivers for the test
	 * @param context the config for explained variance test
	 */
	public TwoWayStatisticsTest(DataFrame df, List<OneWayKeyDriver> oneway,
	        FastPatternContext context) {
		// Passes no category list, as fits a continuous target.
		this(df, oneway, null, context);
	}

	/**
	 * Two way key driver test for target with discrete categories
	 * 
	 * @param df the data frame for the test
	 * @param oneway the one way key drivers for the test
	 * @param categoryList the discrete categories for the target
	 * @param context the config for explained variance test
	 */
	public TwoWayStatisticsTest(DataFrame df,
	                            List<OneWayKeyDriver> oneway, List<Category> categoryList,
	                            FastPatternContext context) {
		this.df = df;
		// Parallel streaming stays off unless the context enables it.
		this.parallel = context.getBoolean("fpd.config.useParallelProcessing", false);
		this.oneway = oneway;
		this.context = context;
		this.categories = KeyDriver.toCategoryArray(categoryList, context.getLocale("locale"));

		// driverSearchPairs holds two counts, default 50 and 25, and must have at least two
		// entries. K bounds the partner index j and L bounds the first index i. Both are capped at
		// the number of one-way drivers so that oneway.get stays in range.
		this.K = Math.min(context.getIntList("fpd.config.driverSearchPairs",
			Arrays.asList(50, 25)).get(0), oneway.size());
		this.L = Math.min(context.getIntList("fpd.config.driverSearchPairs",
			Arrays.asList(50, 25)).get(1), oneway.size());
	}

	/**
	 * Set the two way summarizer
	 * @param summarizer the summarizer computing the two way fit
	 */
	public void setSummarizer(TwoWaySummarizer summarizer) {
		this.summarizer = summarizer;
	}

	/**
	 * @return the two way key drivers
	 */
	public List<TwoWayKeyDriver> getKeyDrivers() {
		// Visits pairs (i, j) with i < L and i < j < K, so each unordered pair appears once. With
		// K=4 and L=2 the pairs are (0,1), (0,2), (0,3), (1,2) and (1,3).
		final IntStream stream =
			IntStream.range(0, this.L);
		// Sorting puts the highest driver under KeyDriver.compareTo first. The collected list
		// keeps that order even when the stream is parallel.
		return (parallel ? stream.parallel() : stream)
			.boxed()
			.flatMap(i -> IntStream.range(i + 1, this.K)
				.mapToObj(j -> this.getTwoWayForFactors(oneway.get(i),
						oneway.get(j),
						this.context.getCategoricalChisquareAdjustThreshold(),
						this.context.getMinCategoryFrequency())))
			.sorted(Collections.reverseOrder())
			.collect(Collectors.toList());
	}

	/**
	 * Completes two way driver, given one way drivers
	 * @param factor1
	 * @param factor2
	 * @param categoricalChisquareAdjustThreshold
	 * @param minCategoryFrequency
	 */
	private TwoWayKeyDriver getTwoWayForFactors(OneWayKeyDriver factor1, OneWayKeyDriver
			factor2, double categoricalChisquareAdjustThreshold, int minCategoryFrequency) {

		// This is a count of levels, not a list of them.
		int nUniqueFactor1 = df.getFieldCategories(factor1.getFactorIndex());
		int nUniqueFactor2 = df.getFieldCategories(factor2.getFactorIndex());

		// One factor outside the allowed level range aborts the whole search with
		// InvalidDataException rather than skipping that pair.
		if (checkCategories(nUniqueFactor1) && checkCategories(nUniqueFactor2)) {

			if (Double.isFinite(factor1.getFactorIndex()) && Double.isFinite(factor2.getFactorIndex())) {

				SummaryStats summaryStats = summarizer.getSummaryStats(factor1.getFactorIndex(), factor2.getFactorIndex(),
					nUniqueFactor1, nUniqueFactor2, df, categoricalChisquareAdjustThreshold, minCategoryFrequency);

				return createTwoWayKeyDriver(factor1, factor2, summaryStats);

				} else {
					throw new InvalidDataException("Invalid factor index");
				}
		} else {
			throw new InvalidDataException("Invalid number of field categories");
		}

	}

	/**
	 * Check if categories are valid
	 *
	 * @param categories the number of categories
	 * @return true if valid, false otherwise
	 */
	private boolean checkCategories(int categories) {
		// Both bounds are inclusive, with defaults 2 and 50, and they are read from the context on
		// every call.
		return categories >= this.context.getInt("minCategoriesToBeUseful", 2)
				&& categories <= this.context.getInt("maxCategoriesToProcess", 50);
	}

	/**
	 * @param oneway1
	 * @param oneway2
	 * @param summaryStats
	 */
	private TwoWayKeyDriver createTwoWayKeyDriver(OneWayKeyDriver oneway1, OneWayKeyDriver oneway2, SummaryStats summaryStats) {
		String targetString = df.getFieldName(df.getTargetIndex());
		String factor1 = df.getFieldName(oneway1.getFactorIndex());
		String factor2 = df.getFieldName(oneway2.getFactorIndex());
		String factor1Label = df.getFieldLabel(oneway1.getFactorIndex());
		String factor2Label = df.getFieldLabel(oneway2.getFactorIndex());
		List<InputField> inputFields = InputField.createList(new String[]{factor1, factor2},
			new String[]{factor1Label, factor2Label});
		String id = factor1 + "_" + factor2 + "_" + targetString; // underscore-separated field names

		// Every driver produced by this test shares the same categories array.
		return new TwoWayKeyDriver(id, summaryStats, inputFields, targetString, categories,
					    oneway1, oneway2, context);

	}

}
