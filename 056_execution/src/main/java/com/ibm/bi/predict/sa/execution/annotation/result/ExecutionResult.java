/*
 * Bundles what one run of suggested annotations produced: issues per annotation, a multimap of
 * results per annotation, the request as received, diagnostics and a reordered flag. Callers build
 * a full instance through the constructor, or one with no results through failure.
 * getPredictResults walks every stored result and gathers its statistical details into one JSON
 * object. Equality and hashing look only at the issues and the results, so two runs that differ in
 * request, diagnostics or reordering still compare equal.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.api.Diagnostics;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Utility object for returning execution results.
 */
public class ExecutionResult {
	private static final Logger LOG = PredictLoggerFactory.getLogger(ExecutionResult.class);
    public final Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues;
    /**
     * One annotation may map to several results; the list multimap keeps them in insertion order
     * per key, and entries() follows that order in getPredictResults.
     */
    public final ListMultimap<SuggestedAnnotation, AnnotationResult<?>> results;
    public final JSONObject originalRequest;
    private final Diagnostics diagnostics;
    public final boolean reordered;

    /**
     * Stores every argument as given, with no copy and no null check, so later changes to the
     * passed map or multimap show through this object.
     */
    public ExecutionResult(Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues, ListMultimap<SuggestedAnnotation, AnnotationResult<?>> results, JSONObject originalRequest, Diagnostics diagnostics, boolean reordered) {
        this.executionIssues = executionIssues;
        this.results = results;
        this.originalRequest = originalRequest;
        this.diagnostics = diagnostics;
        this.reordered = reordered;
    }

    /**
     * Utility method for a total failure (no execution results)
     */
    public static ExecutionResult failure(Map<SuggestedAnnotation, Set<ConditionalResponse>> failures, JSONObject originalRequest, Diagnostics diagnostics) {
        // Uses a fresh empty ArrayListMultimap rather than null, so getResults and
        // getPredictResults work on a failure; reordered is fixed to false.
        return new ExecutionResult(failures, ArrayListMultimap.create(), originalRequest, diagnostics, false);
    }

    /**
     * @return the executionIssues
     */
    public Map<SuggestedAnnotation, Set<ConditionalResponse>> getExecutionIssues() {
        return executionIssues;
    }

    /**
     * @return the results
     */
    public ListMultimap<SuggestedAnnotation, AnnotationResult<?>> getResults() {
        return results;
    }

    public Diagnostics getDiagnostics() {
        return diagnostics;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // only executionIssues and results take part
        return new HashCodeBuilder()
                .append(executionIssues)
                .append(results)
                .toHashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false without a separate check.
        if (!(obj instanceof ExecutionResult)) {
            return false;
        }
        ExecutionResult other = (ExecutionResult) obj;
        // only executionIssues and results take part
        return new EqualsBuilder()
                .append(this.executionIssues, other.executionIssues)
                .append(this.results, other.results)
                .isEquals();
    }

	/**
	 * Flattens the statistical details of all results, in multimap entry order, into one array;
	 * results that keep the interface default add nothing because that default returns an empty
	 * list.
	 */
	public JSONObject getPredictResults() {
		JSONObject predictResults = new JSONObject();
		JSONArray statDetailsArray = new JSONArray();

		results.entries().stream()
				.filter(tsr -> !tsr.getValue().getStatisticalDetails().isEmpty())
				.forEach(tsr -> tsr.getValue().getStatisticalDetails().forEach(statDetails -> statDetailsArray.add(statDetails.get())));
		// With no details at all the key is left out and an empty JSON object is returned, rather
		// than an empty array under the key.
		if (!statDetailsArray.isEmpty()) {
			try {
				predictResults.put("statisticalDetails", statDetailsArray);
			} catch (JSONException e) {
				// A failed put is logged, and the object is returned without the key instead of
				// throwing.
				LOG.error("JSONException when appending statisticalDetails to predict result object error={}", e.getMessage(), e);
			}
		}
		return predictResults;
	}
	
	public boolean isReordered(){
	    return reordered;
	}

}
