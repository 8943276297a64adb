package com.ibm.bi.predict.explore.nlt.insights.detectors;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.operations.SmartAnnotationOperation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents the detector of the SmartAnnotations operation.
 */
public class SmartAnnotationDetector extends InsightsDetector {
	private static final Logger LOGGER =
			PredictLoggerFactory.getLogger(SmartAnnotationDetector.class);

	@Override
	public List<Operation<ChartInsight>> detectOperation(final Request request) {
		//Check that we have a dataset
		if (!request.has(DataAccessProvider.class)) {
			return NONE;
		}

		//Load the incoming request and get the operation (if any)
		final MetaData metaData = request.get(DataAccessProvider.class).getMetaData();
		final ChartInsightsContext params = request.get(ChartInsightsContext.class);

		// The context flag is checked before any field is scanned.
		if (!params.doSmartAnnotations()) {
			return NONE;
		}

		final List<Integer> respFields = getResponseIndexes(metaData, params);
		if (respFields.isEmpty()) {
			return NONE;
		}

		// Only the first suitable response field (the lowest index) is checked; the operation
		// itself is built from the request alone.
		final int responseIndex = respFields.get(0);
		// Any aggregation that differs from the original request suppresses the annotations.
		if (isChangedAggregationRequest(request, metaData.getFieldAggregation(responseIndex),
				metaData.getFieldIdentifier(responseIndex))) {
			return NONE;
		}
		LOGGER.debug("Detected SmartAnnotation operation");
		return Arrays.asList(new SmartAnnotationOperation(request));
	}

	/**
	 * A response field is suitable when its rowCount and sumSqr statistics are available.
	 *
	 * @param idx index of the field to check
	 * @param metaData metadata of the data source
	 * @return true if both statistics are available for the field
	 */
	@Override
	protected boolean isSuitableResponseField(final int idx, final MetaData metaData) {
		return metaData.getStatisticStatus("rowCount", idx) == StatisticStatus.AVAILABLE
				&& metaData.getStatisticStatus("sumSqr", idx) == StatisticStatus.AVAILABLE;
	}

}
