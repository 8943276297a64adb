/*
 * Collects everything reported about one execution: its ExecutionState, error and warning sets of
 * FailedAnnotationResponse, messages built from captions, a title, diagnostics and a reordered
 * flag. Callers go through the three factories, each of which fixes the state; the success factory
 * always supplies empty error and warning sets. The constructor converts the caption map into
 * Message objects once, and toJson later writes all the parts into one JSON object.
 */
package com.ibm.bi.predict.sa.execution.annotation.response;

import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.sa.execution.annotation.result.ExecutionState;
import com.ibm.bi.predict.sa.execution.api.Diagnostics;
import com.ibm.bi.predict.sa.execution.api.messagesgenerator.Caption;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class Status {
    private ExecutionState state;
    private Set<FailedAnnotationResponse> errors;
    private Set<FailedAnnotationResponse> warnings;
    private List<Message> messages;
    private Title title;
    private Diagnostics diagnostics;
    private boolean reordered;
    
    private Status(ExecutionState state, 
            Set<FailedAnnotationResponse> errors, Set<FailedAnnotationResponse> warnings,
            Map<String, List<Caption>> captions, Title title,
            Diagnostics diagnostics, boolean reordered) {
        this.state = state;
        this.errors = errors;
        this.warnings = warnings;
        // Messages are derived here, so the captions map must be non-null at construction, and
        // later changes to that map are not seen.
        this.messages = getMessages(captions);
        this.title = title;
        this.diagnostics = diagnostics;
        this.reordered = reordered;
    }
    
    public static Status buildSuccessStatus(Map<String, List<Caption>> captions, Title title,
            Diagnostics diagnostics, boolean reordered) {
        return new Status(ExecutionState.SUCCESS, Collections.emptySet(), Collections.emptySet(), captions, title, diagnostics, reordered);
    }
    
    public static Status buildPartialSuccessStatus(Set<FailedAnnotationResponse> errors, Set<FailedAnnotationResponse> warnings,
            Map<String, List<Caption>> captions, Title title,
            Diagnostics diagnostics, boolean reordered) {
        return new Status(ExecutionState.PARTIAL_SUCCESS, errors, warnings, captions, title, diagnostics, reordered);
    }
    
    public static Status buildFailureStatus(Set<FailedAnnotationResponse> errors, Set<FailedAnnotationResponse> warnings,
            Map<String, List<Caption>> captions, Title title, Diagnostics diagnostics,
            boolean reordered) {
        return new Status(ExecutionState.FAILURE, errors, warnings, captions, title, diagnostics, reordered);
    }

    public ExecutionState getState() {
        return state;
    }

    public Set<FailedAnnotationResponse> getErrors() {
        return errors;
    }

    public Set<FailedAnnotationResponse> getWarnings() {
        return warnings;
    }

    public List<Message> getMessages() {
        return messages;
    }
    
    public Title getTitle() {
        return title;
    }
    
    public Diagnostics getDiagnostics() {
        return diagnostics;
    }
    
    public boolean isReordered() {
        return reordered;
    }
    
    /**
     * Writes the state, errors, warnings, messages, title, diagnostics and reordered flag under
     * fixed keys. The title and diagnostics must be non-null because their methods are called
     * directly. The error and warning sets are written in their own iteration order.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject status = new JSONObject();

        status.put("state", state.toString());

        JSONArray errorsArr = new JSONArray();
        errors.forEach(error -> errorsArr.add(error.toJson()));

        status.put("errors", errorsArr);

        JSONArray warningsArr = new JSONArray();
        warnings.forEach(warning -> warningsArr.add(warning.toJson()));

        status.put("warnings", warningsArr);

        JSONObject m = new JSONObject();

        // A lambda cannot throw the checked JSONException, so it is rethrown as an unchecked
        // IllegalDataAccessRequest. Each message type becomes a key whose value is that message's
        // array, and no two keys clash because the types come from map keys.
        messages.forEach(message -> {
            try {
                m.put(message.type, message.toJson());
            } catch (JSONException e) {
                throw new IllegalDataAccessRequest("Attempting to put bad values to JSONObject", e);
            }
        });

        status.put("messages", m);

        status.put("title", title.toJson());

        status.put("diagnostics", diagnostics.getJsonArray());

        status.put("reordered", reordered);

        return status;
    }
    
    /**
     * Produces one Message per map entry, in the map's iteration order. For example, an entry
     * whose key is k and whose list holds two captions gives a Message of type k with two tuples.
     */
    private List<Message> getMessages(Map<String, List<Caption>> captions) {
        return captions.entrySet().stream()
                .map(annTypeWithCaptions -> new Message(annTypeWithCaptions.getKey(),
                        captionsListToMessageTuple(annTypeWithCaptions.getValue()) ))
                .collect(Collectors.toList());
    }
    
    /**
     * Keeps caption order and puts shortMessage first and longMessage second, matching the short
     * and long keys in Message.toJson.
     */
    private static List<Tuple<String, String>> captionsListToMessageTuple(List<Caption> captions) {
        return captions.stream()
                .map(caption -> Tuple.of(caption.shortMessage, caption.longMessage))
                .collect(Collectors.toList());
    }
}
