/*
 * Fast-pattern exception type for parameters rejected as bad, with an optional message.
 */
package com.ibm.bi.predict.fastpattern.exceptions;

public class BadParametersException extends FastPatternException {
    public BadParametersException() {
    }

    public BadParametersException(String msg) {
        super(msg);
    }
}
