package com.ibm.bi.predict.sa.api.error;

import java.util.List;

/**
 * The body of a 400 reply to a request that failed validation:
 * {"details": {"failedValidation": [messages]}}.
 */
public class ValidationError {

    private ErrorDetails details;

    public ErrorDetails getDetails() {
        return details;
    }

    public void setDetails(ErrorDetails details) {
        this.details = details;
    }

    public static class ErrorDetails {

        private List<String> failedValidation;

        public List<String> getFailedValidation() {
            return failedValidation;
        }

        public void setFailedValidation(List<String> failedValidation) {
            this.failedValidation = failedValidation;
        }
    }
}
