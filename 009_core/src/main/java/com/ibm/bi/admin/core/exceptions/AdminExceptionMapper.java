/*
 * Turns any exception from a JAX-RS resource into a JSON body of the form {"errors": [...]}, with
 * a status chosen by the first formatter that accepts the top exception. toResponse unwraps a
 * WebApplicationException's cause when a specific formatter accepts it, wraps unrecognized
 * exceptions in a 500 HttpException, and then walks the cause chain, letting each link's formatter
 * append zero or more entries. A stack trace may be attached to the first entry, and the result is
 * logged before it is returned. Formatters are tried in array order.
 */
package com.ibm.bi.admin.core.exceptions;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.CommonsException;
import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.messages.MessageUtil;
import com.ibm.bi.soap.services.SoapException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Priority(Priorities.USER - 1) // chosen over an equal mapper of Exception in the same application (008_commons' one)
public class AdminExceptionMapper implements ExceptionMapper<Exception> 
{
	/**
	 * Injected per request; supplies the locale for localized messages and the URI and query
	 * string for the log line.
	 */
	@Context private HttpServletRequest request;

    /**
     * When true, stack traces are added even when debug logging is off.
     */
    private static boolean writeStackTrace = false;

	private static Logger LOGGER = LoggerFactory.getLogger(AdminExceptionMapper.class);

	private static final String PROP_ERRORS = "errors";
	
	/**
	 * The first formatter whose canHandleException is true wins, so order matters. HttpException
	 * is a subtype of CommonsRuntimeException, which HttpExceptionFormatter's constructor
	 * enforces, so it must come first. ThrowableFormatter accepts every Throwable, so it must stay
	 * last as the catch-all.
	 */
	private static ExceptionFormatter[] formatters = 
		{
				new HttpExceptionFormatter(),
				new CommonsExceptionFormatter(),
				new CommonsRuntimeExceptionFormatter(),
				new SoapExceptionFormatter(),
				new AdminExceptionFormatter(),
				new ThrowableFormatter()
		};

	@Override
	public Response toResponse(Exception exception)
	{
		JsonObject entity;
		JsonArray errors;
		Throwable e = exception;
		ExceptionFormatter formatter = null;

		if (e instanceof WebApplicationException)
		{
			//Look at the cause of the WebApplicationException to see if we have any
			//messages to display; otherwise, we just use the WebApplicationException's response
			Throwable cause = ((WebApplicationException)e).getCause();
			// If the cause is accepted only by the catch-all, it has nothing more specific to show
			// than the WebApplicationException's own prepared response, so that response is
			// returned unchanged.
			formatter = cause == null ? null : getExceptionFormatter(cause);
			if (cause == null || formatter instanceof ThrowableFormatter)
				return ((WebApplicationException)e).getResponse();
			else 
				e = (Exception) cause;
		}
		else
		{
			formatter = getExceptionFormatter(e);
		}
		// The original becomes the cause of the wrapper, so its text still appears as a later
		// entry. For example, IllegalStateException("x") yields status 500 and errors holding the
		// INTERNAL_ERROR entry followed by an entry with message "x".
		if (formatter instanceof ThrowableFormatter)
			e = new HttpException(500, e, new Message(MessageKeys.INTERNAL_ERROR));
    	entity = new JsonObject();
    	errors = new JsonArray();
    	entity.put(PROP_ERRORS, errors);
    	// Only the top exception's formatter decides the status; causes further down the chain
    	// never change it.
    	int status = formatter.getStatusCode(e);

        Locale locale = request.getLocale();
		// Each link is formatted by its own formatter, so one chain can mix entry kinds. A link
		// with no message of its own but with a cause adds nothing, and its cause supplies the
		// next entry.
		for (Throwable cause = e; cause != null; cause = cause.getCause()) 
		{
			format(errors, cause, locale);
		}
        if (writeStackTrace || LOGGER.isDebugEnabled()) 
        {
        	addStackTrace(e, errors);
        }
        if (LOGGER.isErrorEnabled()) 
        {
            logError(status, entity);
        }
		return Response.status(status).entity(entity).type("application/json").build();
	}
	
