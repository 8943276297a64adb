package com.ibm.bi.search.common;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.messages.MessageUtil;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * A root exception for 'search' java classes. This exception includes additional functionality for serializing the
 * error into a JAX-RS response for use within REST services.
 */
public class SearchException extends CommonsRuntimeException
{
    /**
     * Kept fixed so that serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 9108354034952058966L;

    private static final String ERRORS_NAME = "errors";
    private static final String CODE_NAME = "code";
    private static final String MESSAGE_NAME = "message";
    private static final String LEVEL_NAME = "level";
    private static final String ERROR_LEVEL_NAME = "error";
    private static final String DESCRIPTION_NAME = "description";
    private static final String MORE_INFO_NAME = "more_info";
    /**
     * Every constructor without an explicit status falls back to this HTTP status.
     */
    private static final int DEFAULT_ERROR = 500;

    private final int responseStatus;

    /**
     * Creates an instance of the exception with HTTP 500 status.
     * @param msgKey message key of the message
     * @see #SearchException(IMessageKey.Param0, int)
     */
    public SearchException(final IMessageKey.Param0 msgKey) {
        this(msgKey, DEFAULT_ERROR);
    }

    /**
     * Creates an instance of the exception.
     *
     * @param msgKey message key of the message
     * @param responseStatus HTTP response status to be returned
     */
    public SearchException(final IMessageKey.Param0 msgKey, final int responseStatus)
    {
        this(new Message(msgKey), responseStatus);
    }

    /**
     * Creates an instance of the exception.
     * @param message message to be returned
     * @param responseStatus HTTP response status to be returned
     */
    public SearchException(final Message message, final int responseStatus) {
        // The cause is null, so buildError emits a single error entry for this exception alone.
        this(message, responseStatus, null);
    }


    // Param1 

    /**
     * Creates an instance of the exception with HTTP 500 status 
     * @param msgKey message key of the message
     * @param msgParam name of 1 parameter for the exception message
     * @see #SearchException(IMessageKey.Param1, String, int)
     */
    public SearchException(final IMessageKey.Param1 msgKey, final String msgParam)
    {
        this(msgKey, msgParam, DEFAULT_ERROR);
    }

    /**
     * Creates an instance of the exception.
     * @param msgKey message key of the message
     * @param msgParam name of 1 parameter for the exception message
     * @param responseStatus HTTP response status to be returned
     *
     * @see #SearchException(Message, int)
     */
    public SearchException(final IMessageKey.Param1 msgKey,
                           final String msgParam,
                           final int responseStatus)
    {
        this(new Message(msgKey, msgParam), responseStatus);
    }

    /**
     * Creates an instance of the exception.
     * @param msgKey message key of the message
     * @param msgParam name of 1 parameter for the exception message
     * @param responseStatus HTTP response status to be returned
     * @param cause Another exception to be added as cause of this exception
     *
     * @see #SearchException(Message, int, Exception)
     */
    public SearchException(final IMessageKey.Param1 msgKey,
                           final String msgParam,
                           final int responseStatus,
                           final Exception cause)
    {
        this(new Message(msgKey, msgParam), responseStatus, cause);
    }


    // Param2 

    /**
     * Creates an instance of the exception with HTTP 500 status 
     * @param msgKey message key of the message
     * @param msgParam1 name of 1 parameter for the exception message
     * @param msgParam2 name of 2 parameter for the exception message
     * @see #SearchException(IMessageKey.Param2, String, String, int)
     */
    public SearchException(final IMessageKey.Param2 msgKey, final String msgParam1, final String msgParam2)
    {
        this(msgKey, msgParam1, msgParam2, DEFAULT_ERROR);
    }

    /**
     * Creates an instance of the exception.
     * @param msgKey message key of the message
     * @param msgParam1 name of 1 parameter for the exception message
     * @param msgParam2 name of 2 parameter for the exception message
     * @param responseStatus HTTP response status to be returned
     *
     * @see #SearchException(Message, int)
     */
    public SearchException(final IMessageKey.Param2 msgKey,
                           final String msgParam1, final String msgParam2,
                           final int responseStatus)
    {
        this(new Message(msgKey, msgParam1, msgParam2), responseStatus);
    }


    // Param3 

    /**
     * Creates an instance of the exception with HTTP 500 status 
     * @param msgKey message key of the message
     * @param msgParam1 name of 1 parameter for the exception message
     * @param msgParam2 name of 2 parameter for the exception message
     * @param msgParam3 name of 3 parameter for the exception message
     * @see #SearchException(IMessageKey.Param3, String, String, String, int)
     */
    public SearchException(final IMessageKey.Param3 msgKey,
                           final String msgParam1, final String msgParam2, final String msgParam3)
    {
        this(msgKey, msgParam1, msgParam2, msgParam3, DEFAULT_ERROR);
    }

    /**
     * Creates an instance of the exception.
     * @param msgKey message key of the message
     * @param msgParam1 name of 1 parameter for the exception message
     * @param msgParam2 name of 2 parameter for the exception message
     * @param msgParam3 name of 3 parameter for the exception message
     * @param responseStatus HTTP response status to be returned
     *
     * @see #SearchException(Message, int)
     */
    public SearchException(final IMessageKey.Param3 msgKey,
                           final String msgParam1, final String msgParam2, final String msgParam3,
                           final int responseStatus)
    {
        this(new Message(msgKey, msgParam1, msgParam2, msgParam3), responseStatus);
    }


    // Param0 - with cause

