package com.ibm.bi.predict.explore.nlt.insights.detectors;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Detector;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.types.RoleType;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * This class provides utility methods used by the detectors for the chart insights operations.
 */
public abstract class InsightsDetector implements Detector<ChartInsight> {
	//No operation can be detected on this request
	protected static final List<Operation<ChartInsight>> NONE = Collections.emptyList();

	/**
	 * Checks whether the request has a dataset with exactly one numerical field
	 * that has the response role.
	 * 
	 * @param request the incoming request
	 * @return true if there is exactly one numerical response field
	 */
	protected boolean isBasicInsightRequest(final Request request) {
		// Check that we have a dataset.
		if (!request.has(DataAccessProvider.class)) {
			// Without a data access provider there is no metadata to inspect.
			return false;
		}

		// Load the incoming request parameters.
		final MetaData metaData = request.get(DataAccessProvider.class).getMetaData();
		final ChartInsightsContext params = request.get(ChartInsightsContext.class);

		// Find if there is exactly 1 numerical field with response-type role.
		final List<Integer> responseFields = IntStream.range(0, metaData.fieldCount())
				.filter(idx -> metaData.getFieldType(idx) == FieldType.NUMERICAL &&
				params.hasRole(metaData.getFieldIdentifier(idx)) &&
				(params.getRole(metaData.getFieldIdentifier(idx)) == RoleType.RESPONSE))
				.boxed().collect(Collectors.toList());
		// Zero or several numerical response fields both fail. Categorical fields with the
		// response role are not counted.
		if (responseFields.size() != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Helper method which checks whether a field has explanatory, grouping or repeat role.
	 *
	 * @param params chartInsightsContext from the request
	 * @param metaData metadata of the data source
	 * @param index field index
	 * @return true if field has explanatory, group or repeat role
	 */
	protected boolean isRoleExplanatoryGroupOrRepeat(final ChartInsightsContext params,
			final MetaData metaData, final Integer index){
		// A field with no role in the context is never explanatory.
		final String fieldIdentifier = metaData.getFieldIdentifier(index);
		if(!params.hasRole(fieldIdentifier)){
			return false;
		}

		final RoleType fieldRole = params.getRole(fieldIdentifier);
		// Group and repeat roles are treated the same as the explanatory role by every detector.
		if (!fieldRole.equals(RoleType.EXPLANATORY) && !fieldRole.equals(RoleType.GROUP)
				&& !fieldRole.equals(RoleType.REPEAT)) {
			return false;
		}
		return true;
	}

	/**
	 * Helper method to get indexes of explanatory type fields
	 *
	 * @param metaData metadata of the data source
	 * @param params chartInsightsContext from the request
	 * @return list of indexes of all explanatory fields
	 */
	protected List<Integer> getExplanatoryIndexes(final MetaData metaData, final ChartInsightsContext params) {
		// Indexes come in ascending field order; the list is empty when no field has one of these
		// roles.
		return IntStream.range(0, metaData.fieldCount())
				.filter(idx -> isRoleExplanatoryGroupOrRepeat(params, metaData, idx))
				.boxed().collect(Collectors.toList());
	}

	/**
	 * Helper method to get the explanatory indexes of categorical fields and datetime fields
	 *
	 * @param metaData metadata of the data source
	 * @param params chartInsightsContext from the request
	 * @return list of indexes of all categorical explanatory fields
	 */
	protected List<Integer> getCategoricalExplanatoryIndexes(final MetaData metaData, final ChartInsightsContext params) {
		final List<Integer> explanatoryIndexes = getExplanatoryIndexes(metaData, params);
		// Datetime fields are treated like categorical ones, and numerical ones are excluded. The
		// order from getExplanatoryIndexes is kept.
		return explanatoryIndexes.stream()
				.filter(idx -> metaData.getFieldType(idx) == FieldType.CATEGORICAL ||
						metaData.getFieldType(idx) == FieldType.DATETIME)
				.collect(Collectors.toList());
	}

	/**
	 * Helper method that keeps the explanatory indexes with 2 or more categories.
	 *
	 * @param metaData metadata of the data source
	 * @param expFields list of categorical explanatory indexes.
	 * @return list of categorical explanatory indexes with 2 or more categories.
	 */
	protected List<Integer> getExplanatoryIndexesWithMoreThanOneCategory(final MetaData metaData,
			final List<Integer> expFields) {
		// Strictly more than one category is needed; a field reporting 0 or 1 categories is
		// dropped.
		return expFields.stream().filter(idx -> metaData.getFieldCategories(idx) > 1)
				.collect(Collectors.toList());
	}

	/**
	 * Gets indexes of all the numerical fields marked for response that are suitable
	 * according to {@link #isSuitableResponseField(int, MetaData)}.
	 *
	 * @param metadata metadata of the data source
	 * @param params chartInsightsContext from the request
	 * @return list of indexes of suitable response fields
	 */
	protected List<Integer> getResponseIndexes(final MetaData metadata, final ChartInsightsContext params) {
		// The filters run in order (role, type, then the subclass hook), so the hook only sees
		// numerical response fields. Unlike isBasicInsightRequest, any number of matches is
		// returned and callers decide what to do with them.
		return IntStream.range(0, metadata.fieldCount())
				.filter(idx -> params.getRole(metadata.getFieldIdentifier(idx)) == RoleType.RESPONSE)
				.filter(idx -> metadata.getFieldType(idx) == FieldType.NUMERICAL)
				.filter(idx -> isSuitableResponseField(idx, metadata))
				.boxed()
				.collect(Collectors.toList());
	}

	/**
	 * Subclasses can override this method to indicate whether response field, at a given
	 * index, is suitable for an insights operation. The default implementation says it is.
	 *
	 * @param idx index of the field to check for response suitability
	 * @param metaData metadata of the data source
	 * @return always true
	 */
	protected boolean isSuitableResponseField(final int idx, final MetaData metaData) {
		// Accepts every field; detectors override this to require statistics or particular
		// aggregations.
		return true;
	}

	/**
	 * Checks whether the aggregation of a field differs from the one in the original request meta data.
	 *
	 * @param request the request whose original meta data is checked
	 * @param fieldAggType current request field agg type of a measure
	 * @param responseID response field id
	 * @return true if the aggregation differs from the original one
	 */
	protected boolean isChangedAggregationRequest(final Request request, final AggregationType fieldAggType,
			final String responseID) {
		// Enum identity comparison. A field absent from the original metadata is compared against
		// NONE, so a NONE aggregation then counts as unchanged. Example: current SUM, original
		// AVERAGE gives true.
		return fieldAggType != originalAggregation(request, responseID);
	}

	/**
	 * Get the aggregation of a field from the original request meta data.
	 *
	 * @param request the request whose original meta data is checked
	 * @param fieldID ID of the field that we check the aggregation for
	 * @return agg type of the measure in the original request metadata, or NONE if the field is not found
	 */
	protected AggregationType originalAggregation(final Request request, final String fieldID) {
		// Reads the metadata of request.original(), not of the current request, so a changed
		// aggregation can be detected.
		MetaData originalMeta = request.original().get(DataAccessProvider.class).getMetaData();
		for (int i = 0; i < originalMeta.fieldCount(); i++) {
			// The first field with a matching identifier wins; fieldID must be non-null because
			// equals is called on it.
			if (fieldID.equals(originalMeta.getFieldIdentifier(i))) {
				return originalMeta.getFieldAggregation(i);
			}
		}
		return AggregationType.NONE;
	}

}
