package com.ibm.bi.predict.sa.execution.annotation.result;

/**
 * Represents the state of execution for this request.
 */
public enum ExecutionState {
    /**
     * toString returns the same text as name(), for example "PARTIAL_SUCCESS".
     */
    SUCCESS ("SUCCESS"),
    PARTIAL_SUCCESS ("PARTIAL_SUCCESS"),
    FAILURE ("FAILURE");

    private String state;

    private ExecutionState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state;
    }
}
