/*
 * Holds one failed check: a FailureType, an id, a caption and two separate parameter arrays, one
 * for the long message and one for the error message. The four factories differ only in which
 * array receives the caller's parameters; any slot left unfilled gets the shared EMPTY_PARAMETERS.
 * The private constructor stores the arrays as passed, without copying. Equality and hashing cover
 * all five fields and compare arrays by content, which lets ConditionalResponse and the sets in
 * Status treat equal failures as duplicates.
 */
package com.ibm.bi.predict.sa.execution.annotation.response;

import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse.FailureType;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Object that holds the message ID, caption and message parameters of a failed precondition.
 */
public class FailedAnnotationResponse {
    
    /**
     * One zero-length array shared by every instance that was built without parameters in a slot.
     */
    public static final String[] EMPTY_PARAMETERS = new String[]{};

    private final FailureType type;
    private final String id;
    private final String caption;
    private final String[] longMessageParameters;
    private final String[] errorMessageParameters;

    
    public static FailedAnnotationResponse withoutParameters(FailureType type, String id, String caption) {
        return new FailedAnnotationResponse(type, id, caption, EMPTY_PARAMETERS, EMPTY_PARAMETERS);
    }

    public static FailedAnnotationResponse withLongMessageParameters(FailureType type, String id, String caption, String... longMessageParameters) {
        return new FailedAnnotationResponse(type, id, caption, longMessageParameters, EMPTY_PARAMETERS);
    }

    public static FailedAnnotationResponse withErrorMessageParameters(FailureType type, String id, String caption, String... errorMessageParameters) {
        return new FailedAnnotationResponse(type, id, caption, EMPTY_PARAMETERS, errorMessageParameters);
    }
    
    /**
     * Puts the same array into both slots, so a change made to one array shows up in both getters.
     */
    public static FailedAnnotationResponse withBothMessageParameters(FailureType type, String id, String caption, String... sharedMessageParameters) {
        return new FailedAnnotationResponse(type, id, caption, sharedMessageParameters, sharedMessageParameters);
    }

    private FailedAnnotationResponse (FailureType type, String id, String caption, String[] longMessageParameters, String[] errorMessageParameters) {
        this.type = type;
        this.id = id;
        this.caption = caption;
        this.longMessageParameters = longMessageParameters;
        this.errorMessageParameters = errorMessageParameters;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }
    
    public String[] getLongMessageParameters() {
        return longMessageParameters;
    }
    
    public String[] getErrorMessageParameters() {
        return errorMessageParameters;
    }
    
    public FailureType getType() {
        return type;
    }

    /**
     * Serialises only the id and the caption; the type and both parameter arrays are left out. A
     * JSONException is rethrown, with its cause, as an unchecked IllegalDataAccessRequest, so
     * callers such as Status.toJson need not catch it.
     */
    public JSONObject toJson() {
        JSONObject response = new JSONObject();

        try {
            response.put("id", this.id);
            response.put("caption", this.caption);
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Attempting to put bad values to JSONObject", e);
        }

        return response;
    }
    
    /**
     * Parameters are left out, so two unequal instances can print the same text.
     */
    @Override
    public String toString() {
        return String.format("type: %s, id: %s, caption: %s", type, id, caption);
    }
    
    /**
     * HashCodeBuilder and EqualsBuilder walk array elements, so two instances made from separate
     * arrays holding the same strings hash and compare equal, which keeps hashCode consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(type)
                .append(id)
                .append(caption)
                .append(longMessageParameters)
                .append(errorMessageParameters)
                .toHashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FailedAnnotationResponse)) {
            return false;
        }
        
        FailedAnnotationResponse other = (FailedAnnotationResponse) obj;
        
        return new EqualsBuilder().append(this.type, other.type)
                .append(this.id, other.id)
                .append(this.caption, other.caption)
                .append(this.longMessageParameters, other.longMessageParameters)
                .append(this.errorMessageParameters, other.errorMessageParameters)
                .isEquals();
    }
}
