/*
 * Fast-pattern exception type raised for binning failures, with an optional message.
 */
package com.ibm.bi.predict.fastpattern.exceptions;

public class BinningException extends FastPatternException {

    public BinningException() {

    }

    public BinningException(String msg) {
        super(msg);
    }

}
