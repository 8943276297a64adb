package com.ibm.bi.predict.explore.nlt.insights.operations;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;
import com.ibm.bi.predict.explore.nlt.provider.TextProvider;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Overall mean of the response over all rows. When isAggregationAverage is set, each row's value
 * is weighted by its rowCount.
 */
public class OverallAverageOperation extends InsightsOperation {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(OverallAverageOperation.class);
	/** true if we are computing the average as a true aggregation */
	final boolean isAggregationAverage;
	/** the indices of the explanatory fields */
	final List<Integer> explanatoryFieldIndexes;
	/** the sum of all data values */
	private double sum;
	/** the number of rows) */
	private double count;
	/** the average */
	private double average;
	/* a flag indicating whether we have an average */
	private boolean hasAverage;

	/**
	 * Constructor needs the indices for the inputs
	 * @param request guaranteed to have an DataAccessProvider
	 * @param explanatoryFieldIndexes the indices for the explanatory variables
	 * @param responseIndex the index of the response variable
	 * @param isAggregationAverage true if we want to compute a mean using the aggregation type. 
	 */
	public OverallAverageOperation(Request request, List<Integer> explanatoryFieldIndexes, int responseIndex, boolean isAggregationAverage) {
		super(request, responseIndex, true);
		this.explanatoryFieldIndexes = explanatoryFieldIndexes;
		this.isAggregationAverage = isAggregationAverage;
	}

	@Override
	protected InsightSemantics makeSemantics() {
		return makeSemanticsUsingIndices(request, OperationType.AGGREGATION_AVERAGE, responseIndex, Collections.emptyList(), explanatoryFieldIndexes);
	}

	/**
	 * Empty until at least one row has been accepted. The value is current only after postUpdate.
	 */
	Optional<Double> getAverage() {
		return hasAverage ? Optional.of(average) : Optional.empty();
	}

	// update methods

	@Override
	public InsightsOperation preUpdate() {
		// Resets the totals so the operation can run another pass. average is not reset, but it is
		// read only when hasAverage is true.
		sum = 0.0;
		count = 0.0;
		hasAverage = false;
		return this;
	}

	@Override
	public InsightsOperation update(DataRow row) {
		double rowCount;
		try {
			// A row whose rowCount cannot be read is skipped entirely and adds nothing to count.
			rowCount = rowCount(row);
		} catch (Exception e) {
			LOGGER.debug("Exception getting rowCount statistic", e);
			return this;
		}
		double responseValue;
		try {
			responseValue = row.getValue(responseIndex);
		} catch (Exception e) {
			LOGGER.debug("Exception getting value:", e);
			return this;
		}
		// A NaN value or weight drops the row. Example with isAggregationAverage: rows (10,
		// rowCount 2) and (4, rowCount 1) give sum 24, count 3, average 8.
		if (!Double.isNaN(responseValue) && !Double.isNaN(rowCount)) {
			count += rowCount;
			hasAverage = true;
			// if we're computing an average over the aggregated group, we have a true aggregation
			// So, weight the response value by rowCount to undo the aggregation.
			sum += isAggregationAverage ? rowCount * responseValue : responseValue;
		}
		return this;
	}

	@Override
	public InsightsOperation postUpdate() {
		if (hasAverage()) {
			// The division runs only after at least one row was accepted. A zero total rowCount is
			// not guarded here.
			average = getSum() / getCount();
		}
		return this;
	}

	// results

	public static final String INSIGHT_OVERALL_AVERAGE = "INSIGHT_OVERALL_AVERAGE";
	private static final String OVERALL_AVERAGE = "OVERALL_AVERAGE";

	@Override
	public List<ChartInsight> getResults() {

		// No accepted rows means no insight.
		if (hasAverage()) {
			TextProvider textProvider = request.get(TextProvider.class);
			List<String> explanatoryFieldLabels = fieldLabels(explanatoryFieldIndexes);
			return Collections.singletonList(textProvider.humanizeWithList(request, INSIGHT_OVERALL_AVERAGE, OVERALL_AVERAGE, explanatoryFieldLabels, new Object[] { average, responseLabel }, semantics()));
		}

		return Collections.emptyList();
	}

	// utilities

	public double getSum() {
		return sum;
	}

	public double getCount() {
		return count;
	}

	public boolean hasAverage() {
		return hasAverage;
	}

}
