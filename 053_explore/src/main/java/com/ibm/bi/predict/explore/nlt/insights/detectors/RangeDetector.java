package com.ibm.bi.predict.explore.nlt.insights.detectors;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.operations.RangeOperation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class represents a detector for the range operation.
 * See the RangeOperation class for more details on this operation.
 */
public class RangeDetector extends InsightsDetector {

	private static final Logger LOGGER =
			PredictLoggerFactory.getLogger(RangeDetector.class);

	@Override
	public List<Operation<ChartInsight>> detectOperation(final Request request) {
		//Check that we have a dataset
		if (!request.has(DataAccessProvider.class)) {
			// There is no isBasicInsightRequest check here, so several response fields are
			// allowed.
			return NONE;
		}
		
		//Load the incoming request and get the operation (if any)
		final MetaData metadata = request.get(DataAccessProvider.class).getMetaData();
		final ChartInsightsContext params = request.get(ChartInsightsContext.class);

		// Only numerical response fields not aggregated by count or count distinct are returned.
		final List<Integer> responseIndexes = getResponseIndexes(metadata, params);
		if (responseIndexes.isEmpty()) {
			return Collections.emptyList(); //no operation can be done on this request
		}

		// Single-category explanatory fields are not filtered out for this operation.
		final List<Integer> explanatoryIndexes = getCategoricalExplanatoryIndexes(metadata, params);
		if (explanatoryIndexes.isEmpty()) {
			return Collections.emptyList(); //Avoid adding an irrelevant operation
		}
		LOGGER.debug(String.format("Detected range operation with responseIndex = %s and explanatoryIndexes = %s",
				responseIndexes.toString(),	explanatoryIndexes.toString()));

		// One operation per response field, all sharing the same explanatory list.
		return responseIndexes.stream().map(idx ->
				new RangeOperation(request, idx, explanatoryIndexes))
				.collect(Collectors.toList());
	}

	/**
	 * A response field is suitable unless it is aggregated by count or count distinct.
	 *
	 * @param idx index of the field to check
	 * @param metadata metadata of the data source
	 * @return true if the field is not a count or count distinct aggregation
	 */
	@Override
	protected boolean isSuitableResponseField(final int idx, final MetaData metadata) {
		return metadata.getFieldAggregation(idx) != AggregationType.COUNT &&
				metadata.getFieldAggregation(idx) != AggregationType.COUNT_DISTINCT;
	}

}
