/*
 * Exposes the session endpoints. Each one forwards a single call to the backend login resource
 * through a RESTClient that is opened per request and closed by try-with-resources, then rewrites
 * the backend status before handing it to buildResponse. Reading the session maps 201 to 200.
 * Logging in turns a success into 201 only when no session existed beforehand. Logging off turns a
 * success into 204. The user sub-path is handed to a BIApiUser built from this resource's request
 * context, and any exception from a backend call is wrapped as a BIApiException with the
 * internal-error key.
 */
package com.ibm.bi.api.resources.session;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Api(value = "/session", description = "login/logout")
@Path("session")
public class BIApiSession extends BIApiBaseResource
{
    @GET
    @ApiOperation(value = "Get the session info.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponses(value = {@ApiResponse(code = 401, message = "Authentication required."),
            @ApiResponse(code = 200, message = "Returns the login information.")})
    public Response getSession() throws BIApiException
    {
        try (RESTClient client = getClient())
        {
            int status = client.getResource("/bi/v1/login");
            // Keeps the backend's response headers in the inherited savedResponseHeaders field
            // before the response is built.
            savedResponseHeaders = client.getResponseHeaders();
            // Reading a session should report 200, so a 201 from the backend is rewritten; every
            // other status passes through unchanged.
            if (Status.CREATED.getStatusCode() == status)
            {
                status = Status.OK.getStatusCode();
            }
            return buildResponse(client, status, null).build();
        }
        catch (Exception e)
        {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Checks if the user has already a valid session and does not need to login
     * 
     * @return true unless a request to "/login" yields the HttpResponse code 441
     */
    boolean isLoggedIn()
    {
        try (RESTClient client = getClient())
        {
            // Only status 441 counts as not logged in; any other code, including other error
            // codes, is treated as logged in, while an IOException counts as not logged in.
            return client.getResource("/bi/v1/login") != 441;
        }
        catch (IOException e)
        {
            // ignored. If not able to talk here, the user is NOT logged in.
            return false;
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Attempt to create or update a session (log in).")
    @ApiImplicitParam(paramType = "body", dataType = "com.ibm.bi.api.swaggerStubs.LogonRequest")
    @ApiResponses(value = {@ApiResponse(code = 401, message = "Authentication required."),
            @ApiResponse(code = 201, message = "Session created."), @ApiResponse(code = 200, message = "Session updated.")})
    public Response login(@ApiParam(required = true,
            value = "{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"NAMESPACEID\"},{\"name\"\n:\"CAMUsername\",\"value\":\"USERNAME\"},{\"name\":\"CAMPassword\",\"value\":\"PASSWORD\"}]}") JsonObject credentials) throws BIApiException
    {
        try (RESTClient client = getClient())
        {
            // This must run before the login request: once createResource succeeds a session
            // exists, so checking afterwards would always report true. It uses a separate client
            // from the one opened above.
            boolean secondaryLogin = isLoggedIn();
            int status = client.createResource("/bi/v1/login", MediaType.APPLICATION_JSON, credentials);
            // For example, no prior session plus a successful login gives 201, while an existing
            // session plus a successful login keeps the backend status, so 200 stays 200; failures
            // pass through untouched.
            if (success(status) && !secondaryLogin)
            {
                status = Status.CREATED.getStatusCode();
            }
            return buildResponse(client, status, null).build();
        }
        catch (Exception e)
        {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Attempt to logoff the current session.")
    @ApiResponses(value = {@ApiResponse(code = 401, message = "Authentication required."),
            @ApiResponse(code = 204, message = "Session deleted.")})
    @DELETE
    public Response logoff() throws BIApiException
    {
        try (RESTClient client = getClient())
        {
            int status = client.deleteResource("/bi/v1/login", MediaType.APPLICATION_JSON);
            // Any successful backend status is reported as 204 because the reply carries no body;
            // failures keep their backend code.
            if (success(status))
            {
                status = Status.NO_CONTENT.getStatusCode();
            }
            return buildResponse(client, status, null).build();
        }
        catch (Exception e)
        {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    @GET
    @Path("user")
    @ApiOperation(value = "Get the user info.")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Returns the user information.")})
    public Response userResource()
    {
        // BIApiUser is created here with new, so it receives this resource's servlet request,
        // servlet response, Request and UriInfo explicitly.
        return new BIApiUser(httpServletRequest, httpServletResponse, request, uriInfo).getUser();
    }
}
