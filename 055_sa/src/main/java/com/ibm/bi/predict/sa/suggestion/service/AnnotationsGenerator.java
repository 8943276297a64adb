/*
 * Builds annotation suggestions for a request and returns them as one flat list. A request with
 * several data entries is split into one child request per entry, each carrying only that entry,
 * its matching use slots and the parent's tags. For each child, rule-matched insights come first,
 * followed by annotations built from every statistic of each matching definition. The child's list
 * is then filtered by its tags before being appended, so the output is grouped in data-entry
 * order. A null request or null definitions yields an empty list instead of an exception.
 */
package com.ibm.bi.predict.sa.suggestion.service;

import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationData;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.sa.suggestion.domain.Annotation;
import com.ibm.bi.predict.sa.suggestion.domain.AnnotationDefinition;
import com.ibm.bi.predict.sa.suggestion.domain.AnnotationDefinitions;
import com.ibm.bi.predict.sa.suggestion.domain.AnnotationStatistic;
import com.ibm.bi.predict.sa.suggestion.domain.MatchingDefinition;
import com.ibm.bi.predict.sa.suggestion.rules.MatchedInsightMapper;
import com.ibm.bi.predict.sa.suggestion.rules.RulesMatcher;
import com.ibm.bi.predict.sa.suggestion.rules.domain.MatchedInsight;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleInsightType;
import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.Slot;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AnnotationsGenerator {
	private static final Logger logger = PredictLoggerFactory.getLogger(AnnotationsGenerator.class);

	/**
	 * Generate annotations suggestions from each data set of the given annotation request.
	 *
	 * @param request containing the relevant information for which annotation suggestions
	 *                are to be generated from.
	 * @param definitions the annotations definitions to use in the generation of them.
	 * @return a list of annotation suggestions.  Will not return null.
	 */
	public List<Annotation> generateAnnotations(AnnotationRequest request, AnnotationDefinitions definitions) {
		logger.debug("Preparing to generate annotation suggestions from request");

		// Collections.emptyList and singletonList are immutable, so callers must not add to a list
		// returned on these paths.
		if (!inputsAreValid(request, definitions)) {
			return Collections.emptyList();
		}

		// Zero or one data entry reuses the request as is; three data entries produce three child
		// requests.
		List<AnnotationRequest> requests = isMultipleDataSets(request) ?
			generateMultipleRequests(request) :
			Collections.singletonList(request);

		return generateAnnotations(requests, definitions);
	}

	private List<Annotation> generateAnnotations(List<AnnotationRequest> requests, AnnotationDefinitions definitions) {
		final List<Annotation> suggestions = new ArrayList<>();

		for (AnnotationRequest childRequest : requests) {
			List<Annotation> annotationsForChildRequest = new ArrayList<>();

			List<MatchedInsight> matched = RulesMatcher.match(childRequest);
			annotationsForChildRequest.addAll(MatchedInsightMapper.toAnnotations(matched));

			List<MatchingDefinition> matchedDefinitions = definitions.findMatchingDefinitions(childRequest);
			annotationsForChildRequest.addAll(generateSuggestionsFromMatchedDefinitions(matchedDefinitions));

			// Tags of a split child are copied from the parent, so every child is filtered by the
			// same tags.
			annotationsForChildRequest = filterAnnotations(annotationsForChildRequest, childRequest.getTags());
			suggestions.addAll(annotationsForChildRequest);
		}
		return suggestions;
	}

	/**
	 * Null or empty tags skip filtering entirely, so every generated annotation is kept.
	 */
	private List<Annotation> filterAnnotations(List<Annotation> suggestions, List<String> tags) {
		if (CollectionUtils.isEmpty(tags)) {
			return suggestions;
		}

		return suggestions.stream()
				.filter(annotation -> includeAnnotationsOnTags(annotation, tags))
				.collect(Collectors.toList());
	}

	/**
	 * An annotation survives only if its type is admitted by the tags and the OLAP tag does not
	 * exclude it.
	 */
	private boolean includeAnnotationsOnTags(Annotation annotation, List<String> tags) {
		return isAllowedAnnotationType(annotation, tags) && isNotExcludedOlapAnnotation(annotation, tags);
	}

	/**
	 * FORECASTING admits only TIME_SERIES annotations and ANNOTATABLE admits every other type;
	 * with tags present but neither of these, everything is rejected. For example, tags
	 * ["FORECASTING"] drop a non-time-series annotation, while ["FORECASTING","ANNOTATABLE"] keep
	 * both kinds.
	 */
	private boolean isAllowedAnnotationType(Annotation annotation, List<String> tags) {
		if (tags.contains(Tag.FORECASTING.toString()) && annotation.getType().equals(RuleInsightType.TIME_SERIES.toString())) {
			return true;
		}

		if (tags.contains(Tag.ANNOTATABLE.toString()) && !annotation.getType().equals(RuleInsightType.TIME_SERIES.toString())) {
			return true;
		}

		return false;
	}

	/**
	 * Without the OLAP tag every annotation passes; with it, time-series annotations and any
	 * annotation with a non-empty requirements collection are removed.
	 */
	private boolean isNotExcludedOlapAnnotation(Annotation annotation, List<String> tags) {
		if (tags.contains(Tag.OLAP.toString())) {
			if (annotation.getType().equals(RuleInsightType.TIME_SERIES.toString())) {
				return false;
			}

			if (!annotation.getRequirements().isEmpty()) {
				return false;
			}
		}

		return true;
	}

	private List<Annotation> generateSuggestionsFromMatchedDefinitions(List<MatchingDefinition> matchedDefinitions) {
		logger.debug("Generating annotation suggestions for matching definitions");

		return matchedDefinitions
			.stream()
			.flatMap(this::generateSuggestionsFromMatchedDefinition)
			.collect(Collectors.toList());
	}

	/**
	 * Produces one annotation per statistic of the definition. The name comes from the statistic,
	 * the parts from its algorithm, and the required stats from a LinkedHashSet that keeps their
	 * order and drops duplicates. Data items, roles and dataset id come from the match.
	 */
	private Stream<Annotation> generateSuggestionsFromMatchedDefinition(MatchingDefinition matchedDefinition) {
		AnnotationDefinition definition = matchedDefinition.getDefinition();

		return definition.getStatistics().stream().map(statistic -> new Annotation(
			statistic.getName(),
			getPartsForAnnotation(statistic),
			new LinkedHashSet<>(statistic.getRequiredStats()),
			matchedDefinition.getDataItemsOfMatchedFields(),
			matchedDefinition.getRolesOfMatchingFields(),
			matchedDefinition.getDatasetId()
		));
	}

	private List<AnnotationRequest> generateMultipleRequests(AnnotationRequest request) {
		return request.getData().stream().map(data -> generateRequest(data, request)).collect(Collectors.toList());
	}

	/**
	 * The data entry is wrapped in a new ArrayList so the child holds a mutable single-element
	 * list.
	 */
	private AnnotationRequest generateRequest(AnnotationData data, AnnotationRequest request) {
		AnnotationRequest ar = new AnnotationRequest();

		List<AnnotationData> ad = new ArrayList<>(Arrays.asList(data));
		List<Slot>           au = getUseItems(data.getDataItems(), request.getUse());

		ar.setData(ad);
		ar.setUse(au);
		ar.setTags(request.getTags());

		return ar;
	}

	/**
	 * Walks the data items in order and gathers the use slots tied to each, so slots referring to
	 * items of other data entries are dropped. A slot is added once for every data item whose id
	 * it matches.
	 */
	private List<Slot> getUseItems(List<DataItem> dataItems, List<Slot> useItems) {
		return dataItems
			.stream()
			.flatMap(dataItem -> getUseItem(dataItem.getId(), useItems).stream())
			.collect(Collectors.toList());
	}

	/**
	 * Only the first data item of each slot is compared, so a slot with an empty data-item list
	 * would make get(0) throw.
	 */
	private List<Slot> getUseItem(String id, List<Slot> useItems) {
		return useItems
			.stream()
			.filter(useItem -> id.equals(useItem.getDataItems().get(0)))
			.collect(Collectors.toList());
	}

	private boolean isMultipleDataSets(AnnotationRequest request) {
		int numDatasets = request.getData().size();

		if (numDatasets > 1) {
			logger.debug("Multiple data sets found in request");
		}

		return numDatasets > 1;
	}

	private boolean inputsAreValid(AnnotationRequest request, AnnotationDefinitions definitions) {
		if (request == null || definitions == null) {
			logger.warn("Cannot generate annotation suggestions due to invalid inputs");
			return false;
		}

		return true;
	}

	/**
	 * A null or empty algorithm gives no parts; otherwise the result is a fixed-size list holding
	 * just the algorithm.
	 */
	private List<String> getPartsForAnnotation(AnnotationStatistic statistic) {
		String algorithm = statistic.getAlgorithm();
		if (StringUtils.isEmpty(algorithm)) {
			logger.debug("No algorithm found within annotation statistic");
			return Collections.emptyList();
		}
		return Arrays.asList(algorithm);
	}

}
