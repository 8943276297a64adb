/*
 * Thrown when parameters cannot be parsed; the two-argument constructor lets callers attach the
 * parsing error as the cause.
 */
package com.ibm.bi.predict.fastpattern.exceptions;

public class UnparseableParametersException extends FastPatternException {
    public UnparseableParametersException() {
    }

    public UnparseableParametersException(String msg) {
        super(msg);
    }

    public UnparseableParametersException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
