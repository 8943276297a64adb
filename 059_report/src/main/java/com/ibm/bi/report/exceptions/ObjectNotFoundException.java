/*
 * Reports a missing object as HTTP 404. The given id is the only message parameter, so bundle
 * patterns for object_not_found can show it as {0}.
 */
package com.ibm.bi.report.exceptions;

import javax.ws.rs.core.Response;

public class ObjectNotFoundException extends ReportException
{
    private static final long serialVersionUID = 1L;
    
    public ObjectNotFoundException(String id)
    {
        super("object_not_found", id);
    }

    @Override
    public Response.Status getResponseCode()
    {
        return Response.Status.NOT_FOUND;
    }    
}
