/*
 * Defines the fixed identifiers for failure responses and their matching action captions; each
 * constant carries the string that goes into a FailedAnnotationResponse id or caption. Callers
 * pass id() rather than the constant or its toString, and LOOKUP turns a received id string back
 * into its constant. Response and action constants pair up by name, but an id need not equal the
 * constant name: RESPONSE_FORECAST_TOO_FEW_POINTS carries TOO_FEW_POINTS.
 */
package com.ibm.bi.predict.sa.execution.annotation.response;

import com.ibm.bi.predict.types.Identifiable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants used to enumerate failure responses and their actions.
 */
public enum ConditionalResponseConstants implements Identifiable {

    // Responses
    RESPONSE_TOO_FEW_RECORDS("TOO_FEW_RECORDS"),
    RESPONSE_TOO_FEW_CATEGORIES("TOO_FEW_CATEGORIES"),
    RESPONSE_CLIPPED_DATA("CLIPPED_DATA"),
    RESPONSE_INVALID_DATA_RECORD_WARNING("INVALID_DATA_RECORD_WARNING"),
    RESPONSE_INVALID_FIELD("INVALID_FIELD"),
    RESPONSE_INVALID_FIELD_UNSPECIFIED("INVALID_FIELD_UNSPECIFIED"),
    RESPONSE_EMPTY_DATA_OBJECT("EMPTY_DATA_OBJECT"),
    RESPONSE_VALUES_ABOVE_THRESHOLD("VALUES_ABOVE_THRESHOLD"),
    RESPONSE_FORECAST_INTERNAL_ERROR("FORECAST_INTERNAL_ERROR"),
    RESPONSE_FORECAST_IRREGULAR_DATA("FORECAST_IRREGULAR_DATA"),
    RESPONSE_ALL_MISSING_EXCEEDS_THRESHOLD("ALL_MISSING_EXCEEDS_THRESHOLD"),
    RESPONSE_INVALID_TIME_CATEGORIES("INVALID_TIME_CATEGORIES"),
    RESPONSE_FORECAST_EXCEPTION_DATA_VALUE("FORECAST_EXCEPTION_DATA_VALUE"),
    RESPONSE_OUTPUT_REORDERED("OUTPUT_REORDERED"),
    RESPONSE_FORECAST_TOO_FEW_POINTS("TOO_FEW_POINTS"),
    RESPONSE_MISSING_EXCEEDS_THRESHOLD("MISSING_EXCEEDS_THRESHOLD"),
    RESPONSE_FORECAST_NOMODEL_ERROR("FORECAST_NOMODEL_ERROR"),
    RESPONSE_MISSING_BELOW_THRESHOLD("MISSING_BELOW_THRESHOLD"),

    // Actions
    ACTION_TOO_FEW_RECORDS("ACTION_TOO_FEW_RECORDS"),
    ACTION_TOO_FEW_CATEGORIES("ACTION_TOO_FEW_CATEGORIES"),
    ACTION_CLIPPED_DATA("ACTION_CLIPPED_DATA"),
    ACTION_INVALID_DATA_RECORD_WARNING("ACTION_INVALID_DATA_RECORD_WARNING"),
    ACTION_INVALID_FIELD("ACTION_INVALID_FIELD"),
    ACTION_EMPTY_DATA_OBJECT("ACTION_EMPTY_DATA_OBJECT"),
    ACTION_VALUES_ABOVE_THRESHOLD("ACTION_VALUES_ABOVE_THRESHOLD"),
    ACTION_FORECAST_INTERNAL_ERROR("ACTION_FORECAST_INTERNAL_ERROR"),
    ACTION_FORECAST_IRREGULAR_DATA("ACTION_FORECAST_IRREGULAR_DATA"),
    ACTION_ALL_MISSING_EXCEEDS_THRESHOLD("ACTION_ALL_MISSING_EXCEEDS_THRESHOLD"),
    ACTION_INVALID_TIME_CATEGORIES("ACTION_INVALID_TIME_CATEGORIES"),
    ACTION_OUTPUT_REORDERED("ACTION_OUTPUT_REORDERED"),
    ACTION_FORECAST_TOO_FEW_POINTS("ACTION_TOO_FEW_POINTS"),
    ACTION_MISSING_EXCEEDS_THRESHOLD("ACTION_MISSING_EXCEEDS_THRESHOLD"),
    ACTION_FORECAST_NOMODEL_ERROR("ACTION_FORECAST_NOMODEL_ERROR"),
    ACTION_MISSING_BELOW_THRESHOLD("ACTION_MISSING_BELOW_THRESHOLD");

    /**
     * Built in the static initializer, which runs after every constant exists, so values() is
     * complete. The map is unmodifiable, and get returns null for an id it does not hold, such as
     * a caption with a singular or plural suffix appended.
     */
    public static final Map<String, ConditionalResponseConstants> LOOKUP = makeLookup();

    private static Map<String, ConditionalResponseConstants> makeLookup() {
        Map<String, ConditionalResponseConstants> temp = new HashMap<>();

        for (ConditionalResponseConstants c : ConditionalResponseConstants.values()) {
            // Keyed by id(), not by name(). If two constants ever shared an id, the later one in
            // declaration order would replace the earlier.
            temp.put(c.id(), c);
        }
        return Collections.unmodifiableMap(temp);
    }

    private final String responseID;

    private ConditionalResponseConstants(String responseID) {
        this.responseID = responseID;
    }
    
    @Override
    public String id() {
        return responseID;
    }
    
    /**
     * Returns a bracketed debug form such as [responseID: TOO_FEW_RECORDS], so concatenating a
     * constant into a string does not give its id; use id() when building keys.
     */
    @Override
    public String toString() {
        return String.format("[responseID: %s]", responseID);
    }

}
