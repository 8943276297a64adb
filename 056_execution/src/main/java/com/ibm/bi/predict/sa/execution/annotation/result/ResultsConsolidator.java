/*
 * Merges the ExecutionResults of several runs into one. Issue maps are unioned per
 * SuggestedAnnotation, annotation results are appended into one multimap in input order, the
 * reordered flag is set if any run was reordered, and overall diagnostic times are summed. The
 * original request and the input concepts come from the first result only, with empty defaults
 * when the list is empty.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.api.Diagnostics;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.utils.Tuple;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONObject;

public class ResultsConsolidator {
	
	public ExecutionResult consolidateExecutionResults(List<ExecutionResult> executionResults) {
		return new ExecutionResult(
				consolidateIssues(executionResults),
				consolidateResults(executionResults),
				consolidateOriginalRequests(executionResults),
				consolidateDiagnostics(executionResults),
				consolidateIsReordered(executionResults)
				);
	}

	/**
	 * True as soon as any input result is reordered; an empty list gives false.
	 */
	private boolean consolidateIsReordered(List<ExecutionResult> executionResults) {
		return executionResults.stream().anyMatch(r -> r.isReordered());
	}
	
	private Map<SuggestedAnnotation, Set<ConditionalResponse>> consolidateIssues(
			List<ExecutionResult> executionResults) {
		// Collectors.toMap throws NullPointerException on a null value; issue sets that several
		// input results report for the same SuggestedAnnotation are merged into one set.
		return executionResults
				.stream()
				.flatMap(er -> er.getExecutionIssues().entrySet().stream())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> {
					Set<ConditionalResponse> merged = new HashSet<>(a);
					merged.addAll(b);
					return merged;
				}));
	}

	/**
	 * ArrayListMultimap keeps duplicates, so the same result reported by two runs appears twice
	 * under its annotation, and values keep the order of the input list.
	 */
	private static ListMultimap<SuggestedAnnotation, AnnotationResult<?>> consolidateResults(
			List<ExecutionResult> executionResults) {
		ListMultimap<SuggestedAnnotation, AnnotationResult<?>> results = ArrayListMultimap
				.create();
		executionResults.forEach(er -> {
			ListMultimap<SuggestedAnnotation, AnnotationResult<?>> result = er.getResults();
			result.entries()
					.stream()
					.forEach(entry -> results.put(entry.getKey(), entry.getValue()));
		});
		return results;
	}
	
	/**
	 * Requests of later results are ignored; an empty list yields a fresh empty JSONObject.
	 */
	private static JSONObject consolidateOriginalRequests(List<ExecutionResult> executionResults) {
		return executionResults.isEmpty() ? new JSONObject() : executionResults.get(0).originalRequest;
	}
	
	/**
	 * For example, runs with overall times 120 and 80 give 200; an empty list gives 0 and an empty
	 * concept map.
	 */
	private static Diagnostics consolidateDiagnostics(List<ExecutionResult> executionResults) {
		long overallTime = executionResults.stream()
				.map(ExecutionResult::getDiagnostics)
				.mapToLong(d -> d.getOverall())
				.sum();
		Map<String, List<Tuple<String, Double>>> inputConcepts = executionResults.size() > 0 ?
				executionResults.get(0).getDiagnostics().getInputConcepts() : new HashMap<>();
		return new Diagnostics(overallTime, inputConcepts);
	}

}
