/*
 * Base of the fast-pattern exception types, extending PredictException; the constructor that takes
 * a cause keeps the underlying error for chaining.
 */
package com.ibm.bi.predict.fastpattern.exceptions;

import com.ibm.bi.predict.exceptions.PredictException;

public class FastPatternException extends PredictException {

    public FastPatternException() {
    }

    public FastPatternException(String msg) {
        super(msg);
    }

    public FastPatternException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
