/*
 * Maps each UserProfileException to a JSON response. The status comes from the exception's
 * getResponseCode, and the body is its renderMessages output in the request locale. When a
 * SoapContext is attached to the request, it saves its state into the response before building, as
 * in the SOAP mapper.
 */
package com.ibm.bi.userprofile.exceptions;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapContext;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class UserProfileExceptionMapper implements ExceptionMapper<UserProfileException> {

    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(UserProfileException exception) {
        JsonObject entity = exception.renderMessages(request.getLocale());
        SoapContext context = SoapContext.getRequestInstance(request);

        ResponseBuilder responseBuilder = Response.status(exception.getResponseCode()).entity(entity)
            .type(MediaType.APPLICATION_JSON);

        if (context != null) {
            return context.saveState(responseBuilder).build();
        }
        return responseBuilder.build();
    }
}
