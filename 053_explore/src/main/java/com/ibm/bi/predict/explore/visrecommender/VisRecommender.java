/*
 * Produces chart recommendations for a target field and one, two or several driver fields. Field
 * ids are resolved against the metadata given at construction, and a rule set then proposes the
 * recommendations. For every type except tree, an annotation service adds suitable annotation
 * names to each recommendation. Any unknown id short-circuits to an empty list.
 */
package com.ibm.bi.predict.explore.visrecommender;

import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.explore.visrecommender.rules.VisRecommenderResource;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationData;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.sa.suggestion.domain.Annotation;
import com.ibm.bi.predict.sa.suggestion.domain.Annotations;
import com.ibm.bi.predict.sa.suggestion.service.AnnotationService;
import com.ibm.bi.predict.sa.suggestion.service.AnnotationsGenerator;
import com.ibm.bi.predict.sa.suggestion.service.DefinitionDrivenAnnotationService;
import com.ibm.bi.predict.sa.suggestion.service.JsonFileDefinitionLoader;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Interface for generating visualization recommendations from data item descriptions.
 * This class encapsulates a specialized rules component and a generic annotation
 * suggestion generator.
 *
 */
public class VisRecommender {
	private final static Logger LOGGER = PredictLoggerFactory.getLogger(VisRecommender.class);
	/**
	 * Each instance builds its own annotation service as a field initializer, which runs before
	 * the constructor body.
	 */
	private final AnnotationService service = createService();
	private final Locale locale;
	private final Map<String, DataColumn.ColumnMeta> fieldInfo;

	/**
	 * Construct a VisRecommender instance from given information.
	 * @param fields  the columns are needed to look up per-field information
	 * @param locale  the locale to use
	 */
	public VisRecommender(final List<DataColumn.ColumnMeta> fields, final Locale locale) {
		this.locale = locale;

		// create a map for quick access to fields by id
		fieldInfo = new HashMap<>();
		// A later entry with a duplicate id replaces the earlier one; the value returned by put is
		// discarded.
		fields.stream().forEach(info -> { DataColumn.ColumnMeta meta = fieldInfo.put(info.getId(), info); });
	}

	private AnnotationService createService() {
		return new DefinitionDrivenAnnotationService(new JsonFileDefinitionLoader(), new AnnotationsGenerator());
	}

	/**
	 * oneway, twoway and tree differ only in the type string passed to the rules and in how many
	 * driver ids they supply.
	 */
	public List<VisRecommendation> oneway(final String targetId, final String driverId) {
		return recommend("oneway", targetId, new String[] {driverId});
	}

	public List<VisRecommendation> twoway(final String targetId, final String driverId0, final String driverId1) {
		return recommend("twoway", targetId, new String[] {driverId0, driverId1});
	}

	/**
	 * driverIds is used as given, so an empty array reaches the rules with no drivers.
	 */
	public List<VisRecommendation> tree(final String targetId, final String[] driverIds) {
		return recommend("tree", targetId, driverIds);
	}

	private List<VisRecommendation> recommend(final String type, final String targetId, final String[] driverIds) {
		// lookup the field meta information for target and drivers
		final DataColumn.ColumnMeta targetInfo = fieldInfo.get(targetId);
		if (targetInfo == null) {
			LOGGER.warn("VISREC: recommendation for {} driver with unknown targetId {}", type, targetId);
			return Collections.emptyList();
		}

		// Drivers are resolved in order, and the first unknown one aborts the whole recommendation
		// with a logged warning.
		final List<DataColumn.ColumnMeta> driversInfo = new ArrayList<>();
		for (String driverId : driverIds) {
			DataColumn.ColumnMeta driverInfo = fieldInfo.get(driverId);
			if (driverInfo == null) {
				LOGGER.warn("VISREC: recommendation for {} driver with unknown driverId {}", type, driverId);
				return Collections.emptyList();
			}
			driversInfo.add(driverInfo);
		}

		// get recommendations from rules
		final List<VisRecommendation> result = VisRecommenderResource.getRules().getRecommendations(type, targetInfo, driversInfo);

		// Tree recommendations skip annotations. For the other types, each recommendation's
		// annotation list is extended in place, so the rules must return mutable lists.
		if (!"tree".equals(type)) {
			// add annotations
			result.forEach(this::addAnnotations);
		}

		// all done
		return result;
	}

	private void addAnnotations(final VisRecommendation rec) {
		// The request is built from the recommendation's data items and slots. The returned
		// annotation types are appended after any annotations the rules already set.
		final Annotations suggestions = service.getSuitableAnnotations(buildRequest(rec), locale);
		final List<String> annotations = suggestions.annotations.stream().map(Annotation::getType).collect(Collectors.toList());
		rec.getAnnotations().addAll(annotations);
	}

	/**
	 * Static and package-visible. It wraps all data items in a single data entry under a fixed id,
	 * sets a fixed version, and passes the slots as the use list.
	 */
	static AnnotationRequest buildRequest(final VisRecommendation rec) {
		final AnnotationRequest request = new AnnotationRequest();
		request.setVersion("0.0.1");
		request.setData(Collections.singletonList(new AnnotationData("a generated ID", rec.getDataItems())));
		request.setUse(rec.getSlotMappings());
		return request;
	}
}
