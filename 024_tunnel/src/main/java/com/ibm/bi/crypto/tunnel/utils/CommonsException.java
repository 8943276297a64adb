package com.ibm.bi.crypto.tunnel.utils;

/**
 * Unchecked failure of the tunnel utilities; carries the ErrorCode it was raised with (see
 * {@link ErrorCode#exception(Object...)}).
 */
public class CommonsException extends RuntimeException {

    public final ErrorCode errorCode;

    public CommonsException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CommonsException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
