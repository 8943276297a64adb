/*
 * Checked exception whose message is the given pathname.
 */
package com.ibm.bi.flipper.exceptions;

public class UpdateConflictException extends Exception {

    public UpdateConflictException(String pathname) {
        super(pathname);
    }

}
