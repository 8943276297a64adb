/*
 * JAX-RS provider that turns a COSException thrown from a resource into a JSON response. The body
 * comes from COSExceptionHelper.getError. When there is a cause, the body also gets a details
 * array built from the cause chain, and the HTTP status is taken from the first matching cause
 * type. The order is a COSException cause, then an HttpException, then an AmazonS3Exception. If
 * none matches, or there is no cause, the exception's own getStatusCode is used.
 */
package com.ibm.bi.cos.exceptions;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.cloud.objectstorage.services.s3.model.AmazonS3Exception;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class COSExceptionMapper  implements ExceptionMapper<COSException>{

    @Override
    public Response toResponse(COSException exception) {
        JsonObject error = COSExceptionHelper.getError(exception);
        Throwable cause = exception.getCause();
        if (cause != null) {
            // Details start at the cause, so the outer exception's text appears only in the error
            // and message fields.
            error.put("details", COSExceptionHelper.addDetails(new JsonArray(), cause));
            if (cause instanceof COSException) {
                // A nested COSException's getStatusCode may itself defer to an HttpException cause
                // further down.
                return Response.status(((COSException) cause).getStatusCode())
                        .type(MediaType.APPLICATION_JSON)
                        .entity(error)
                        .build();
            }
            if (cause instanceof HttpException) {
                return Response.status(((HttpException) cause).getStatusCode())
                        .type(MediaType.APPLICATION_JSON)
                        .entity(error)
                        .build();
            }
            // Takes the HTTP status carried by the object-storage client's exception, so a storage
            // failure keeps that status instead of defaulting to 500.
            if (cause instanceof AmazonS3Exception) {
                AmazonS3Exception s3e = (AmazonS3Exception) cause;
                return Response.status(s3e.getStatusCode())
                        .type(MediaType.APPLICATION_JSON)
                        .entity(error)
                        .build();
            }
            // Any other cause type falls back to the outer exception's status, which is 500 unless
            // a constructor set another.
            return Response.status(exception.getStatusCode())
                    .type(MediaType.APPLICATION_JSON)
                    .entity(error)
                    .build();
        } else {
            // Without a cause the body has no details field.
            return Response.status(exception.getStatusCode())
                    .type(MediaType.APPLICATION_JSON)
                    .entity(error)
                    .build();
        }
    }


}
