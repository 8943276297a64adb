/*
 * Exposes a POST endpoint that starts a background run of a content object through a
 * MonitorServiceRoute and replies with 201 Created, the route's JSON result and a Location header
 * pointing at the new execution. The route comes either from the test constructor or from
 * ExpressBusFactory, built per request from the inherited httpServletRequest. The
 * ExpressBusResponder builds every Response. An exception thrown in the try block becomes a 500
 * response whose JSON body holds the message under "error".
 */
package com.ibm.bi.platform.expressbus.resources;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.platform.expressbus.ExpressBusFactory;
import com.ibm.bi.platform.expressbus.ExpressBusResponder;
import com.ibm.bi.platform.expressbus.routes.MonitorServiceRoute;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "MonitorService", description = "Lightweight API for sending REST calls to MonitorService via BIBus")
@Path("/expressbus/monitor-service")
public class MonitorServiceResource extends BIResource {

    /**
     * Null after the zero-argument constructor, so each request builds its own route; set only
     * through the test constructor.
     */
    private MonitorServiceRoute monitorServiceRoute;
    private ExpressBusResponder responder;
    private static final Logger logger = LoggerFactory.getLogger( MonitorServiceResource.class );

    /**
    * Zero-argument constructor
    */
    public MonitorServiceResource( ) throws Exception
    {
        // Only the responder is created here; the route waits until a request supplies the servlet
        // request it needs.
        this.responder = ExpressBusFactory.getExpressBusResponder();
        logger.debug( "EventManagementServiceResource#EventManagementServiceResource()");
    }

    /**
    * Constructor used for unit testing
    *
    */
    public MonitorServiceResource( HttpServletRequest httpServletRequest, MonitorServiceRoute monitorServiceRoute, ExpressBusResponder responder )
    {
        // Passes the request to the BIResource constructor, with null as the second argument, so
        // tests can use the handler without a container.
        super( httpServletRequest, null);
        this.monitorServiceRoute = monitorServiceRoute;
        this.responder = responder;
        logger.debug( "MonitorServiceResource#EventManagementServiceResource(HttpServletRequest, EventManagementServiceRoute, ExpressBusResponder)");
    }


    /**
     * Process requests to POST a new Execution
     * @param id The identifier of the object to run/execute
     * @param requestBody The JsonObject to POST in the request body
     * @return The JSON response that is the result of issuing the request
     */
    @Path("/{id:[-a-zA-Z0-9_]{5,}}/executions")
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(value = "Create an execution via Monitor Service to be run in background for the object with id = {id}", notes = "<p>The request body is a JSON object containing the following:</p>"
            + "<p><b>options</b> - an array of run options</p>"
            + "<p><b>parameters</b> - an array of run parameters</p>"
            + "<p><b>Returns:</b> a JSON object with a single property (eventID) with the object ID of the event execution.</p>")
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Execution created"),
            @ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"),
            @ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly"),
            @ApiResponse(code = 500, message = "Internal server error - enable EXPRESSBUS debug topic for additional information")
    })
    public Response getRunResponse( @ApiParam(value = "Executable CM object identifier", required = true) @PathParam("id") String id,
                                                @ApiParam(value = "Execution options and parameters", required = true) JsonObject requestBody) throws Exception {
        logger.debug( "MonitorServiceResource#getExecutionsPostResponse: id={}, requestBody={}", id, requestBody );
        
        // Made before the try so the catch block can always put "error" into it; if run has
        // already returned, the message is added to the route's response.
        JsonObject jsonResponse = new JsonObject();

        try {

            // An injected route takes precedence; otherwise the factory builds one for this
            // request.
            MonitorServiceRoute route = monitorServiceRoute == null ?  ExpressBusFactory.getMonitorServiceRoute(httpServletRequest) : monitorServiceRoute;
            // Returns the route's JSON result, which becomes the response body.
            jsonResponse = route.run( id, requestBody );

            logger.debug( "ExpressBusResource#getMonitorServiceRunResponse: jsonResponse={}", jsonResponse );

            // Must follow run, because the event id is taken from its result.
            String eventId = route.getEventId(jsonResponse);
            // For event id "abc12" this yields buildBaseURL() + "/executions/abc12".
            String createLocation = getRunLocation(eventId);
            logger.debug( "ExpressBusResource#getMonitorServiceRunResponse: createLocation={}", createLocation );

            // 201 carries the route's JSON as the body and the execution URL in the Location
            // header.
            return responder.respondWithEntityAndLocation( Response.Status.CREATED, jsonResponse, createLocation);
        }
        catch (Exception e) {
            // Logs the message only; every failure in the try block is answered with 500.
            logger.error( "ExpressBusResource#getMonitorServiceRunResponse: Exception thrown: "+e.getMessage() );
            jsonResponse.put( "error",e.getMessage());
            return responder.respondWithEntity( Response.Status.INTERNAL_SERVER_ERROR, jsonResponse );
        }
    }

    /**
     * Appends "/executions/" and the event id to the base URL, the same shape as this resource's
     * POST path.
     */
    private String getRunLocation(String eventId) {
        return buildBaseURL() + "/executions/" + eventId;
    }

}
