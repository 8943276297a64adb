/*
 * Answers GET requests on the health path with a fixed XML document that always reports the server
 * as healthy.
 */
package com.ibm.bi.predict.endpoint.health;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "/health", description = "Health Endpoint")
@Path("health")
public class HealthEndpoint {

    /**
     * The body is a constant, so every call reports the same single check with a healthy status,
     * whatever the server's actual state.
     */
    private static final String HEALTHY_MESSAGE = "<health><healthcheckitems>" +
            "<item><name>Server Availability Check</name><status>healthy</status><details>" +
            "This server is accepting requests.</details></item>" +
            "</healthcheckitems><overall-status>healthy</overall-status></health>";

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @ApiOperation(value = "Get Health")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 204, message = "No Content"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 404, message = "Not Found"),
            @ApiResponse(code = 500, message = "Internal Server Error")
    })
    public Response getHealth() {
        // The response is always 200 with this XML. The other codes listed in the annotations only
        // document possible responses.
        return Response.ok().entity(HEALTHY_MESSAGE).type(MediaType.APPLICATION_XML).build();
    }
}
