/*
 * Turns any ReportException escaping a resource into a response. The status comes from the
 * exception, and the body is its rendered JSON error, always using English messages.
 */
package com.ibm.bi.report.exceptions;

import com.ibm.bi.json.JsonObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ReportExceptionMapper implements ExceptionMapper<ReportException> 
{
    @Context private HttpServletRequest request;
    
    @Override
    public Response toResponse(final ReportException exception) 
    {
        JsonObject entity = exception.renderMessages(Locale.ENGLISH);
        return Response.status(exception.getResponseCode()).entity(entity).build();
    }
}
