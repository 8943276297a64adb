/*
 * Unchecked exception that carries an HTTP status code along with its message and cause. Every
 * constructor ends in one of two that set the final status, and those that take no status fall
 * back to 500.
 */
package com.ibm.bi.admin.core.exceptions;

import javax.ws.rs.core.Response;

public class AdminException extends RuntimeException
{
	public static final String ERROR_PROP = "error";
	/**
	 * Set only by the two root constructors and read by the admin formatter to choose the response
	 * status.
	 */
	private final int statusCode;
	
	private static final long serialVersionUID = 2189621683499990677L;

    public AdminException(String msg)
    {
        this(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), msg);
    }
    
    public AdminException(Response.Status status)
    {
        // Uses the reason phrase as the message: Status.NOT_FOUND gives status 404 with message
        // "Not Found".
        this(status.getStatusCode(), status.getReasonPhrase(), null);
    }

    public AdminException(Response.Status status, String msg)
    {
        this(status.getStatusCode(), msg, null);
    }

	public AdminException(int statusCode, String msg)
	{
		this(statusCode, msg, null);
	}

	public AdminException(Throwable cause)
	{
		this(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), cause);
	}

    public AdminException(Response.Status status, Throwable cause)
    {
        this(status.getStatusCode(), cause);
    }

	public AdminException(int statusCode, Throwable cause)
	{
		// Throwable(Throwable) makes the message cause.toString(), which the mapper's
		// getExceptionMessage recognizes and drops as a duplicate.
		super(cause);
		this.statusCode = statusCode;
	}

    public AdminException(String msg, Throwable cause)
    {
        this(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), msg, cause);
    }

	public AdminException(int statusCode, String msg, Throwable cause)
	{
		super(msg, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() 
	{
		return statusCode;
	}

	/**
	 * Fallback order: the cause's own message, then "Unexpected " plus its simple class name, then
	 * a fixed text when there is no cause.
	 */
	static String getErrorMessage(Throwable cause)
	{
		String msg;
		if (cause != null)
		{
			if (cause.getMessage() != null)
			{
				msg = cause.getMessage();
			}
			else
			{
				msg = "Unexpected " + cause.getClass().getSimpleName();
			}
		}
		else
		{
			msg = "Unexpected fault";
		}
		return msg;
	}

}
