package com.ibm.bi.predict.fastpattern.exceptions;

/**
 * Exception to handle unexpected data issues.
 */

public class InvalidDataException extends FastPatternException {

    /**
     * The no-argument form passes no message.
     */
    public InvalidDataException() {
    }

    public InvalidDataException(String msg) {
        super(msg);
    }

}