	private void addStackTrace(Throwable e, JsonArray errors)
	{
		JsonObject error;
		try
		{
			// Only the first entry receives the trace. Any failure here, such as reading an entry
			// that is missing or is not an object, is swallowed, so the response is still built.
			error = errors.getObject(0);
			// Keeps a details value already present, for example one merged in from SOAP error
			// details.
			if (! error.containsKey(ExceptionFormatter.PROP_DETAILS))
			{
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				error.put(ExceptionFormatter.PROP_DETAILS, stringWriter.toString());
			}
		}
		catch (Exception e1)
		{
			return;
		}
	}

    private void logError(int status, JsonObject entity) 
    {
        // Builds one log record holding the request URI, the query string when there is one, the
        // status and the full JSON body.
        StringBuilder buf = new StringBuilder();
        buf.append("Request URL: ").append(request.getRequestURI());
        String queryString = request.getQueryString();
        if (queryString != null)
        {
            buf.append('?').append(queryString);
        }
        buf.append("\nResponse status: ").append(status);
        buf.append("\nDetails: ").append(entity.toString());
        LOGGER.error(buf.toString());
    }

    private void format(JsonArray errors, Throwable e, Locale locale) 
    {
		ExceptionFormatter formatter = getExceptionFormatter(e);
		formatter.formatException(errors, e, locale);
	}

	private ExceptionFormatter getExceptionFormatter(Throwable e) 
	{
		for (ExceptionFormatter formatter : formatters)
		{
			if (formatter.canHandleException(e))
				return formatter;
		}
		// Not reached while ThrowableFormatter remains in the array, since it accepts every
		// Throwable.
		return null;
	}

	abstract static class ExceptionFormatter
	{
		final static String PROP_CODE = "code";
		final static String PROP_MESSAGE = "message";
		final static String PROP_DESCRIPTION = "description";
		final static String PROP_LEVEL = "level";
		final static String PROP_MORE_INFO = "more_info";
		final static String PROP_DETAILS = "details";
		
		private final static String LEVEL_ERROR = "error";

		private Class<? extends Throwable> exceptionClass;
		
		protected ExceptionFormatter(Class<? extends Throwable> exceptionClass)
		{
			this.exceptionClass = exceptionClass;
		}
		public boolean canHandleException(Throwable e) 
		{
			// Compares against the runtime class, so a formatter also accepts any subclass of the
			// type it was built with.
			return exceptionClass.isAssignableFrom(e.getClass());
		}
		public int getStatusCode(Throwable e) 
		{
			// Default status; the HTTP, SOAP and admin formatters override this with the status
			// carried by the exception.
			return 500;
		}
		public abstract void formatException(JsonArray errors,
				Throwable e, Locale locale); 

		public JsonObject createErrorObject(String code, String message)
		{
			JsonObject result = new JsonObject();
			// Every entry is marked with the error level; the code key is left out entirely when
			// the code is null.
			result.put(ExceptionFormatter.PROP_LEVEL, LEVEL_ERROR);
			if (code != null)
			{
				result.put(PROP_CODE, code);
			}
			result.put(PROP_MESSAGE, message);
			return result;			
		}

		protected String getExceptionMessage(Throwable e)
		{
			String msg = e.getMessage();
			// Throwable(Throwable) sets the message to cause.toString(). In that case null is
			// returned so the wrapper does not repeat its cause: for new RuntimeException(new
			// IOException("disk")) the message equals the cause's text and is dropped.
			if (e.getCause() != null && e.getCause().toString().equals(msg))
				return null;
			return msg;
		}
		
		protected String[] splitErrorCodeAndMessage(String errorCode, String message)
		{
			if (errorCode != null)
			{
				String[] result = { errorCode, message };
				// Strips a leading copy of the code from the message: code "ADM-ERR-002" with
				// message "ADM-ERR-002 Missing field" becomes ["ADM-ERR-002", "Missing field"].
				if (message.startsWith(errorCode))
					result[1] = message.substring(errorCode.length()).trim();
				return result;
			}
			// With no known code, splitting the message into code and text is left to the shared
			// MessageUtil helper.
			return MessageUtil.splitErrorCodeAndMessage(message);
		}

	}