    /**
     * Creates an instance of the exception with HTTP 500 status 
     * @param msgKey message key of the message
     * @param cause Another exception to be added as cause of this exception
     * @see #SearchException(IMessageKey.Param0, int, Exception)
     */
    public SearchException(final IMessageKey.Param0 msgKey, final Exception cause)
    {
        this(msgKey, DEFAULT_ERROR, cause);
    }

    /**
     * Creates an instance of the exception.
     *
     * @param msgKey message key of the message
     * @param responseStatus HTTP response status to be returned
     * @param cause the root cause
     *
     * @see #SearchException(Message, int, Exception)
     */
    public SearchException(final IMessageKey.Param0 msgKey, final int responseStatus, final Exception cause)
    {
        this(new Message(msgKey), responseStatus, cause);
    }

    /**
     * Creates an instance of the exception.
     * @param message message to be returned
     * @param responseStatus HTTP response status to be returned
     * @param cause the root cause
     */
    public SearchException(final Message message, final int responseStatus, final Exception cause)
    {
        super(cause, message);

        this.responseStatus = responseStatus;
    }

    /**
     * Returns the HTTP response status code associated with this exception (e.g. 500).
     * @return HTTP response status code
     */
    public int getResponseStatus() {
        return this.responseStatus;
    }

    /**
     * Builds a response to be sent back to client (in JSON format).
     * @return response
     */
    public Response buildResponse()
    {
        // The body is the JSON text of buildError. This call sets no media type.
        return Response.status(getResponseStatus())
                .entity(buildError().toString())
                .build();
    }

    private JsonObject buildError()
    {
        final JsonArray errors = new JsonArray();
        Throwable exception = this;

        // Walks this exception and then each cause down the chain, one entry per level with the
        // outermost first. The do-while guarantees at least one entry. The result has the form
        // {"errors":[{"code":..,"message":..,"level":"error","description":"","more_info":""},
        // ...]}.
        do
        {
            final String message = getLocalizedMessage(exception);
            final String[] splitErrorMessage = splitMessage(exception, message);
            final JsonObject error = buildError(splitErrorMessage);

            errors.add(error);
            exception = exception.getCause();

        }
        while (exception != null);

        return toJson(errors);
    }

    private static String getLocalizedMessage(final Throwable exception)
    {
        String message = exception.getLocalizedMessage();

        // A null or empty message falls back to toString, so every entry has non-empty message
        // text, at least the class name.
        if (StringUtils.isEmpty(message))
        {
            message = exception.toString();
        }

        return message;
    }

    private static String[] splitMessage(final Throwable exception, final String message)
    {
        // Exceptions from outside this hierarchy get an empty code and their full text as the
        // message. Only SearchException text goes through the splitter.
        String[] splitErrorMessage = { "", message };

        if (exception instanceof SearchException)
        {
            // buildError reads indexes 0 and 1, so the split result must have at least two
            // elements.
            splitErrorMessage = MessageUtil.splitErrorCodeAndMessage(message);
        }

        return splitErrorMessage;
    }

    private static JsonObject buildError(final String[] splitErrorMessage)
    {
        final JsonObject error = new JsonObject();

        error.put( CODE_NAME, splitErrorMessage[0]);
        error.put( MESSAGE_NAME, splitErrorMessage[1]);
        // Every entry gets the same fixed level and empty description and more_info, whatever its
        // depth in the chain.
        error.put( LEVEL_NAME, ERROR_LEVEL_NAME );
        error.put( DESCRIPTION_NAME, "");
        error.put( MORE_INFO_NAME, "" );

        return error;
    }

    private static JsonObject toJson(final JsonArray errors)
    {
        final JsonObject error= new JsonObject();
        error.put( ERRORS_NAME, errors );
        return error;
    }


    /**
     * Wraps the exception into new SearchException with default HTTP error code 500.
     * @param e exception to be wrapped
     * @param message message of the wrapping exception
     * @param args optional arguments to replace place holders as per {@link String#format(String, Object...)}
     * @return the wrapping SearchException
     */
    public static SearchException wrap(Exception e, String message, Object... args) {
        // pass the already formatted text as an argument so it is not formatted a second time
        return wrap(e, DEFAULT_ERROR, "%s", String.format(message, args));
    }

    /**
     * Wraps the exception into new SearchException.
     * @param e exception to be wrapped
     * @param responseStatus HTTP response status to be returned
     * @param message message of the wrapping exception
     * @param args optional arguments to replace
     * @return the wrapping SearchException
     */
    public static SearchException wrap(Exception e, int responseStatus, String message, Object... args) {
        // message is always applied as a format here. For example, wrap(e, "disk %d%% full", 90)
        // formats once to "disk 90% full", which then passes through "%s" unchanged, so the
        // literal % is not read as a second format directive.
        return new SearchException(SearchMessageKeys.INTERNAL_ERROR, String.format(message, args), responseStatus, e);
    }

    /**
     * If provided exception is of type SearchException then returns that exception, otherwise creates a new exception
     * of given type to wrap original exception.
     * @param e the exception
     * @return SearchException
     */
    public static SearchException wrapIfNeeded(Exception e) {
        if (e instanceof SearchException) {
            // Returned unchanged, keeping its own status and message rather than being reset to
            // 500.
            return (SearchException)e;
        } else {
            // The text is passed as an argument to "%s", so a "%" inside it is never interpreted.
            // A null message becomes the text "null". The result always has status 500.
            return wrap(e, "%s", e.getLocalizedMessage());
        }
    }
}// end
