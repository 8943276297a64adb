package com.ibm.bi.predict.sa.execution.annotation.response;

/**
 * A precondition check that gates entry to an annotated execution.
 */
@FunctionalInterface
@SuppressWarnings("squid:S1214") /* 'Conditional' is defined as an interface for functional programming. */
public interface Conditional {

    /**
     * Returns a response whose empty error list means the execution may go ahead.
     */
    public ConditionalResponse assertPreconditions();

}
