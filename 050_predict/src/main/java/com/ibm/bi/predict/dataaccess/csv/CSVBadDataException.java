package com.ibm.bi.predict.dataaccess.csv;

/**
 * Exception indicating that, well, your data wasn't in an acceptable state.
 */
public class CSVBadDataException extends RuntimeException {
    /**
     * Unchecked, so callers need not catch it. It also passes through catch blocks that only
     * handle IOException.
     */
    public CSVBadDataException() {
        super();
    }
    public CSVBadDataException(String message) {
        super(message);
    }
    public CSVBadDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
