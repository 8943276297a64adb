/*
 * Runs each request's suggested annotations through a fixed pipeline and turns the outcomes into
 * one response. run checks its inputs, executeAll sends every request through execute, and
 * outputService builds the response from the list of results. For each request, execute checks
 * data-set-wide preconditions first; if any fail, it returns a failure at once. Otherwise it
 * creates the annotations, validates them, executes them, decorates the output, adds data and
 * sorts, then builds the result. The annotations map is shared by these steps and trimmed in
 * place, so each later step sees only the annotations that survived validation and execution.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.sa.execution.annotation.Annotation;
import com.ibm.bi.predict.sa.execution.annotation.AnnotationFactory;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.ExecutionResult;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.service.PredictServiceResponse;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ExecutionServiceImpl implements PredictServiceFramework {
	private static final Logger log = PredictLoggerFactory.getLogger(ExecutionServiceImpl.class);
	
	private final AnnotationFactory annotationFactory;
	private final AnnotationExecutor annotationExecutor;
	private final OutputService outputService;
	
	public ExecutionServiceImpl(AnnotationFactory annotationFactory, AnnotationExecutor annotationExecutor, OutputService outputService) {
		this.annotationFactory = annotationFactory;
		this.annotationExecutor = annotationExecutor;
		this.outputService = outputService;
	}

	/**
	 * Both arguments are required; the response is built from the results of executeAll for the
	 * same requests.
	 */
	public PredictServiceResponse run(Collection<PredictServiceRequest> execRequests, Locale locale) {
		if( execRequests == null || locale == null)
			throw new IllegalArgumentException("Invalid inputs while attempting to execute annotations");
		
		return getExecutionResponse(executeAll(execRequests), locale);
	}
	
	public List<ExecutionResult> executeAll(Collection<PredictServiceRequest> requests) {
		if(requests == null)
			throw new IllegalArgumentException("Invalid inputs while attempting to execute annotations");
		
		// The timing started here covers the whole batch; getExecutionResponse calls perfStop
		// again once the output has been built.
		log.perfStart();

		// The stream is sequential, so the result list holds one entry per request, in the
		// collection's iteration order.
		List<ExecutionResult> executionResults = requests.stream()
			.map(this::execute)
			.collect(Collectors.toList());
		
		log.perfStop("Completed execution of annotations");
		return executionResults;
	}
	
	private ExecutionResult execute(PredictServiceRequest request) {
		// Check global or data set wide preconditions
		Set<ConditionalResponse> failedPreconditions = validateGlobalPreconditions(request);
		if( !failedPreconditions.isEmpty()) {
			log.warn("Annotation pre-conditions failed, number of failed conditions={}", failedPreconditions.size());
			// The cast requires every request context to be an ExecutionContext; any other type
			// throws ClassCastException here and in the later steps.
			return createFailedExecutionResult(request, failedPreconditions, ((ExecutionContext) request.getContext()).suggestedAnnotations());
		}
		
		// Create this run's annotations from the context's annotation suggestions
		Map<SuggestedAnnotation, Annotation<?>> annotations = createAnnotationsFromSuggestions(request);
		
		// Validate the annotations and drop the invalid ones from this run
		Map<SuggestedAnnotation, ConditionalResponse> invalidAnnotations = validateAnnotations(annotations);
			
		// Execute the annotations
		Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues = executeAnnotations(request, annotations);

		// Add or decorate data to/in the output model according to the results
		decorateWithResults(request, annotations);
		// Runs after decoration, over the same set of surviving annotations and with the same
		// decorator source.
		addData(request, annotations);
		
		// Sort the output (User may want to re-order the output using a sort key calculated from the results)
		boolean sortDone = sort(request, annotations, executionIssues);
		
		// Add all relevant objects to the execution result
		return getExecutionResult(request, getResults(annotations), executionIssues, invalidAnnotations, sortDone);
	}

	/**
	 * Every suggestion is mapped to the same set instance. For example, 3 suggestions and 2 failed
	 * preconditions give 3 entries, each pointing at that one 2-element set.
	 */
	private static ExecutionResult createFailedExecutionResult(PredictServiceRequest request, Set<ConditionalResponse> failedAnnotationPreconditions, Set<SuggestedAnnotation> suggestedAnnotations) {
		Map<SuggestedAnnotation, Set<ConditionalResponse>> failures = new HashMap<>();
		suggestedAnnotations.forEach(sa -> failures.put(sa, failedAnnotationPreconditions));
		return ExecutionResult.failure(failures,
										((ExecutionContext) request.getContext()).originalRequest(),
										getDiagnostics(request));
	}

	private static ExecutionResult getExecutionResult(PredictServiceRequest request,
														ListMultimap<SuggestedAnnotation, AnnotationResult<?>> results,
														Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues,
														Map<SuggestedAnnotation, ConditionalResponse> invalidAnnotations,
														boolean sortDone) {
		// Folds validation failures into executionIssues and mutates that map. putIfAbsent gives a
		// fresh set to annotations dropped before execution, so each appears in the result with
		// its single invalid response.
		invalidAnnotations.entrySet().stream()
			.forEach(e -> {
				executionIssues.putIfAbsent(e.getKey(), Sets.newHashSet());
				executionIssues.get(e.getKey()).add(e.getValue());
			});
		
		return new ExecutionResult(	executionIssues,
									results,
									((ExecutionContext) request.getContext()).originalRequest(),
									getDiagnostics(request),
									sortDone);
	}
	
	/**
	 * Holds one result per annotation still in the map, so annotations dropped by validation or by
	 * errors contribute no result.
	 */
	private static ListMultimap<SuggestedAnnotation, AnnotationResult<?>> getResults(Map<SuggestedAnnotation, Annotation<?>> annotations) {
		ListMultimap<SuggestedAnnotation, AnnotationResult<?>> results = ArrayListMultimap.create(); 
		annotations.forEach((suggested, actual) -> results.put(suggested, actual.getResult()));
		return results;
	}

	private void decorateWithResults(PredictServiceRequest request, Map<SuggestedAnnotation, Annotation<?>> annotations) {
		Decorator decorator = decorator(request);
		Locale locale = request.getLocale();
		
		log.perfLog("Beginning to decorate output with results");
		// One decorator per request is shared by all annotations; each annotation decorates with
		// its own suggestion and the request's locale.
		annotations.forEach( (suggested, actual) -> {
			actual.decorate(decorator, suggested, locale);
			log.debug("Completed decoration for annotation - annotation={}", actual.getClass().getSimpleName());
		});
		log.perfLog("Completed decoration of all annotation results");
	}
	
	private void addData(PredictServiceRequest request, Map<SuggestedAnnotation, Annotation<?>> annotations) {
		Decorator decorator = decorator(request);
		Locale locale = request.getLocale();
		
		log.perfLog("Beginning to add data to output from results");
		annotations.forEach( (suggested, actual) -> {
			actual.addData(decorator, suggested, locale);
			log.debug("Completed data additions for annotation - annotation={}", actual.getClass().getSimpleName());
		});

		log.perfLog("Completed adding data from all annotation results");
	}
	
	/**
	 * At most one annotation may reorder the output. If annotations A and B both sort, A is
	 * counted and flagged, and B raises the count to 2, which throws. A's sort has already been
	 * applied by then.
	 */
	private boolean sort(	PredictServiceRequest request,
							Map<SuggestedAnnotation, Annotation<?>> annotations,
							Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues) {
		log.perfLog("Beginning to sort output");
		
		int sortedCount = 0;
		for(Map.Entry<SuggestedAnnotation, Annotation<?>> entry : annotations.entrySet()) {
			Annotation<?> annotation = entry.getValue();
			if(!annotationSort(annotation, request))
				continue;

			// If the annotation requested a re-order, update the sort output flag
			if((++sortedCount) > 1) {
				log.error("Multiple annotations sorting same request - annotation={}", annotation.getClass().getSimpleName());
				throw new PredictException("Multiple annotations attempting to sort same request");
			}
				
			// This needs executionIssues to hold a set for every surviving annotation; the
			// executor's result supplies these sets.
			executionIssues.get(entry.getKey()).add(ConditionalResponses.OUTPUT_REORDERED);
		}

		log.perfLog("Completed sorting of the output");
		// Returns true only when exactly one annotation sorted, because a second one throws before
		// this line.
		return (sortedCount > 0);
	}
	
	private boolean annotationSort(Annotation<?> annotation, PredictServiceRequest request) {
		// Sort the output data for the annotation
		if(annotation.sort(request.getData().asDataAccessProvider(), request.getLocale())) {
			log.debug("Completed sorting for annotation - annotation={}", annotation.getClass().getSimpleName());
			return true;
		}

		return false;
	}
	
	private Map<SuggestedAnnotation, Set<ConditionalResponse>> executeAnnotations(PredictServiceRequest request, Map<SuggestedAnnotation, Annotation<?>> annotations) {
		// Returns a mutable map rather than an immutable empty one, because getExecutionResult
		// later adds validation failures to it.
		if(annotations.isEmpty())
			return Maps.newHashMap();
		
		log.perfLog("Beginning to execute annotations");

		// Execute the annotations
		Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues = annotationExecutor.execute(annotations, request);
		
		// Remove any annotations that ended in error (to not attempt to add data or results to output).
		Set<SuggestedAnnotation> errorAnnotations = getAnnotationsEndingInError(executionIssues);
		// Removing through keySet drops the map entry. The error annotations keep their issues in
		// the returned map but get no decoration, data, sort or result.
		errorAnnotations.forEach(eA -> annotations.keySet().remove(eA));
		
		log.perfLog("Finished executing annotations");
		return executionIssues;
	}
	
	/**
	 * An annotation counts as failed only when it has at least one issue and every issue is an
	 * error. For example, {error} is dropped, while {error, warning} and {} are kept.
	 */
	public static Set<SuggestedAnnotation> getAnnotationsEndingInError(Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues)  {
		// Remove any annotations that ended in error (to not attempt to add data or results to output).  Note
		// that it's possible to have the result set only containing a warning errorCode (i.e. conditional issues).
		return executionIssues.entrySet().stream()
				.filter(e -> !e.getValue().isEmpty())
				.filter(e -> e.getValue().stream().allMatch(errorCode -> errorCode.isError()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
				.keySet();	
	}
	
	private Map<SuggestedAnnotation, ConditionalResponse> validateAnnotations(Map<SuggestedAnnotation, Annotation<?>> annotations) {
		// Validate annotations and remove the invalid ones from the run.
		Map<SuggestedAnnotation, ConditionalResponse> invalidAnnotations = Preconditions.validateAnnotations(annotations);
		// Trims the shared annotations map in place, so execution and the steps after it skip
		// invalid annotations.
		annotations.keySet().removeAll(invalidAnnotations.keySet());
		
		if(!invalidAnnotations.isEmpty())
			log.debug("Invalid annotations found for {}", invalidAnnotations.keySet());
		log.perfLog("Finished validating annotations");
		
		return invalidAnnotations;
	}
	
	private Map<SuggestedAnnotation, Annotation<?>> createAnnotationsFromSuggestions(PredictServiceRequest request) {
		// Create all of this run's annotations from suggestions
		try {
			Set<SuggestedAnnotation> suggestions = ((ExecutionContext) request.getContext()).suggestedAnnotations();
			Map<SuggestedAnnotation, Annotation<?>> annotations = annotationFactory.getAnnotationsFromSuggestions(suggestions, metadata(request));
			
			log.perfLog("Finished creating annotations from suggestions");
			return annotations;
		} catch (InstantiationException | IllegalAccessException e) {
			log.warn("Received exception while creating annotations from request - message={}", e.getMessage(), e);
			// On a reflective creation failure the run continues with no annotations, so the
			// result carries no annotation results.
			return Collections.emptyMap();
		}
	}
	
	private static Set<ConditionalResponse> validateGlobalPreconditions(PredictServiceRequest request) {
		return Preconditions.validateGlobal(request);
	}
	
	public ExecutionResponse getExecutionResponse(List<ExecutionResult> executionResults, Locale locale) {
		ExecutionResponse response = outputService.getExecutionResponse(executionResults, locale);
		log.perfStop("Completed execution requests");
		return response;
	}
	
	private static Diagnostics getDiagnostics(PredictServiceRequest request) {
		// The time is read when the diagnostics are built, so a failure result captures an earlier
		// time than a full run does.
		return new Diagnostics(log.getTime(), metadata(request).getConceptsMap());
	}
	
	private static Decorator decorator(PredictServiceRequest request) {
		return request.getData().asDataAccessProvider().getDecorator();
	}
	
	private static MetaData metadata(PredictServiceRequest request) {
		return request.getData().asDataAccessProvider().getMetaData();
	}

}
