/*
 * Carries a message key, an HTTP status code and a map of extra properties from the notification
 * services to the point where they are turned into a JSON error response. Every constructor chains
 * to one of the two that take an explicit int status and a cause. Those two record the cause's
 * text under "cause" and set the status, so the status defaults to 500 when none is given. toJson
 * merges the extra properties with the localized message under "error", and
 * NotificationExceptionMapper uses it together with getStatusCode to build the response.
 */
package com.ibm.bi.notification.application;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.CommonsException;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * NotificationException is the base exception for notifications services
 *  
 */
public class NotificationException extends CommonsException
{
	
	private static final long serialVersionUID = 2189621683499990677L;

	
	/**
	 * ERROR_PROP is the standard error property
	 */
	public static final String ERROR_PROP = "error";

	/**
	 * CAUSE_PROP is the standard cause property
	 */
	public static final String CAUSE_PROP = "cause";

	
	/**
	 * HTTP status returned to the client; the constructors that take no status leave it at 500.
	 */
	private int statusCode = Response.Status.INTERNAL_SERVER_ERROR
			.getStatusCode();
	
	
	/**
	 * Extra JSON properties copied into every toJson result; "cause" is always present because
	 * both root constructors set it.
	 */
	private final Map<String, Object> propMap = new HashMap<String, Object>();

	
	public NotificationException(IMessageKey.Param0 messageId)
	{
		this(messageId, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
	}


	public NotificationException(IMessageKey.Param1 messageId, Object param)
	{
		this(messageId, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), param);
	}


	public NotificationException(IMessageKey.Param0 messageId, Response.Status status)
	{
		this(messageId, status.getStatusCode(), (Throwable) null);
	}


	public NotificationException(IMessageKey.Param1 messageId, Response.Status status, Object param)
	{
		this(messageId, status.getStatusCode(), null, param);
	}


	public NotificationException(IMessageKey.Param0 messageId, int statusCode)
	{
		this(messageId, statusCode, (Throwable) null);
	}


	public NotificationException(IMessageKey.Param1 messageId, int statusCode, Object param)
	{
		this(messageId, statusCode, (Throwable) null, param);
	}


	public NotificationException(IMessageKey.Param0 messageId, Response.Status status, Throwable cause)
	{
		this(messageId, status.getStatusCode(), cause);
	}


	public NotificationException(IMessageKey.Param1 messageId, Response.Status status, Throwable cause, Object param)
	{
		this(messageId, status.getStatusCode(), cause, param);
	}


	/**
	 * One of the two root constructors; a null cause is allowed and is recorded as "Unexpected
	 * fault".
	 */
	public NotificationException(IMessageKey.Param0 messageId, int statusCode, Throwable cause)
	{
		super(cause, new Message(messageId));
		this.propMap.put("cause", getErrorMessage(cause));
		this.statusCode = statusCode;
	}


	/**
	 * Same as the Param0 root constructor, but the message is built with one parameter.
	 */
	public NotificationException(IMessageKey.Param1 messageId, int statusCode, Throwable cause, Object param)
	{
		super(cause, new Message(messageId, param));
		this.propMap.put("cause", getErrorMessage(cause));
		this.statusCode = statusCode;
	}


	public NotificationException(IMessageKey.Param0 messageId, Throwable cause)
	{
		this(messageId, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), cause);
	}


	public NotificationException(IMessageKey.Param1 messageId, Throwable cause, Object param)
	{
		this(messageId, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), cause, param);
	}


	/**
	 * The properties are added first and "error" is put last, so the localized message always wins
	 * over any stored value under that name.
	 */
	public JsonObject toJson(Locale locale)
	{
		JsonObject json = new JsonObject();
		json.putAll(propMap);
		json.put(ERROR_PROP, getLocalizedMessage(locale));

		return json;
	}


	/**
	 * Any name except "error" is accepted, so this can replace the "cause" text set by the
	 * constructor; a repeated name keeps the last value.
	 */
	public void addProperty(String name, Object value)
	{
		if (!ERROR_PROP.equals(name))
		{
			propMap.put(name, value);
		}
	}


	public int getStatusCode()
	{
		return statusCode;
	}
	
	
	/**
	 * Picks the cause's message, then "Unexpected " plus the simple class name when the message is
	 * null (e.g. "Unexpected NullPointerException"), then "Unexpected fault" when there is no
	 * cause.
	 */
	private static String getErrorMessage(Throwable cause)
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
