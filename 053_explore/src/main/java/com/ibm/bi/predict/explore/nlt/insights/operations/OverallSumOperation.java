package com.ibm.bi.predict.explore.nlt.insights.operations;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;
import com.ibm.bi.predict.explore.nlt.provider.TextProvider;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.List;

/**
 * Overall total of the response. When isAverage is set, each row's aggregated average is turned
 * back into a total by weighting it with rowCount.
 */
public class OverallSumOperation extends InsightsOperation {

	/**
	 * The logger.
	 */
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(OverallSumOperation.class);

	/** true if we are computing a sum that is actually an aggregated average on a weighted measure. */
	private final boolean isAverage;

	/** the indices of the explanatory fields */
	private final List<Integer> explanatoryFieldIndexes;

	/** the total */
	private double sum;

	/** an indicator of whether we have a sum or not */
	private boolean haveSum;

	public OverallSumOperation(Request request, List<Integer> explanatoryFieldIndexes, int responseIndex, boolean isAverage) {
		super(request, responseIndex, true);
		this.explanatoryFieldIndexes = explanatoryFieldIndexes;
		this.isAverage = isAverage;
	}

	@Override
	protected InsightSemantics makeSemantics() {
		return makeSemanticsUsingIndices(request, OperationType.AGGREGATION_SUM, responseIndex, Collections.emptyList(), explanatoryFieldIndexes);
	}

	@Override
	public InsightsOperation preUpdate() {
		sum = 0.0;
		haveSum = false;
		return this;
	}

	@Override
	public InsightsOperation update(DataRow row) {
		try {
			// Both reads share one try, so a failure in either skips the whole row.
			double responseValue = row.getValue(responseIndex);
			double rowCount = rowCount(row);
			// A missing value or weight drops the row. Example with isAverage: rows (10, rowCount
			// 2) and (4, rowCount 1) give sum 24. Without isAverage they give 14.
			if (!NumericUtils.isMissingValue(responseValue) && !NumericUtils.isMissingValue(rowCount)) {
				// if we're computing an average over the aggregated group, we have an aggregated average that needs to 
				// be converted to a true aggregation by applying weights.
				sum += isAverage ? rowCount * responseValue : responseValue;
				haveSum = true;
			}
		} catch (Exception e) {
			LOGGER.debug("Exception getting value or rowCount statistic", e);
		}
		return this;
	}

	public static final String INSIGHT_OVERALL_SUM = "INSIGHT_OVERALL_SUM";
	public static final String OVERALL_SUM = "OVERALL_SUM";

	@Override
	public List<ChartInsight> getResults() {
		// No accepted rows means no insight.
		if (haveSum) {
			TextProvider textProvider = request.get(TextProvider.class);
			List<String> explanatoryFieldLabels = fieldLabels(explanatoryFieldIndexes);
			return Collections.singletonList(textProvider.humanizeWithList(request, INSIGHT_OVERALL_SUM, OVERALL_SUM, explanatoryFieldLabels, new Object[] { sum, responseLabel }, semantics()));
		}
		return Collections.emptyList();
	}

	// utilities

	public double sum() {
		return sum;
	}
}
