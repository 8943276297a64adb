/*
 * Turns exceptions into JSON error bodies. A COSException's localized message is split at its
 * first space into "error" and "message". A ConstraintViolationException becomes a list of
 * violation messages, and any other exception keeps its raw message under "error". addDetails
 * walks the cause chain into an array, and buildError combines both steps for a COSException.
 */
package com.ibm.bi.cos.exceptions;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang.StringUtils;

public class COSExceptionHelper {
    public static JsonObject getError(Throwable e) {
        JsonObject error = new JsonObject();

        String message = e.getLocalizedMessage();
        if (e instanceof COSException) {

            // Example: "S3_ERROR bucket missing" gives error "S3_ERROR" and message "bucket
            // missing". With no space the whole text is the error and the message is empty.
            error.put("error", StringUtils.substringBefore(message, " "));
            error.put("message", StringUtils.substringAfter(message, " "));
        } else if (e instanceof ConstraintViolationException) {
            // Nests the array, so the body looks like {"error":{"violations":[...]}} rather than
            // having a string error.
            error.put("error", new JsonObject().set("violations", getViolations((ConstraintViolationException) e)));
        } else {
            error.put("error", message);
        }
        return error;
    }

    private static JsonArray getViolations(ConstraintViolationException ve) {
        JsonArray violations = new JsonArray();
        Set<ConstraintViolation<?>> cvs = ve.getConstraintViolations();

        // Order follows the Set's iteration order, which the validator does not fix.
        for (ConstraintViolation<?> cv : cvs) {
            violations.add(cv.getMessage());
        }
        return violations;
    }

    public static JsonArray addDetails(JsonArray details, Throwable e) {
        // Recursive and appended outermost first: A caused by B caused by C gives [A, B, C]
        // messages.
        details.add(e.getLocalizedMessage());
        Throwable t = e.getCause();
        if (t != null) {
            addDetails(details, t);
        }
        return details;
    }

    public static JsonObject buildError(COSException e) {
        JsonObject error = COSExceptionHelper.getError(e);
        Throwable cause = e.getCause();
        if (cause != null) {
            // Starts from e itself, so details begins with e's own message, unlike the mapper,
            // which starts from the cause.
            error.put("details", COSExceptionHelper.addDetails(new JsonArray(), e));
        }
        return error;
    }

}
