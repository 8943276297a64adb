/*
 * Checked I/O exception that carries an HTTP status code and the server's JSON error body, so
 * callers of the flipper helper can turn a failed call into a response.
 */
package com.ibm.bi.logging.glug.rs;

import com.ibm.bi.json.JsonObject;

import java.io.IOException;

public class FlipperRestException extends IOException {

    private int statusCode;
    private JsonObject errorResponse;

    public FlipperRestException(int statusCode, JsonObject errorResponse) {
        this.statusCode = statusCode;
        this.errorResponse = errorResponse;
    }

	public int getStatusCode() {
		return statusCode;
	}

	public JsonObject getErrorResponse() {
		return errorResponse;
	}
}
