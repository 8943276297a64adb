/*
 * Builds count insights per explanatory field: each row counts as its rowCount statistic, or 1
 * when the base class ignores that statistic. For every entry in the superclass's
 * listForTextGeneration that has category labels, it emits one insight giving the field label, the
 * total count and its formatted percentage.
 */
package com.ibm.bi.predict.explore.nlt.insights.operations;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;
import com.ibm.bi.predict.explore.nlt.provider.TextProvider;
import com.ibm.bi.predict.math.NumberFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class CountByExplanatoryOperation extends XByExplanatoryOperation {

	public CountByExplanatoryOperation(Request request, List<Integer> explanatoryFieldIndices, int responseFieldIndex) {
		super(request, explanatoryFieldIndices, responseFieldIndex);
	}

	@Override
	protected InsightSemantics makeSemantics() {
		// The explanatory fields become calculation fields, and the overload leaves the
		// description fields empty.
		return makeSemanticsUsingIndices(request, OperationType.AGGREGATION_COUNT, responseIndex, explanatoryFieldIndices);
	}

	@Override
	double getResponseValue(DataRow row) {
		// The row's weight replaces its measure value, so a row with rowCount 5 adds 5 to its
		// category whatever the response holds.
		return rowCount(row);
	}

	public static final String INSIGHT_COUNT_BY_EXPLANATORY = "INSIGHT_COUNT_BY_EXPLANATORY";
	public static final String COUNT_BY_EXPLANATORY_WITH_PERCENT = "COUNT_BY_EXPLANATORY_WITH_PERCENT";

	@Override
	public List<ChartInsight> getResults() {
		TextProvider textProvider = request.get(TextProvider.class);
		List<ChartInsight> chartInsightList = new ArrayList<>();

		listForTextGeneration.forEach(countByExplanatoryField -> {
			List<String> cats = countByExplanatoryField.getNCategoryLabels();
			// Entries without category labels are skipped, so the result can be shorter than
			// listForTextGeneration, or empty.
			if (!cats.isEmpty()) {
				List<List<?>> lists = makeMessageLists(cats, countByExplanatoryField);
				InsightSemantics semantics = semantics().withCategories(cats);
				// The argument order (field label, total, formatted percentage) decides which
				// value each message slot receives.
				ChartInsight insight = textProvider.humanizeWithLists(request, INSIGHT_COUNT_BY_EXPLANATORY, COUNT_BY_EXPLANATORY_WITH_PERCENT, lists, new Object[] { fieldLabel(countByExplanatoryField.getExplanatoryIndex()), countByExplanatoryField.getSumOfN(),
						asPercent(countByExplanatoryField.getPercentageOfN()) }, semantics);

				chartInsightList.add(insight);
			}
		});
		return chartInsightList;
	}

	/**
	 * For each message, return one or two lists as appropriate for the MessageFormat object that uses the list.
	 */
	private List<List<?>> makeMessageLists(List<String> cats, XByExplanatoryOperation.XByExplanatoryField countByExplanatoryField) {
		List<List<?>> lists;
		// One category yields only the label list, while two or more add a second list of
		// formatted percentages built from getNCategoryPercentages.
		if (cats.size() == 1) {
			lists = Arrays.asList(cats);
		} else {
			List<String> percentages = countByExplanatoryField.getNCategoryPercentages().stream().map(this::asPercent).collect(Collectors.toList());
			lists = Arrays.asList(cats, percentages);
		}
		return lists;
	}

	private String asPercent(double percentage) {
		// Formatting uses the request locale that the base constructor captured.
		return NumberFormatter.formatAsPercent(locale, percentage);
	}

}
