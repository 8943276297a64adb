package com.ibm.bi.predict.fastpattern.exceptions;

/**
 * Exception to handle unexpected errors in tree creation.
 */

public class TreeException extends FastPatternException {

    /**
     * The no-argument form passes no message.
     */
    public TreeException() {
    }

    public TreeException(String msg) {
        super(msg);
    }

}
