package com.ibm.bi.predict.sa.execution.api;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponseConstants;
import com.ibm.bi.predict.sa.execution.annotation.response.FailedAnnotationResponse;
import com.ibm.bi.predict.sa.execution.annotation.response.Title;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.ExecutionResult;
import com.ibm.bi.predict.sa.execution.annotation.result.ResultsConsolidator;
import com.ibm.bi.predict.sa.execution.api.messagesgenerator.Caption;
import com.ibm.bi.predict.sa.execution.api.messagesgenerator.CaptionsForFailures;
import com.ibm.bi.predict.sa.execution.api.messagesgenerator.CaptionsForResults;
import com.ibm.bi.predict.sa.execution.api.messagesgenerator.ErrorsAndWarnings;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.json.JSONObject;

/**
 * Turns the consolidated execution results into one ExecutionResponse, with captions, title,
 * warnings and errors all rendered for the given locale.
 */
public class OutputService {

    private static final Logger log = PredictLoggerFactory.getLogger(OutputService.class);

    private final ResultsConsolidator resultsConsolidator;
    private final MessageService messageService;

    public OutputService(ResultsConsolidator resultsConsolidator, MessageService messageService) {
        this.resultsConsolidator = resultsConsolidator;
        this.messageService = messageService;
    }

    /**
     * The input list is first merged into a single result, and every later step reads only that
     * merged result.
     */
    public ExecutionResponse getExecutionResponse(List<ExecutionResult> executionResults, Locale locale) {
        log.debug("Generating execution response");
        ExecutionResult results = resultsConsolidator.consolidateExecutionResults(executionResults);
        JSONObject predictResults = results.getPredictResults();
        JSONObject originalRequest = results.originalRequest;
        ListMultimap<SuggestedAnnotation, AnnotationResult<?>> annotationResults = results.getResults();
        Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues = results.getExecutionIssues();

        Map<String, List<Caption>> captions = generateCaptions(annotationResults, executionIssues, locale);
        // Issues from all annotations are pooled into one set, so an issue reported by several
        // annotations appears once, by its equals.
        Set<ConditionalResponse> allIssues = getAllIssues(executionIssues);
        Set<FailedAnnotationResponse> warnings = ErrorsAndWarnings.getWarnings(allIssues, messageService, locale);
        // Only warnings are reordered; errors keep whatever order the returned set gives.
        warnings = sortWarnings(warnings);
        Set<FailedAnnotationResponse> errors = ErrorsAndWarnings.getErrors(allIssues, messageService, locale);
        boolean reordered = results.isReordered();

        // Success needs no warnings, no errors and at least one caption. With no issues and no
        // captions, the last branch returns a partial success instead.
        if(warnings.isEmpty() && errors.isEmpty() && !captions.isEmpty()) {
            return ExecutionResponse.getSuccessfulResponse(captions, createTitle(annotationResults, locale), predictResults, originalRequest, results.getDiagnostics(), reordered);
        } else if(results.getResults().isEmpty() && !errors.isEmpty()) {
            return ExecutionResponse.getFailureResponse(captions, warnings, errors, Title.empty(), predictResults, originalRequest, results.getDiagnostics(), reordered);
        } else {
            return ExecutionResponse.getPartialSuccessResponse(captions, warnings, errors, createTitle(annotationResults, locale), predictResults, originalRequest, results.getDiagnostics(), reordered);
        }
    }

    /*
     * Sort the conditional response warnings by the ordinal of their entry in ConditionalResponseConstants.LOOKUP.
     * For non-conditional response warnings, the order is maintained.
     */
    private Set<FailedAnnotationResponse> sortWarnings(Set<FailedAnnotationResponse> warnings) {
        // A LinkedHashSet keeps insertion order. Non-conditional warnings therefore come first, in
        // the input's iteration order, followed by the sorted conditional ones. Duplicates by
        // equals are dropped.
        Set<FailedAnnotationResponse> sortedWarnings = new LinkedHashSet<>();
        List<FailedAnnotationResponse> conditionalResponseFailures = new ArrayList<>();

        /* Need to be able to retain the order of non-conditional response failures,
           while inserting the conditional response failures in a specific order
           so add all non-conditional response failures to the set and save the conditional ones to the list
         */
        for(FailedAnnotationResponse f : warnings) {
            if(ConditionalResponseConstants.LOOKUP.containsKey(f.getId())) {
                conditionalResponseFailures.add(f);
            } else {
                sortedWarnings.add(f);
            }
        }

        // sort the conditional response failures based on the ordinal (enum declared order) of the lookup entry
        conditionalResponseFailures.sort(Comparator.comparingInt(f -> ConditionalResponseConstants.LOOKUP.get(f.getId()).ordinal()));

        // add in the conditional response failures in the specific order
        conditionalResponseFailures.forEach(sortedWarnings::add);

        return sortedWarnings;
    }

    /*
     * Since we may have both captions for results (from executing annotations)
     * and  captions for failures (because preconditions for that specific annotation failed)
     * we have to combine them here, making sure that the captions from each source are merged
     * into the correctly named list
     */
    private Map<String, List<Caption>> generateCaptions(ListMultimap<SuggestedAnnotation, AnnotationResult<?>> results, Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues, Locale locale) {
        Map<String, List<Caption>> resultCaptions = CaptionsForResults.getCaptionsForResults(results, messageService, locale);
        Map<String, List<Caption>> issueCaptions = CaptionsForFailures.getCaptionsForFailures(executionIssues, messageService, locale);

        // Keys come out in no fixed order. For one annotation type, result captions precede
        // failure captions because resultCaptions is streamed first.
        Map<String, List<Caption>> captions = new HashMap<>();

        Stream.of(resultCaptions, issueCaptions).flatMap(m -> m.entrySet().stream()).forEach(e -> {
            String annotationType = e.getKey();
            List<Caption> c = e.getValue();
            // Each key gets a fresh list, so addAll never alters the lists returned by the caption
            // generators.
            captions.putIfAbsent(annotationType, Lists.newArrayList());
            captions.get(annotationType).addAll(c);
        });

        return captions;
    }

    private Set<ConditionalResponse> getAllIssues(Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues) {
        return executionIssues.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    private Title createTitle(ListMultimap<SuggestedAnnotation, AnnotationResult<?>> annotationResults, Locale locale) {
        return TitleGenerator.getTitle(annotationResults, messageService, locale);
    }
}
