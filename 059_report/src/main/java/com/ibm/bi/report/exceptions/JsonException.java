/*
 * Wraps an IOException raised while handling JSON as a ReportException with message ID json_error,
 * reported as HTTP 400.
 */
package com.ibm.bi.report.exceptions;

import java.io.IOException;

import javax.ws.rs.core.Response;

public class JsonException extends ReportException
{
    private static final long serialVersionUID = 1L;

    public JsonException(IOException e)
    {
        super("json_error", e);
    }

    @Override
    public Response.Status getResponseCode()
    {
        return Response.Status.BAD_REQUEST;
    }
}
