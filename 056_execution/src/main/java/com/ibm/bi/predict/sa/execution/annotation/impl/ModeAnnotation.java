/*
 * Finds which category of the single explanatory field carries the largest total of target values,
 * treating each row's target as a count added to its category. OneWayAnnotation's preconditions
 * require exactly one explanatory field with at least one category. update accumulates the
 * per-category totals, and buildResult reports the top total, its share of the grand total, every
 * tied label and whether all categories tie.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl;

import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.ModeResult;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;
import com.ibm.bi.predict.sa.execution.api.MetaDataAdapter;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ModeAnnotation extends OneWayAnnotation<ModeResult.ModeData> {

	private static final int MIN_CATS = 1;
	/**
	 * Holds one total per category of explanatory field 0, indexed by the category code carried in
	 * each row.
	 */
	private final int [] categoryCounts;

	 public ModeAnnotation(MetaDataAdapter metadata)  {
		 super(metadata);
		 categoryCounts = new int[metadata.getCountOfExplanatoryFieldCategories(0)];
	 }


	@Override
	public void update(DataRowAdapter dataRow) {
		double cValue = dataRow.getExplanatoryValue();
		double rValue = dataRow.getTargetValue();

		// Rows with a NaN category or target are skipped, as are codes outside the array; a target
		// of 2.7 adds 2 because of the int cast.
		if (!Double.isNaN(cValue) && !Double.isNaN(rValue)) {
			int cat = (int) cValue;
			if (cat >= 0 && cat < categoryCounts.length) {
				categoryCounts[cat] += (int) rValue;
			}
		}
	}


	@Override
	public ConditionalResponse postUpdate() {
		return ConditionalResponses.SUCCESS;
	}

	@Override
	public AnnotationResult<ModeResult.ModeData> buildResult() {
	    String explanatoryName = metadata.getNameOfExplanatoryField(0);
	    List<String> categoryLabels = new ArrayList<>();
        for (int i = 0; i < categoryCounts.length; i++) {
            categoryLabels.add(metadata.getCategoryNameOfExplanatoryField(0, i));
        }

		int sum = 0;
		// Starting at the smallest int lets any total, negative ones included, become the maximum.
		int maxc = Integer.MIN_VALUE;
		for (int i = 0; i < categoryCounts.length; i++) {
			int cc = categoryCounts[i];
			sum += cc;
			if (cc > maxc){
			    maxc = cc;
			}
		}
		// A zero total, including the case of no rows or totals such as 3 and −3 that cancel,
		// yields the no-result form instead of dividing by zero.
		if (sum == 0) {
			return new ModeResult(ModeResult.ModeData.noResult(explanatoryName));
		}

		// Example: totals [3, 5, 5] give a sum of 13, maxCount 5, percent about 0.385, and labels
		// for the second and third categories.
		double percent =  (double) maxc / sum;
		final int maxCount = maxc;
		List<String> labels = IntStream.range(0, categoryCounts.length)
		                               .filter(i -> categoryCounts[i] == maxCount)
		                               .mapToObj(categoryLabels::get)
		                               .collect(Collectors.toList());

        // Example: totals [4, 4] give evenDist true with percent 0.5; a single category never
        // counts as even.
        boolean evenDist = categoryLabels.size() > 1 && labels.size() == categoryLabels.size();

        return new ModeResult(new ModeResult.ModeData(explanatoryName, maxCount, percent, labels, evenDist));
	}

	@Override
    protected int minNumberOfCategories() {
        return MIN_CATS;
    }


	@Override
	public void decorate(Decorator decorator, SuggestedAnnotation annotationSuggestion, Locale locale) { }
}
