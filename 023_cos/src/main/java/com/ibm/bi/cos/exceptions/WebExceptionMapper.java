/*
 * JAX-RS provider that turns a WebApplicationException into a JSON body using the helper's generic
 * branch, so the body carries only its message under "error". The status code of the exception's
 * own response is kept. Codes that Response.Status knows go through the overridable buildResponse,
 * and other codes are built directly.
 */
package com.ibm.bi.cos.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class WebExceptionMapper implements ExceptionMapper<WebApplicationException> {

    @Override
    public Response toResponse(WebApplicationException e) {
        int code = e.getResponse().getStatus();
        Response.Status status = Response.Status.fromStatusCode(code);
        // fromStatusCode returns null for codes outside the enum, such as 599, so the raw integer
        // is used instead.
        if (status == null) {
            return Response.status(code)
                    .entity(COSExceptionHelper.getError(e))
                    .type(MediaType.APPLICATION_JSON)
                    .build();
        }
        return buildResponse(COSExceptionHelper.getError(e), MediaType.APPLICATION_JSON, status);
    }

    /**
     * Subclasses can override this to change the response built for known statuses. The type is
     * always JSON regardless of mediaType.
     */
    protected Response buildResponse(Object entity, String mediaType, Response.Status status) {
        return Response.status(status)
                .entity(entity)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

}
