package com.ibm.bi.predict.explore.nlt.insights.detectors;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.operations.CountByExplanatoryOperation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a detector of a count-by-explanatory operation.
 * See the CountByExplanatoryOperation class for more details on this operation.
 */
public class CountByExplanatoryDetector extends InsightsDetector {

	private static final Logger LOGGER =
			PredictLoggerFactory.getLogger(CountByExplanatoryDetector.class);

	@Override
	public List<Operation<ChartInsight>> detectOperation(final Request request) {
		// Both the count and sum detectors require exactly one numerical field with the response
		// role; otherwise no operation is offered.
		if (!isBasicInsightRequest(request)) {
			return NONE;
		}
		final MetaData metaData = request.get(DataAccessProvider.class).getMetaData();
		final ChartInsightsContext params = request.get(ChartInsightsContext.class);

		// The rowCount override below applies here, so a response field without an available
		// rowCount statistic yields an empty list.
		final List<Integer> responseIndexes = getResponseIndexes(metaData, params);
		if (responseIndexes.isEmpty()) {
			return Collections.emptyList(); //no operation can be done on this request
		}
		// The basic-request check allows at most one numerical response field, so the first index
		// is the only one.
		final int responseIndex = responseIndexes.get(0);

		final List<Integer> expFields = getCategoricalExplanatoryIndexes(metaData, params);
		// Only categorical or datetime fields with two or more categories are kept; a field with a
		// single category is dropped.
		final List<Integer> explanatoryFieldList = getExplanatoryIndexesWithMoreThanOneCategory(metaData, expFields);

		if (explanatoryFieldList.isEmpty()) {
			return Collections.emptyList();
		}
		LOGGER.debug(String.format("Detected CountByExplanatory operation with responseIndex = [%s] and explanatory fields = %s",
				responseIndex, explanatoryFieldList.toString()));
		return Arrays.asList(new CountByExplanatoryOperation(request, explanatoryFieldList, responseIndex));
	}

	/**
	 * A response field is suitable when its rowCount statistic is available.
	 *
	 * @param idx index of the field to check
	 * @param metaData metadata of the data source
	 * @return true if the rowCount statistic is available for the field
	 */
	@Override
	protected boolean isSuitableResponseField(final int idx, final MetaData metaData) {
		// Unlike the base class, counting needs the rowCount statistic.
		return metaData.getStatisticStatus("rowCount", idx) == StatisticStatus.AVAILABLE;
	}

}
