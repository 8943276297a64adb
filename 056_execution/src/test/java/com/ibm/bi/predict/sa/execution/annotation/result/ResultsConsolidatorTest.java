/*
 * Checks that ResultsConsolidator merges two execution results that report issues for the same
 * suggestion into one map entry. That entry holds the responses from both runs as a single set.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ArrayListMultimap;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.api.Diagnostics;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.json.JSONObject;
import org.junit.jupiter.api.Test;

class ResultsConsolidatorTest {

    private static ExecutionResult issue(SuggestedAnnotation suggestion, ConditionalResponse response) {
        // Each result has one suggestion mapped to a one-element response set. Every other part is
        // empty or zero, so only the issues differ between the results.
        return new ExecutionResult(Collections.singletonMap(suggestion, Collections.singleton(response)),
                ArrayListMultimap.create(), new JSONObject(), new Diagnostics(0, Collections.emptyMap()), false);
    }

    @Test
    void issuesOfTheSameSuggestionFromSeveralRunsAreMerged() {
        // The same suggestion instance is the map key in both results, so the merge has to join
        // them on that key.
        SuggestedAnnotation suggestion = new SuggestedAnnotation(Arrays.asList("x", "y"), Arrays.asList("explanatory", "response"),
                "MODE", 1, Collections.singletonList(0), Collections.emptyList());
        ExecutionResult merged = new ResultsConsolidator().consolidateExecutionResults(Arrays.asList(
                issue(suggestion, ConditionalResponses.TOO_FEW_RECORDS), issue(suggestion, ConditionalResponses.SUCCESS)));
        // The comparison uses sets, so it does not depend on the order in which the runs are
        // consolidated.
        Set<ConditionalResponse> expected = new HashSet<>(Arrays.asList(ConditionalResponses.TOO_FEW_RECORDS, ConditionalResponses.SUCCESS));
        assertEquals(Collections.singletonMap(suggestion, expected), merged.getExecutionIssues());
    }
}
