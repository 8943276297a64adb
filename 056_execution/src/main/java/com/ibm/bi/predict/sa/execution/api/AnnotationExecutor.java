/*
 * Runs a set of suggested annotations over a request's data and gathers the issues each one
 * raises. Annotations are split into full-data ones, which compute their result from the whole
 * DataAccessProvider, and update ones, which are fed row by row through DataRowAdapter. After both
 * passes, annotations that ended in error are dropped and the rest get postUpdate and then
 * setResult, so results are built only after all rows have been seen.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.sa.execution.annotation.Annotation;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.DataRowValidator;
import com.ibm.bi.predict.sa.execution.annotation.impl.FullDataAnnotation;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.utils.Either;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AnnotationExecutor {

	private static final Logger log = PredictLoggerFactory.getLogger(AnnotationExecutor.class);

	/**
	 * Mutates the passed map: suggestions that ended in error are removed from it, so the map must
	 * be modifiable, and the caller sees it without them afterwards.
	 */
	public Map<SuggestedAnnotation, Set<ConditionalResponse>> execute(
			Map<SuggestedAnnotation, Annotation<?>> annotations, PredictServiceRequest request) {
		log.perfStart();
		log.debug("Executing suggested annotations for {}", annotations.keySet());
		
		DataAccessProvider dataAccessProvider = request.getData().asDataAccessProvider();
		Map<SuggestedAnnotation, FullDataAnnotation<?>> fullDataAnnotations =
				annotations.entrySet()
				.stream()
				.filter(entry -> entry.getValue() instanceof FullDataAnnotation)
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> (FullDataAnnotation<?>) entry.getValue()));
		Map<SuggestedAnnotation, Annotation<?>> updateAnnotations =
				annotations.entrySet()
				.stream()
				.filter(entry -> !(entry.getValue() instanceof FullDataAnnotation))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

		// The update and full-data maps have disjoint keys, so these two putAll calls never
		// overwrite each other.
		Map<SuggestedAnnotation, Set<ConditionalResponse>> issues = new HashMap<>();
		issues.putAll(runUpdate(updateAnnotations, dataAccessProvider));
		issues.putAll(runFullData(fullDataAnnotations, dataAccessProvider, request.getLocale()));

		Set<SuggestedAnnotation> errorAnnotations = ExecutionServiceImpl.getAnnotationsEndingInError(issues);
		
		// Both full-data and update annotations are still in the map here, so each one that did
		// not end in error goes through postUpdate.
		errorAnnotations.forEach( eA -> annotations.keySet().remove(eA) );
		
		// A failed postUpdate replaces any issue set already recorded for that suggestion,
		// dropping its earlier warnings.
		issues.putAll(postUpdateAndBuildResult(annotations));
		
		return issues;
	}

	public Map<SuggestedAnnotation, Set<ConditionalResponse>> runFullData(
			Map<SuggestedAnnotation, FullDataAnnotation<?>> annotations, DataAccessProvider dataAccessProvider, Locale locale) {
		Map<SuggestedAnnotation, Set<ConditionalResponse>> issues = new HashMap<>();
		
		annotations.entrySet().stream().forEach(a -> {
			FullDataAnnotation<?> annotation = a.getValue();
			SuggestedAnnotation suggestion = a.getKey();
			
			issues.put( suggestion, annotation.computeResult(dataAccessProvider, locale) );
		});

		return issues;
	}

	/**
	 * Walks the data once, handing each row to every annotation in turn. A row that fails
	 * validation for one annotation is skipped for that annotation only, and its response is
	 * recorded. If any of those responses is an error, the loop stops after the current row, so no
	 * annotation sees further rows.
	 */
	public Map<SuggestedAnnotation, Set<ConditionalResponse>> runUpdate(
			Map<SuggestedAnnotation, Annotation<?>> annotations, DataAccessProvider dataAccessProvider) {
		
		if (annotations.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<SuggestedAnnotation, Set<ConditionalResponse>> issues = new HashMap<>();
		
		int idx = 0;
		log.perfLog("Beginning update loop for annotations");
		for (DataIterator dataIterator = dataAccessProvider.getDataIterator();
				dataIterator.hasNext();) {
			DataRow dataRow = dataIterator.next();
			
			// Zero-based position of the row in the iterator, stored in the adapter and exposed
			// through getDataRowIndex.
			int dataRowIndex = idx++;
			
			// count() is the terminal step that makes the filter run for each annotation, so every
			// annotation still sees this row after an earlier one reported an error.
			long numberOfErrors = annotations.entrySet().stream()
					.filter( a -> {
			
			SuggestedAnnotation annotationSuggestion = a.getKey();
			Annotation<?> annotation = a.getValue();

			Either<Integer, DataRowAdapter> maybeDataRow = DataRowAdapter.build(dataRow, annotationSuggestion, dataRowIndex);

			ConditionalResponse response = validateDataRow(maybeDataRow, annotation, dataAccessProvider.getMetaData());
			if (!response.valid()) {
				return handleInvalidResponse(issues, annotationSuggestion, response, a);
			} else {
				annotation.update( maybeDataRow.getRight() );
			}
			return false;
				}).count();
			if ( numberOfErrors > 0 ) {
				break;
			}
		}
		log.perfStop("Completed update loop for annotations");
		return issues;
	}

	/**
	 * Appends the response to the suggestion's issue set, creating the set on first use, and tells
	 * the caller whether to stop the row loop.
	 */
	private boolean handleInvalidResponse(Map<SuggestedAnnotation, Set<ConditionalResponse>> issues,
			SuggestedAnnotation annotationSuggestion, ConditionalResponse response,
			Map.Entry<SuggestedAnnotation, Annotation<?>> a) {
		log.debug("Missing data row found for annotation={}", a.getKey());
		issues.putIfAbsent(annotationSuggestion, Sets.newHashSet());
		issues.get(annotationSuggestion).add(response);
		return response.isError();
	}

	/**
	 * Identity comparison against SUCCESS: any other response object is stored as the suggestion's
	 * only issue, and no result is built for it.
	 */
	private Map<SuggestedAnnotation, Set<ConditionalResponse>> postUpdateAndBuildResult(
			Map<SuggestedAnnotation, Annotation<?>> validatedAnnotations) {
		Map<SuggestedAnnotation, Set<ConditionalResponse>> postUpdateIssues = new HashMap<>();
		validatedAnnotations.entrySet().forEach(validatedAnnotation -> {
			Annotation<?> annotation = validatedAnnotation.getValue();
			log.debug("Performing post-update of annotation - annotation={}", annotation.getClass().getSimpleName());
			ConditionalResponse postUpdateResponse = annotation.postUpdate();
			log.debug("Completed post-update of annotation - annotation={}", annotation.getClass().getSimpleName());
			if (postUpdateResponse == ConditionalResponses.SUCCESS) {
				log.debug("Building result for annotation - annotation={}", annotation.getClass().getSimpleName());
				annotation.setResult();
				log.debug("Completed building result for annotation - annotation={}", annotation.getClass().getSimpleName());
			} else {
				postUpdateIssues.put(validatedAnnotation.getKey(), Sets.newHashSet(postUpdateResponse));
			}
		});
		log.perfLog("Completed post-update and build result of all annotations");
		// Closes the timing begun by perfStart in execute.
		log.perfStop("Completed update and build loop for annotations");
		return postUpdateIssues;
	}

	private ConditionalResponse validateDataRow(Either<Integer, DataRowAdapter> maybeDataRow,
			Annotation<?> annotation, MetaData metadata) {
		return maybeDataRow.map(
				invalidFieldIndex -> getResponseForInvalidField(invalidFieldIndex, annotation, metadata),
				dataRow -> getResponseFromDataRowValidation(dataRow, annotation, metadata));
	}

	/**
	 * A Left from DataRowAdapter.build carries the first field with a missing value; the warning
	 * names that field by its display label.
	 */
	private ConditionalResponse getResponseForInvalidField(int invalidFieldIndex, Annotation<?> annotation,
			MetaData metadata) {
		return ConditionalResponses.INVALID_DATA_RECORD_WARNING( metadata.getFieldDisplayLabel(invalidFieldIndex) );
	}

	/**
	 * Annotations that do not implement DataRowValidator accept every adapted row.
	 */
	private static ConditionalResponse getResponseFromDataRowValidation(DataRowAdapter dataRow, Annotation<?> annotation,
			MetaData metadata) {
		if (!(annotation instanceof DataRowValidator)) {
			return ConditionalResponses.SUCCESS;
		}
		
		ConditionalResponse validRowResponse = ((DataRowValidator) annotation).validateDataRow(dataRow); 
		if (!validRowResponse.valid()) {
			return validRowResponse;
		}
		return ConditionalResponses.SUCCESS;
	}

	
}
