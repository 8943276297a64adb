package com.ibm.bi.predict.sa.execution.annotation.response;

import java.util.List;

/**
 * Result of a precondition check, holding the failed responses, if any.
 */
public class ConditionalResponse {

    public enum FailureType {
        
        /**
         * toString yields this key, not the constant name, so printed failure types show these
         * strings.
         */
        KEY_ERROR("predict_error"),
        KEY_WARN("predict_warn");

        private final String type;
        
        private FailureType(String type) {
            this.type = type;
        }
        
        @Override
        public String toString() {
            return type;
        }
    }


    private final List<FailedAnnotationResponse> errors;

    public ConditionalResponse(List<FailedAnnotationResponse> errors) {
        this.errors = errors;
    }

    public List<FailedAnnotationResponse> getErrors() {
        return errors;
    }

    /**
     * @return {@code true} if no invalid responses, {@code false} otherwise.
     */
    public boolean valid() {
        return errors.isEmpty();
    }
    
    /**
     * @return {@code true} if there is at least one response and all responses are errors,
     * {@code false} otherwise
     */
    public boolean isError() {
        // An empty list gives false, and a single KEY_WARN entry makes the whole response a
        // non-error even when errors are present.
        return !errors.isEmpty() && errors.stream()
                                          .allMatch(e -> FailureType.KEY_ERROR.equals(e.getType()));
    }
    
    @Override
    public boolean equals(Object other) {
    	if (other instanceof ConditionalResponse) {
    		// Equality and hash depend only on the error list, and List equality is
    		// order-sensitive.
    		return this.errors.equals(((ConditionalResponse) other).errors);
    	} else {
    		return false;
    	}
    }
    
    @Override
    public int hashCode() {
    	return errors.hashCode();
    }

}
