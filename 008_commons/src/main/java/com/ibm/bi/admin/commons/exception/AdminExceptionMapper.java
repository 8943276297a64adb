package com.ibm.bi.admin.commons.exception;

import com.ibm.bi.admin.commons.utilities.AdminLogger;
import com.ibm.bi.admin.commons.utilities.AdminLoggerFactory;
import com.ibm.bi.soap.services.SoapException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * This class intercepts the Exception thrown by the application and sends JSON response based on the type
 * if HTTP status code is found in the Exception then it is sent in the response otherwise 500 is sent
 * 
 */
@Provider
public class AdminExceptionMapper implements ExceptionMapper<Exception> {

    @Context
    protected HttpServletRequest request;

    private static final AdminLogger logger = AdminLoggerFactory.getLogger( AdminExceptionMapper.class );

    /**
     * It constructs the Response object from exception object
     * 
     * @param cause Exception thrown by the application
     */
    @Override
    public Response toResponse( final Exception cause ) {
        Response response = null;
        // Order matters. WebApplicationException keeps its own response and SoapException keeps
        // its own status. Everything else becomes a 500 with the AdminException entity shape.
        if ( cause instanceof WebApplicationException ) {
            WebApplicationException wae = (WebApplicationException) cause;
            response = wae.getResponse();
        } else if ( cause instanceof SoapException ) {
            response = constructSoapExceptionResponse( (SoapException) cause );
        } else if ( cause instanceof AdminException ) {
            response = constructAdminExceptionResponse( (AdminException) cause );
        } else {
            response = constructAdminExceptionResponse( new AdminException( cause ) );
        }
        // Every mapped exception is logged, including WebApplicationExceptions that carry ordinary
        // responses.
        logger.error( cause.getMessage(), cause );
        return response;
    }

    /**
     * It constructs the Response object from AdminException object that is thrown by the application
     * 
     * @param e the AdminException thrown by the application
     * @return the Response object containing HTTP status code and JSON entity
     */
    private Response constructAdminExceptionResponse( final AdminException e ) {
        // Always 500, whatever the cause. The message is localized to the locale of the injected
        // request.
        return Response.status( Response.Status.INTERNAL_SERVER_ERROR.getStatusCode() ).entity(
                e.getResponseEntity( this.request.getLocale() ) ).type( MediaType.APPLICATION_JSON ).build();
    }

    /**
     * It constructs the Response object from SoapException object that is thrown by the application
     * 
     * @param e the soapException thrown by the application
     * @return the Response object containing HTTP status code and JSON entity
     */
    private Response constructSoapExceptionResponse( final SoapException e ) {
        // The HTTP status is taken from the SoapException itself.
        return Response.status( e.getStatusCode() ).entity( e.getErrorDetails() ).type( MediaType.APPLICATION_JSON )
                .build();
    }
}
