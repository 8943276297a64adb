package com.ibm.bi.predict.dataaccess.exception;

/**
 * This exception is thrown when an invalid request is made to the data set.
 */
public class IllegalDataAccessRequest extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it. This form carries no message.
     */
    public IllegalDataAccessRequest()
    {
    }
    public IllegalDataAccessRequest(String message)
    {
        super(message);
    }
    public IllegalDataAccessRequest(String message, Throwable cause)
    {
        super(message, cause);
    }
}
