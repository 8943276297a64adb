package com.ibm.bi.predict.explore.nlt.insights.detectors;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.operations.OverallAverageOperation;
import com.ibm.bi.predict.explore.nlt.insights.operations.OverallSumOperation;
import com.ibm.bi.predict.explore.nlt.insights.operations.SumByExplanatoryOperation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a detector for the overall sum, overall average and sum-by-explanatory operations.
 */
public class SumAndAverageDetector extends InsightsDetector {

	private static final Logger LOGGER =
			PredictLoggerFactory.getLogger(SumAndAverageDetector.class);

	@Override
	public List<Operation<ChartInsight>> detectOperation(final Request request) {
		if (!isBasicInsightRequest(request)) {
			return NONE;
		}

		//Load the incoming request and get the operation (if any)
		final MetaData metaData = request.get(DataAccessProvider.class).getMetaData();
		final ChartInsightsContext params = request.get(ChartInsightsContext.class);

		final List<Integer> respFields = getResponseIndexes(metaData, params);
		// isBasicInsightRequest ignores suitability, so this drops the case where the single
		// response field fails isSuitableResponseField, e.g. a COUNT aggregation.
		if (respFields.size() != 1) {
			return NONE;
		}
		final int responseIndex = respFields.get(0);
		return getOperationsForOneResponse(request, metaData, params, responseIndex);
	}

	/**
	 * A response field is suitable when it is summed or not aggregated, or when it is
	 * averaged and its rowCount statistic is available.
	 *
	 * @param idx index of the field to check
	 * @param metaData metadata of the data source
	 * @return true if the field is suitable for sum and average operations
	 */
	@Override
	protected boolean isSuitableResponseField(final int idx, final MetaData metaData) {
		// COUNT, COUNT_DISTINCT and any other aggregation are rejected.
		final AggregationType agg = metaData.getFieldAggregation(idx);		
		return agg == AggregationType.SUM || agg == AggregationType.NONE ||
				(agg == AggregationType.AVERAGE && metaData.getStatisticStatus("rowCount",
						idx) == StatisticStatus.AVAILABLE);
	}

	private List<Operation<ChartInsight>> getOperationsForOneResponse(Request request, MetaData metaData,
			ChartInsightsContext params, int responseIndex) {
		final AggregationType responseAggregation = metaData.getFieldAggregation(responseIndex);
		String responseFieldID = metaData.getFieldIdentifier(responseIndex);
		// Only a SUM response is dropped when its aggregation changed; AVERAGE and NONE responses
		// continue either way.
		final boolean aggregationWasChanged = isChangedAggregationRequest(request, responseAggregation, responseFieldID);
		// Cancel the operation if we have only one row so we won't display misleading descriptions / visualizations,
		// including SumByExplanatory visualization!
		if (metaData.rowCount() == 1) {
			// Only exactly one row cancels; a result with zero rows continues.
			return NONE;
		}

		// Skip a summed measure whose aggregation differs from the original request
		if (responseAggregation == AggregationType.SUM && aggregationWasChanged) {
			return NONE;
		}

		// Categorical explanatory fields, and those of them with more than one category
		final List<Integer> expFields = getCategoricalExplanatoryIndexes(metaData, params);
		final List<Integer> expFieldsWithMoreThanOneCategory = getExplanatoryIndexesWithMoreThanOneCategory(metaData, expFields);
		final boolean hasUsefulExplanatoryFields = !expFieldsWithMoreThanOneCategory.isEmpty();

		// Averaging needs rowCount, so an averaged response returns nothing. The sum fallback
		// passes every categorical explanatory field, including single-category ones.
		if(metaData.getStatisticStatus("rowCount", responseIndex) != StatisticStatus.AVAILABLE) {
			if (responseAggregation == AggregationType.AVERAGE) {
				return NONE;
			}
			//Without the rowCount statistic only the sum operation can be provided.
			return Collections.singletonList(new OverallSumOperation(request, expFields, responseIndex, false));
		}

		// Descriptions get every categorical explanatory field, even single-category ones, but
		// only when at least one field has two or more categories; otherwise they get none.
		final List<Integer> explanatoryForDescriptions = hasUsefulExplanatoryFields ? expFields : Collections.emptyList();

		// An averaged response yields only the average operation, with the flag set to true; no
		// sum is offered.
		if (responseAggregation == AggregationType.AVERAGE) {
			return Collections.singletonList(new OverallAverageOperation(request, explanatoryForDescriptions, responseIndex, true));
		}

		LOGGER.debug(String.format("Detected overall sum and average operation with "
				+ "responseIndex = [%d], explanatoryFields = %s",
				responseIndex, expFields));

		final List<Operation<ChartInsight>> result = new ArrayList<>();
		// A SUM or unaggregated response gets both sum and average, with the flag set to false.
		result.add(new OverallSumOperation(request, explanatoryForDescriptions, responseIndex, false));
		result.add(new OverallAverageOperation(request, explanatoryForDescriptions, responseIndex, false));

		if (hasUsefulExplanatoryFields) {
			LOGGER.debug(String.format("Detected SumByExplanatory operation with responseIndex = [%d], explanatoryFields = %s",
					responseIndex, expFieldsWithMoreThanOneCategory));
			// Unlike the descriptions, the breakdown gets only the multi-category fields.
			result.add(new SumByExplanatoryOperation(request, expFieldsWithMoreThanOneCategory, responseIndex, false));
		}

		return result;
	}

}
