/*
 * Base class for the REST resources: it fetches the shared module from the servlet context and
 * builds error responses, either a bare status, a status with an exception's message, or a JSON
 * body.
 */
package com.ibm.bi.logging.glug.rs;

import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class BaseGlugResource extends BIResource {

    protected BaseGlugResource() {
    }

    public BaseGlugResource( final HttpServletRequest servletRequest,
                             final UriInfo uriInfo ) {
        super( servletRequest, uriInfo );
    }

    protected GlugModule glugModule() {
        // Returns null when the context holds nothing under CONTEXTKEY, for example when startup
        // built no module.
        return (GlugModule) httpServletRequest.getServletContext().getAttribute( GlugModule.CONTEXTKEY );
    }



    protected Response buildFailedResponse( final Response.Status respStatus ) {
        return Response.status( respStatus ).build( );
    }

    protected Response buildFailedResponse( final Response.Status respStatus, final Throwable ex ) {
        // The entity is the throwable's message text, which can itself be null; ex must not be
        // null.
        return Response.status( respStatus ).entity( ex.getMessage( ) ).build( );
    }

    protected JSONObject makeErrorEntity(String errorMessage) {
        final JSONObject result = new JSONObject();
        // Produces a one-key object such as {"error": "bad path"}.
        result.put( "error", errorMessage );
        return result;
    }

}
