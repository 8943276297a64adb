/*
 * Runtime exception that carries a Message and an HTTP status, which defaults to 500.
 * getStatusCode lets an HttpException cause override the stored status. The JSON error mappers
 * read this status when they build responses.
 */
package com.ibm.bi.cos.exceptions;

import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;

public class COSException extends CommonsRuntimeException {

    private static final long serialVersionUID = -2212551920777971508L;
    /**
     * Constructors without an sc argument keep 500.
     */
    private int statusCode = 500;

    public COSException(Message message) {
        super(message);
    }

    public COSException(Throwable cause, Message message) {
        super(cause, message);
    }

    public COSException(int sc, Throwable cause, Message message) {
        super(cause, message);
        statusCode = sc;
    }

    public COSException(int sc, Message message) {
        super(message);
        statusCode = sc;
    }

    public int getStatusCode() {
        Throwable cause = getCause();
        // A cause's status takes priority even over an explicit sc: sc 404 with an HttpException
        // cause reporting 503 yields 503.
        if (cause != null && cause instanceof HttpException) {
            return ((HttpException) cause).getStatusCode();
        }
        return statusCode;
    }

    /**
     * Package-private, so only classes in this package can change the status after construction.
     */
    void setStatusCode(int sc) {
        statusCode = sc;
    }
}
