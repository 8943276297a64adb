/*
 * Serves the "objects" endpoints by proxying content-object requests to the backend through a
 * RESTClient from the base class. Backend URLs come from buildURL applied to the incoming
 * request's path segments, so the URL follows the request path rather than the values of the
 * method parameters. Reads go through getResponse, while PUT, POST and DELETE go through
 * updateResponse, which chooses the client call from a Method value. massageResponse overrides the
 * base hook: it unwraps a single-element "data" array and strips "_meta" from the objects it
 * returns.
 */
package com.ibm.bi.api.resources.content;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.api.validation.constraints.ObjectId;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "/objects", description = "work with objects")
@Path("objects")
public class BIApiObjectsResource extends BIApiBaseResource {

    /**
     * Used only to log a Method value that updateResponse does not handle.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BIApiObjectsResource.class);

    /**
     * The fixed root ids returned by getRootObjects. Since they are held in a HashSet, their order
     * in the JSON array is not fixed.
     */
    public static final Set<String> SPECIAL_ROOTS = new HashSet<>(Arrays.asList(".public_folders",
                                                                                ".my_folders",
                                                                                ".library"));

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get root objects.")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response getRootObjects() throws BIApiException {
        // Answers from the local set without contacting the backend.
        return Response.ok(SPECIAL_ROOTS).build();
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Return fields of specified object.")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response getObjectProperties(@ApiParam(name = "id", value = "ID of the object.", required = true)
                                        @ObjectId @PathParam("id") String id,
                                        @ApiParam(name = "fields",
                                                  value = "Comma separated list of field names.",
                                                  required = false)
                                        @QueryParam("fields")
                                        String fields) throws BIApiException {

        // id and fields are not read in the body; the backend URL is derived from the request path
        // segments, after @ObjectId has validated id.
        return getResponse(buildURL(uriInfo.getPathSegments()));
    }

    @GET
    @Path("/{id}/items")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Return fields of specified object's child objects.")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response getChildren(@ApiParam(name = "id", value = "ID of the object.", required = true)
                                @ObjectId @PathParam("id") String id,
                                @ApiParam(name = "fields",
                                          value = "Comma separated list of field names.",
                                          required = false)
                                @QueryParam("fields")
                                String fields) throws BIApiException {

        // Same as getObjectProperties, except that the request path ends in "/items", so the
        // backend URL does too.
        return getResponse(buildURL(uriInfo.getPathSegments()));
    }

    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update the specified object.")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_NO_CONTENT, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response updateObjectProperties(
            @ApiParam(name = "id", value = "ID of the object.", required = true)
            @ObjectId @PathParam("id") String id,
            @ApiParam(name = "object", value = "updated object", required = true)
            @NotNull InputStream inStream,
            @ApiParam(name = "content-type", value = "Content type header", required = false,
                    defaultValue = MediaType.APPLICATION_JSON)
            @HeaderParam("Content-Type") String contentType) throws BIApiException {

        String url = buildURL(uriInfo.getPathSegments());

        // The media type comes from the standard "Content-Type" header. An empty
        // value falls back to JSON in updateResponse.
        return updateResponse(url, contentType, inStream, Method.PUT);
    }

    @POST
    @Path("/{id}/items")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create an object as a child of the specified object.")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_CREATED, message = "Object created."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response addObject(
            @ApiParam(name = "id", value = "ID of the parent object", required = true)
            @ObjectId @PathParam("id") String id,
            @ApiParam(name = "object", value = "updated object", required = true)
            @NotNull InputStream inStream,
            @ApiParam(name = "content-type", value = "Content type header", required = false,
                    defaultValue = MediaType.APPLICATION_JSON)
            @HeaderParam("Content-Type") String contentType) throws BIApiException {

        String url = buildURL(uriInfo.getPathSegments());

        // POST to the parent's "/items" path creates the child, and the body is streamed with the
        // given or default content type.
        return updateResponse(url, contentType, inStream, Method.POST);
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete the specified object.")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response deleteObject(
            @ApiParam(name = "id", value = "ID of the object.", required = true)
            @ObjectId @PathParam("id") String id,
            @ApiParam(name = "recursive", value = "recursive delete", required = false)
            @QueryParam("recursive") boolean recursive,
            @ApiParam(name = "force", value = "force delete", required = false)
            @QueryParam("force") boolean force) throws BIApiException {

        // recursive and force are not read here; only the path segments go into the backend URL.
        String url = buildURL(uriInfo.getPathSegments());

        // There is no body or content type, so updateResponse's JSON default is the media type
        // passed to deleteResource.
        return updateResponse(url, null, null, Method.DELETE);
    }

    protected Response updateResponse(String path,
                                      String contentType,
                                      InputStream inStream,
                                      Method method) throws BIApiException {
        // A null or empty Content-Type falls back to application/json before any client call.
        if (StringUtils.isEmpty(contentType)) {
            contentType = MediaType.APPLICATION_JSON;
        }

        try (RESTClient client = getClient()) {
            // 400 stays as the status when the method is none of PUT, POST or DELETE, and the
            // response is still built with it.
            int status = 400;
            switch (method) {
                case PUT:
                    status = client.updateResource(path, contentType, -1L, inStream);
                    break;
                case POST:
                    status = client.createResource(path, contentType, -1L, inStream);
                    break;
                case DELETE:
                    status = client.deleteResource(path, contentType);
                    break;
                default:
                    LOGGER.debug("Invalid method: {}", method);
                    break;
            }
            // The backend response headers are stored in the inherited savedResponseHeaders field
            // before buildResponse runs.
            savedResponseHeaders = client.getResponseHeaders();
            return buildResponse(client, status, null).build();
        } catch (Exception e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    @Override
    protected Object massageResponse(Object response) {
        // Example: {"data":[{"id":1,"_meta":{}}]} becomes {"id":1}; a "data" array with 0 or 2+
        // items is returned as that array with "_meta" removed from each item; anything else is
        // passed to removeMeta whole.
        if (response instanceof JsonObject) {
            JsonObject resp = (JsonObject) response;
            if (resp.containsKey("data")) {
                JsonArray data = resp.getArray("data");
                if (data.size() == 1) {
                    return removeMeta(data.getObject(0));
                } else {
                    return removeMeta(data);
                }
            }
        }
        return removeMeta(response);
    }

    /**
     * Edits in place and returns the same object. It requires a non-null JsonObject or a JsonArray
     * whose elements are all JsonObjects, because otherwise the casts or remove() throw.
     */
    protected Object removeMeta(Object response) {
        if (response instanceof JsonArray) {
            ((JsonArray) response).forEach(o -> ((JsonObject) o).remove("_meta"));
        } else {
            ((JsonObject) response).remove("_meta");
        }
        return response;
    }

}
