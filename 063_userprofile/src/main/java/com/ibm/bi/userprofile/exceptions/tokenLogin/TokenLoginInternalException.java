/*
 * Checked exception used as the cause inside the token login exceptions, carrying their detailed
 * message.
 */
package com.ibm.bi.userprofile.exceptions.tokenLogin;

public class TokenLoginInternalException extends Exception {
    public TokenLoginInternalException(String message) {
        super(message);
    }

    public TokenLoginInternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