	static class CommonsExceptionFormatter extends ExceptionFormatter
	{
		CommonsExceptionFormatter()
		{
			super(CommonsException.class);
		}
		@Override
		public void formatException(JsonArray errors, Throwable e, Locale locale)
		{
			CommonsException ce = (CommonsException)e;
			String[] parts = splitErrorCodeAndMessage(ce.getErrorCode(), ce.getLocalizedMessage(locale));
			errors.add(createErrorObject(parts[0], parts[1]));
		}
	}

	static class CommonsRuntimeExceptionFormatter extends ExceptionFormatter
	{
		CommonsRuntimeExceptionFormatter()
		{
			super(CommonsRuntimeException.class);
		}
		CommonsRuntimeExceptionFormatter(Class<? extends CommonsRuntimeException> exceptionClass)
		{
			super(exceptionClass);
		}
		@Override
		public void formatException(JsonArray errors, Throwable e, Locale locale)
		{
			CommonsRuntimeException ce = (CommonsRuntimeException)e;
			String[] parts = splitErrorCodeAndMessage(ce.getErrorCode(), ce.getLocalizedMessage(locale));
			errors.add(createErrorObject(parts[0], parts[1]));
		}
	}

	static class HttpExceptionFormatter extends CommonsRuntimeExceptionFormatter
	{
		HttpExceptionFormatter()
		{
			super(HttpException.class);
		}
		@Override
		public int getStatusCode(Throwable e)
		{
			return ((HttpException)e).getStatusCode();
		}
	}
	
	static class SoapExceptionFormatter extends ExceptionFormatter
	{
		SoapExceptionFormatter()
		{
			super(SoapException.class);
		}
		@Override
		public void formatException(JsonArray errors, Throwable e, Locale locale)
		{
			SoapException se = (SoapException)e;
			Object details = se.getErrorDetails();
			// For a JSON details object, the entry starts with the code and the first "messages"
			// string, and then all keys in details are merged over it, so details can replace
			// level, code or message. Details of any other type are added as they are.
			if (details instanceof JsonObject)
			{
				String message = "";
				try 
				{
					JsonObject obj = (JsonObject)details;
					message = obj.getArray("messages").getString(0);
				} catch (Exception e1) { }
				JsonObject error = createErrorObject(se.getErrorCode(), message);
				error.putAll((JsonObject)details);
				details = error;
			}
			errors.add(details);
		}
		@Override
		public int getStatusCode(Throwable e)
		{
			return ((SoapException)e).getStatusCode();
		}
	}

	static class AdminExceptionFormatter extends ExceptionFormatter
	{
		AdminExceptionFormatter()
		{
			super(AdminException.class);
		}
		@Override
		public boolean canHandleException(Throwable e)
		{
			// A 500 stays an internal error, wrapped as an unrecognized exception is.
			return super.canHandleException(e) && ((AdminException)e).getStatusCode() != 500;
		}
		@Override
		public void formatException(JsonArray errors, Throwable e, Locale locale)
		{
			// Formats the entry exactly like a plain Throwable; only the status differs, taken
			// from the exception.
			new ThrowableFormatter().formatException(errors, e, locale);
		}
		@Override
		public int getStatusCode(Throwable e)
		{
			return ((AdminException)e).getStatusCode();
		}
	}

	static class ThrowableFormatter extends ExceptionFormatter
	{
		ThrowableFormatter()
		{
			super(Throwable.class);
		}
		@Override
		public void formatException(JsonArray errors, Throwable e, Locale locale)
		{
			String msg = getExceptionMessage(e);
			// With no usable message and no cause, the class's canonical name becomes the text, so
			// the chain's last link always adds an entry.
			if (msg == null && e.getCause() == null)
				msg = e.getClass().getCanonicalName();
			if (msg != null)
				errors.add(createErrorObject(null, msg));
		}
	}
}
