package com.ibm.bi.json.validation;

/**
 * Thrown when a JSON document does not conform to its JSON schema; the message lists the problems.
 */
public class JsonSchemaValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public JsonSchemaValidationException(String message) {
        super(message);
    }

    public JsonSchemaValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
