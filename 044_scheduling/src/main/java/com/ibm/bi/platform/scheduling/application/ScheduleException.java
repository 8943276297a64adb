package com.ibm.bi.platform.scheduling.application;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.CommonsException;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Carries an HTTP status code plus a map of extra properties, which toJson turns into the JSON
 * error body. The status defaults to 500.
 */
public class ScheduleException extends CommonsException {

	private static final long serialVersionUID = 2189621683499990677L;
	public static final String ERROR_PROP = "error";
	public static final String CAUSE_PROP = "cause";

	/**
	 * Every constructor chain ends by assigning statusCode, so this initial value is always
	 * overwritten.
	 */
	private int statusCode = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
	private final Map<String, Object> propMap = new HashMap<String, Object>();

	/**
	 * Constructor for generating a 500 exception
	 * 
	 * @param messageId
	 */
	public ScheduleException(IMessageKey.Param0 messageId) {
		this(messageId, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
	}

	/**
	 * Constructor for generating a 500 exception
	 * 
	 * @param messageId
	 * @param param
	 */
	public ScheduleException(IMessageKey.Param1 messageId, Object param) {
		this(messageId, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), param);
	}

	/**
	 * @param messageId
	 * @param status
	 */
	public ScheduleException(IMessageKey.Param0 messageId, Response.Status status) {
		// Passes a null cause, so the "cause" property becomes the generic text "Unexpected
		// fault".
		this(messageId, status.getStatusCode(), null);
	}

	/**
	 * @param messageId
	 * @param status
	 */
	public ScheduleException(IMessageKey.Param1 messageId, Response.Status status, Object param) {
		// Passes a null cause, so the "cause" property becomes "Unexpected fault".
		this(messageId, status.getStatusCode(), null, param);
	}

	/**
	 * @param messageId
	 */
	public ScheduleException(IMessageKey.Param0 messageId, int statusCode) {
		this(messageId, statusCode, null);
	}

	/**
	 * @param messageId
	 */
	public ScheduleException(IMessageKey.Param1 messageId, int statusCode, Object param) {
		this(messageId, statusCode, null, param);
	}

	/**
	 * @param messageId
	 * @param status
	 * @param cause
	 */
	public ScheduleException(IMessageKey.Param0 messageId, Response.Status status, Throwable cause) {
		this(messageId, status.getStatusCode(), cause);
	}

	/**
	 * @param messageId
	 * @param status
	 * @param cause
	 */
	public ScheduleException(IMessageKey.Param1 messageId, Response.Status status, Throwable cause,
			Object param) {
		this(messageId, status.getStatusCode(), cause, param);
	}

	/**
	 * @param messageId
	 * @param statusCode
	 * @param cause
	 */
	public ScheduleException(IMessageKey.Param0 messageId, int statusCode,
			Throwable cause) {
		super(cause, new Message(messageId));
		// The "cause" property is always set here. For example, a NullPointerException with no
		// message is stored as "Unexpected NullPointerException".
		this.propMap.put("cause", ScheduleException.getErrorMessage(cause));
		this.statusCode = statusCode;
	}

	/**
	 * @param messageId
	 * @param statusCode
	 * @param cause
	 */
	public ScheduleException(IMessageKey.Param1 messageId, int statusCode,
			Throwable cause, Object param) {
		super(cause, new Message(messageId, param));
		this.propMap.put("cause", ScheduleException.getErrorMessage(cause));
		this.statusCode = statusCode;
	}

	/**
	 * Constructor for generating a 500 exception
	 * 
	 * @param messageId
	 * @param cause
	 */
	public ScheduleException(IMessageKey.Param0 messageId, Throwable cause) {
		this(messageId, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), cause);
	}

	/**
	 * Constructor for generating a 500 exception
	 * 
	 * @param messageId
	 * @param cause
	 * @param param
	 */
	public ScheduleException(IMessageKey.Param1 messageId, Throwable cause, Object param) {
		this(messageId, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), cause,
				param);
	}

	public JsonObject toJson(Locale locale) {
		JsonObject json = new JsonObject();
		// Properties are copied first, so the localized message always wins under "error", even if
		// addProperty stored an "error" key.
		json.putAll(propMap);
		json.put(ScheduleException.ERROR_PROP,
				getLocalizedMessage(locale));
		return json;
	}

	public void addProperty(String prop, Object value) {
		// The "cause" key belongs to the constructor. Attempts to overwrite it are silently
		// ignored.
		if (!CAUSE_PROP.equals(prop)) {
			this.propMap.put(prop, value);
		}
	}

	public Object getProperty(String prop) {
		return this.propMap.get(prop);
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @param cause
	 * @return the message of the cause, or a generic text when it has none
	 */
	static String getErrorMessage(Throwable cause) {
		// Fallback order: the cause's message, then "Unexpected" plus the cause's simple class
		// name, then this text when there is no cause.
		String msg = "Unexpected fault";
		if (cause != null) {
			if (cause.getMessage() != null) {
				msg = cause.getMessage();
			} else {
				msg = "Unexpected " + cause.getClass().getSimpleName();
			}
		}
		return msg;
	}

}
