package com.ibm.bi.predict.exceptions;

/**
 * An exception signalling that a model is unsuitable for the data
 */
public class UnsuitableModelException extends Exception {
    private final String reason;
    private final Object model;
    
    /**
     * Unlike PredictException, this is a checked exception. The message embeds the model's
     * toString and the reason, and both are kept for the getters.
     */
    public UnsuitableModelException(Object model, String reason) {
        super(String.format("Model '%s' is unsuitable for this data: %s", model, reason));
        this.model = model;
        this.reason = reason;
    }
    
    public Object getModel() {
        return model;
    }
    
    public String getReason() {
        return reason;
    }
}
