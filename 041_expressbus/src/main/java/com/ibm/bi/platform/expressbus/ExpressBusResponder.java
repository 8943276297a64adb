package com.ibm.bi.platform.expressbus;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for sending REST response messages
 */
public class ExpressBusResponder {

    private static final Logger logger = LoggerFactory.getLogger( ExpressBusResponder.class );

    /**
     *  Returns a javax.ws.rs.core.Response with the specified status
     * @param status  The status of the response
     * @return a javax.ws.rs.core.Response with the specified status without payload
     */
    public Response respond( Response.Status status ) {
        logger.debug( "ExpressBusResponder#ExpressBusResponder: status={}", status );
        Response response = null;
        try{
            // If building the response throws, the error is logged and a bare 500 with no body is
            // returned instead, so callers always get a non-null Response.
            response = Response.status(status).build();
        }
        catch( Exception e ) {
            logger.error( "ExpressBusResponder#respond: ", e );
            response = javax.ws.rs.core.Response.serverError().build();
        }
        return response;
    }

    /**
     *  Returns a javax.ws.rs.core.Response with the specified status and json entity
     * @param status  The status of the response
     * @param entity The response body to send with the response
     * @return a javax.ws.rs.core.Response with the specified status and JSON payload
     */

    public Response respondWithEntity( Response.Status status, Object entity ) {
        // The entity is logged in full at debug level before the response is built.
        logger.debug( "ExpressBusResponder#ExpressBusResponder: status={} , entity={}", status, entity );
        Response response = null;
        try{
            response = Response.status(status).entity(entity).build();
        }
        catch( Exception e ) {
            logger.error( "ExpressBusResponder#respondWithEntity: ", e );
            // Falls back to an empty 500, as in respond, dropping the entity.
            response =  javax.ws.rs.core.Response.serverError().build();
        }

        return response;
    }

    /**
     * Returns a javax.ws.rs.core.Response with the Location specified
     * and the specified
     * status and json entity
     * @param status  The status of the response
     * @param entity The response body to send with the response
     * @param uri The uri to indicate the URI location of something that resulted from an HTTP call, e.g., the object created after a POST call, via the HTTP Location header.
     * @return a javax.ws.rs.core.Response with the specified status and JSON payload
     */
    public Response respondWithEntityAndLocation( Response.Status status, Object entity, String uri ) {
        // Three arguments are passed as one array to match the Object[] form of debug.
        logger.debug( "ExpressBusResponder#ExpressBusResponder: status={} , entity={} , uri = {}", new Object[] { status, entity, uri } );
        Response response = null;
        try{
            // The uri is copied into the Location header as given, with no encoding or validation
            // here.
            response = Response.status(status).entity(entity).header( "Location", uri ).build();
        }
        catch( Exception e ) {
            logger.error( "ExpressBusResponder#respondWithEntityAndLocation: ", e );
            response =  javax.ws.rs.core.Response.serverError().build();
        }

        return response;
    }

}
