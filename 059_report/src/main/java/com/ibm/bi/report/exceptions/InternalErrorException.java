/*
 * A ReportException reported as HTTP 500. It passes the message ID, and the causing exception when
 * one is given, to the base class with no format parameters.
 */
package com.ibm.bi.report.exceptions;

import javax.ws.rs.core.Response;

public class InternalErrorException extends ReportException
{
    private static final long serialVersionUID = 1L;

    public InternalErrorException(String messageID, Exception cause)
    {
        super(messageID, cause);
    }

    public InternalErrorException(String messageID)
    {
        super(messageID);
    }

    @Override
    public Response.Status getResponseCode()
    {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

}
