package com.ibm.bi.platform.synchromesh.core.request;

import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.synchromesh.common.utils.ResponseUtil;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Utilities for responses
 *
 */
public class RequestUtil
{
    private RequestUtil()
    {
        // Hide default constructor
    }

    /**
     * Creates a response, using the message
     *
     * @param status The status code
     * @param message The message
     * @param locale The locale
     * @param e exception, those of which are instances of {@link CommonsRuntimeException} have their
     *            {@link CommonsRuntimeException#getLocalizedMessage(Locale)} extracted for this response
     * @return The response
     */
    public static Response getResponse( Response.Status status,
                                        Message message,
                                        Locale locale,
                                        Throwable e )
    {
        // The same locale is used for the message and the exception texts, so msg and exceptionMsg
        // come out in one language when the exception supports localization. A null message throws
        // NullPointerException here.
        String msg = message.getLocalizedMessage( locale );
        JSONObject response = buildExceptionResponse( msg, e, locale );
        // The JSON body is sent as the entity through the Response.Status overload, and therefore
        // through ResponseUtil.
        return getResponse( status, response );
    }

    /**
     * Creates a response, using the message with no parameters.
     *
     * @param status The status code
     * @param key The message key
     * @param locale The locale
     * @param e exception, those of which are instances of {@link CommonsRuntimeException} have their
     *            {@link CommonsRuntimeException#getLocalizedMessage(Locale)} extracted for this response
     * @return The response
     */
    public static Response getResponse( Response.Status status,
                                        IMessageKey.Param0 key,
                                        Locale locale,
                                        Throwable e )
    {
        // The key is wrapped in a Message with no arguments; the other key overloads differ only
        // in how many arguments they pass.
        String msg = new Message( key ).getLocalizedMessage( locale );
        JSONObject response = buildExceptionResponse( msg, e, locale );
        return getResponse( status, response );
    }

    /**
     * Creates a response, using the message with a single parameter.
     *
     * @param status The status code
     * @param key The message key
     * @param locale The locale
     * @param id The parameter
     * @param e exception, those of which are instances of {@link CommonsRuntimeException} have their
     *            {@link CommonsRuntimeException#getLocalizedMessage(Locale)} extracted for this response
     * @return The response
     */
    public static Response getResponse( Response.Status status,
                                        IMessageKey.Param1 key,
                                        Locale locale,
                                        String id,
                                        Throwable e )
    {
        // id is the only message argument.
        String msg = new Message( key, id ).getLocalizedMessage( locale );
        JSONObject response = buildExceptionResponse( msg, e, locale );
        return getResponse( status, response );
    }

    /**
     * Creates a response, using the message with two parameters.
     *
     * @param status The status code
     * @param key The message key
     * @param locale The locale
     * @param id The first parameter
     * @param value The second parameter
     * @param e exception, those of which are instances of {@link CommonsRuntimeException} have their
     *            {@link CommonsRuntimeException#getLocalizedMessage(Locale)} extracted for this response
     * @return The response
     */
    public static Response getResponse( Response.Status status,
                                        IMessageKey.Param2 key,
                                        Locale locale,
                                        String id,
                                        String value,
                                        Throwable e )
    {
        // id and value are passed as the first and second message arguments, in that order.
        String msg = new Message( key, id, value ).getLocalizedMessage( locale );
        JSONObject response = buildExceptionResponse( msg, e, locale );
        return getResponse( status, response );
    }

    /**
     * Returns the response for the given status, with no entity.
     *
     * @param status The status code
     * @return The response
     */
    public static Response getResponse( Response.Status status )
    {
        // Because the first argument is a Response.Status, this null resolves to
        // getResponse(Response.Status, Object), so ResponseUtil receives the null entity.
        return getResponse( status, null );
    }

    /**
     * Returns the response for the given status and entity.
     *
     * @param status The status code
     * @param value The response entity
     * @return The response
     */
    public static Response getResponse( Response.Status status,
                                        Object value )
    {
        return ResponseUtil.getResponse( status, value );
    }

    /**
     * Returns the response for the given status, entity, eTag, and lastModified.
     *
     * @param status The status code
     * @param value The response entity
     * @param type The media type of the response entity
     * @param eTag The etag (may be null)
     * @param lastModified The lastModified
     * @return The response
     */
    public static Response getResponse( Response.Status status,
                                        Object value,
                                        MediaType type,
                                        String eTag,
                                        long lastModified )
    {
        return ResponseUtil.getResponse( status, value, type, eTag, lastModified );
    }

