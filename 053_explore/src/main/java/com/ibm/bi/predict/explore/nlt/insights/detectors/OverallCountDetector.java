package com.ibm.bi.predict.explore.nlt.insights.detectors;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.operations.OverallCountOperation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * This class represents the detector of the overall count operation.
 */
public class OverallCountDetector extends InsightsDetector {

	private static final Logger LOGGER =
			PredictLoggerFactory.getLogger(OverallCountDetector.class);

	@Override
	public List<Operation<ChartInsight>> detectOperation(final Request request) {
		//Check that we have a dataset
		if (!request.has(DataAccessProvider.class)) {
			return NONE;
		}

		//Load the incoming request and get the operation (if any)
		final MetaData metadata = request.get(DataAccessProvider.class).getMetaData();
		final ChartInsightsContext params = request.get(ChartInsightsContext.class);
		// Fields of any type with the explanatory, group or repeat role count here, not only
		// categorical ones.
		final List<Integer> expFields = getExplanatoryIndexes(metadata, params);
		// The explanatory field is passed only when exactly one exists; zero or two or more give
		// an empty Optional.
		final Optional<Integer> explanatoryField = expFields.size() == 1 ?
				Optional.of(expFields.get(0)) : Optional.<Integer>empty();

		// Every field whose rowCount statistic is available gets its own operation; no role or
		// type filter applies.
		IntStream suitableFieldIndices = IntStream.range(0, metadata.fieldCount())
				.filter(idx -> isSuitableResponseField(idx, metadata));

		// With zero or one row, fields that were COUNT-aggregated in the original request are
		// dropped. An IntStream can be consumed only once, so the extra filter is chained by
		// reassignment before collecting.
		if (metadata.rowCount() < 2) {
			suitableFieldIndices = suitableFieldIndices.filter(
					idx -> originalAggregation(request, metadata.getFieldIdentifier(idx)) != AggregationType.COUNT);
		}

		// One operation per surviving field; the list is empty when none survive.
		List<Operation<ChartInsight>> result = suitableFieldIndices.mapToObj(idx ->
				new OverallCountOperation(request, idx, explanatoryField))
				.collect(Collectors.toList());

		if (!result.isEmpty()) {
			LOGGER.debug("Detected overall count operation");
		}
		return result;
	}

	/**
	 * A field is suitable when its rowCount statistic is available.
	 *
	 * @param idx index of the field to check
	 * @param metaData metadata of the data source
	 * @return true if the rowCount statistic is available for the field
	 */
	@Override
	protected boolean isSuitableResponseField(final int idx, final MetaData metaData) {
		return metaData.getStatisticStatus("rowCount", idx) == StatisticStatus.AVAILABLE;
	}

}
