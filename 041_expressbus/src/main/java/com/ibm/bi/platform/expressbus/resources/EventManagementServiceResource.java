/*
 * Exposes a POST endpoint that schedules a run of a content object through an
 * EventManagementServiceRoute and answers with 201 Created, the route's JSON result and a Location
 * header built from the returned event id. The route is either injected by the test constructor or
 * created for each request by ExpressBusFactory from the inherited httpServletRequest. The
 * ExpressBusResponder builds every Response. An exception thrown inside the handler's try block
 * becomes a 500 response whose body carries its message under "error".
 */
package com.ibm.bi.platform.expressbus.resources;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.platform.expressbus.ExpressBusFactory;
import com.ibm.bi.platform.expressbus.ExpressBusResponder;
import com.ibm.bi.platform.expressbus.routes.EventManagementServiceRoute;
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

@Api(value = "EventManagementService", description = "Lightweight API for sending REST calls to EventManagementService via BiBus")
@Path("/expressbus/event-management-service")
public class EventManagementServiceResource extends BIResource {

    /**
     * Stays null after the zero-argument constructor, which makes getRunAtResponse ask the factory
     * for a new route on each call; the test constructor sets it so that route is used instead.
     */
    private EventManagementServiceRoute eventManagementServiceRoute = null;
    private ExpressBusResponder responder;

    private static final Logger logger = LoggerFactory.getLogger( EventManagementServiceResource.class );

    /**
    * Zero-argument constructor
    */
    public EventManagementServiceResource() throws Exception
    {
        // Only the responder is set here; the route is resolved inside each request, once the
        // inherited httpServletRequest is available.
        this.responder = ExpressBusFactory.getExpressBusResponder();
        logger.debug( "EventManagementServiceResource#EventManagementServiceResource()");
    }


    /*
    * Constructor for unit test
    */
    public EventManagementServiceResource( HttpServletRequest httpServletRequest, EventManagementServiceRoute eventManagementServiceRoute, ExpressBusResponder responder) {
        // Hands the given request to the BIResource constructor, with null as the second argument,
        // so the handler can run outside a container.
        super( httpServletRequest, null);
        this.eventManagementServiceRoute = eventManagementServiceRoute;
        this.responder = responder;
        logger.debug("EventManagementServiceResource#EventManagementServiceResource(HttpServletRequest, EventManagementServiceRoute, ExpressBusResponder)");
    }


    /**
     * Process requests to POST a new Execution
     * @param id Identifier of the object to execute
     * @param requestBody The execution options and parameters
     * @return The JSON response that is the result of issuing the request
     * @throws Exception If the operation fails.
     */
    @Path("/{id:[-a-zA-Z0-9_]{5,}}/executions")
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(value = "Create an execution via Event Management Service to be run later for the object identified by {id}",
            notes = "<p>The request body is a JSON object containing the following:</p>" +
                    "<p><b>startTime (required)</b> - valid date and time (e.g: yyyy-mm-ddThh:mm:ss\u00b1hh:mm) when event should run.</p>" +
                    "<p><b>options</b> - an array of run options</p>" +
                    "<p><b>parameters</b> - an array of run parameters</p>" +
                    "<p><b>Returns:</b> a JSON object with a single property (eventID) with the object ID of the event execution.</p>"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Execution created"),
            @ApiResponse(code = 401, message = "Not authorized - make sure you are logged in, and that CA Server is configured to allow interactive REST calls"),
            @ApiResponse(code = 415, message = "Unsupported media type - check that Content-Type header value is set correctly and that request payload is valid"),
            @ApiResponse(code = 500, message = "Internal server error - enable EXPRESSBUS debug topic for additional information")
    })
    public Response getRunAtResponse(@ApiParam(value = "Executable CM object identifier", required = true) @PathParam("id") String id,
                                            @ApiParam(value = "Execution options and parameters", required = true) JsonObject requestBody) throws Exception {

        logger.debug("ExpressBusResource#getEventManagementServiceRunResponse: id={}, requestBody={}", id, requestBody);

        // Created before the try so the catch block always has an object to add "error" to. If
        // runAt has already returned, the error is added to the route's own response instead.
        JsonObject jsonResponse = new JsonObject();

        try {

            // A field set by the test constructor wins; otherwise a route bound to this request is
            // built.
            EventManagementServiceRoute route = this.eventManagementServiceRoute == null ? ExpressBusFactory.getEventManagementServiceRoute(httpServletRequest) : this.eventManagementServiceRoute;

            jsonResponse = route.runAt( id, requestBody );

            logger.debug("ExpressBusResource#getEventManagementServiceRunResponse: jsonResponse={}", jsonResponse);

            // The event id is read from the runAt result, so this call must come after runAt and
            // before the Location is built.
            String eventId = route.getEventId(jsonResponse);

            // For event id "abc12" the location is buildBaseURL() + "/executions/abc12".
            String createLocation = getRunLocation(eventId);
            logger.debug( "ExpressBusResource#getEventManagementServiceRunResponse: createLocation={}", createLocation );

            // 201 carries the route's JSON as the body and the run URL in the Location header.
            return responder.respondWithEntityAndLocation( Response.Status.CREATED, jsonResponse, createLocation);
        }
        catch (Exception e) {
            // Only the message is logged, not the stack trace.
            logger.error("ExpressBusResource#getManagementServiceRunResponse: Exception thrown: "+e.getMessage());
            jsonResponse.put("error", e.getMessage());
            // All failures map to 500, whatever their cause.
            return responder.respondWithEntity(Response.Status.INTERNAL_SERVER_ERROR, jsonResponse);
        }
    }

    /**
     * Joins the base URL and the event id with "/executions/" between them, matching the path
     * pattern this resource serves.
     */
    private String getRunLocation(String eventId) {
        return buildBaseURL() + "/executions/" + eventId;
    }



}