    /**
     * Returns the response for the given status and entity.
     *
     * @param status The status code
     * @param value The response entity
     * @return The response
     */
    public static Response getResponse( int status,
                                        Object value )
    {
        // A null value builds a response with no entity. This int overload builds the response
        // directly and does not go through ResponseUtil, unlike the Response.Status overloads.
        if( value == null )
        {
            return Response.status( status ).build();
        }
        return Response.status( status ).entity( value ).build();
    }

    /**
     * Build the JSONObject holding the message and the exception messages
     *
     * @param msg the message to be returned in the 'msg' key
     * @param e exception that caused the need to respond
     * @param locale the locale to use for localization
     * @return the final json object
     */
    private static JSONObject buildExceptionResponse( String msg,
                                                      Throwable e,
                                                      Locale locale )
    {
        JSONObject response = new JSONObject();
        response.put( "msg", msg ); //$NON-NLS$

        // Only the exception and its immediate cause are reported. For example, new
        // RuntimeException("a", new IOException("b")) gives {"msg": msg, "exceptionMsg": "a",
        // "exceptionCauseMsg": "b"}; a cause nested one level deeper is left out.
        if( e != null )
        {
            // This text may be null for an exception created without a message.
            response.put( "exceptionMsg", getLocalizedMessage( e, locale ) ); //$NON-NLS$
            Throwable t = e.getCause();
            if( t != null )
            {
                response.put( "exceptionCauseMsg", getLocalizedMessage( t, locale ) ); //$NON-NLS$
            }
        }

        return response;
    }

    /**
     * @param e the throwable
     * @param locale the locale to use for localization
     * @return the {@link Throwable#getLocalizedMessage()}, unless it is of instanceof {@link CommonsRuntimeException} then it
     *         would return {@link CommonsRuntimeException#getLocalizedMessage(Locale)}
     */
    private static String getLocalizedMessage( Throwable e,
                                               Locale locale )
    {
        if( e instanceof CommonsRuntimeException )
        {
            // Only this exception type can localize itself to the caller's locale.
            return ( (CommonsRuntimeException) e ).getLocalizedMessage( locale );
        }
        // Other throwables ignore the requested locale. Throwable.getLocalizedMessage returns
        // getMessage unless a subclass overrides it, so this text may be in a different language
        // from msg.
        return e.getLocalizedMessage();
    }

    /**
     * Creates a response, using the message
     *
     * @param status The status code
     * @param message The message
     * @param productLocale The locale
     * @return The response
     */
    public static Response getResponse( Response.Status status,
                                        Message message,
                                        Locale productLocale )
    {
        // Passing no exception leaves the body with only the msg key.
        return getResponse( status, message, productLocale, null );

    }

    /**
     * Creates a response, using the message with two parameters.
     *
     * @param status The status code
     * @param key The message key
     * @param productLocale The locale
     * @param id The first parameter
     * @param value The second parameter
     * @return The response
     */
    public static Response getResponse( Response.Status status,
                                        IMessageKey.Param2 key,
                                        Locale productLocale,
                                        String id,
                                        String value )
    {
        // No exception is passed, so the body holds only msg.
        return getResponse( status, key, productLocale, id, value, null );

    }

    /**
     * Creates a response, using the message with a single parameter.
     *
     * @param status The status code
     * @param key The message key
     * @param productLocale The locale
     * @param id The parameter
     * @return The response
     */
    public static Response getResponse( Response.Status status,
                                        IMessageKey.Param1 key,
                                        Locale productLocale,
                                        String id )
    {
        // No exception is passed, so the body holds only msg.
        return getResponse( status, key, productLocale, id, null );
    }

    /**
     * Creates a response, with no parameters.
     *
     * @param status The status code
     * @param key The message key
     * @param productLocale The locale
     * @return The response
     */
    public static Response getResponse( Response.Status status,
                                        IMessageKey.Param0 key,
                                        Locale productLocale )
    {
        // No exception is passed, so the body holds only msg.
        return getResponse( status, key, productLocale, null );
    }
}
