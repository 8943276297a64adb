package com.ibm.bi.api.resources.plugins;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.api.validation.constraints.ExtensionName;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Extensions resource.
 *
 */
@Api(
    value = "/extensions",
    description = "Manage extensions.")
@Path("extensions")
public class BIApiExtensionsResource extends BIApiBaseResource {
    // BI path to list, upload and delete extensions
    private static final String EXTENSIONS = "/bi/v1/plugins/extensions";

    /**
     * Get a list of uploaded extensions
     *
     * @return An empty or populated list of extensions
     * @throws BIApiException
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Return a (possibly empty) list uploaded extensions.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_OK,
                                        message = "Successful operation.")})
    public Response getExtensions() throws BIApiException {
        try (RESTClient client = getClient()) {
            // The back-end list is read only on a successful status. Other statuses return an
            // empty body with that status.
            final int status = client.getResource(EXTENSIONS);
            if (success(status)) {
                // The array under "objects" is the response body, so the outer wrapper is
                // discarded.
                final JsonArray result = client.getResponseAsJsonObject().getArray("objects");
                return buildResponse(client, status, massageResponse(result)).build();
            }
            return buildResponse(client, status, null).build();
        } catch (final Exception e) {
            // Every exception, including a ClassCastException from massageResponse, becomes an
            // INTERNAL_ERROR.
            throw new BIApiException(e,
                                     MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Expects a JsonArray of JsonObjects and strips "_meta" from each element in place. Any other
     * shape throws ClassCastException.
     */
    @Override
    protected Object massageResponse(Object response) {
        ((JsonArray)response).forEach((o -> ((JsonObject)o).remove("_meta")));
        return response;
    }

    /**
     * Add a new extension
     *
     * @param fis
     *            The extension to upload
     * @return HTTP Created-201 with where to find the new extension.
     * @throws BIApiException
     */
    @POST
    @Consumes("application/zip")
    @ApiOperation(value = "Upload a new extension.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_CREATED,
                                        message = "Uploaded.")})
    public Response addExtension(@ApiParam(
            name = "body",
            value = "zip file",
            required = true) @NotNull InputStream fis) throws BIApiException {
        try (RESTClient client = getClient()) {
            final int status = client.createResource(EXTENSIONS,
                                               "application/zip",
                                               -1,
                                               fis);
            // The back end's Location header is rewritten to point at this API rather than the BI
            // path. If the back end sends none, a null header value is set, and JAX-RS then omits
            // the header.
            // the back end's own Location, which buildResponse copied, is removed first: a response has one Location
            return buildResponse(client, status, null).header(HttpHeaders.LOCATION, null).header(HttpHeaders.LOCATION,
                                                              location(client.getResponseHeader(HttpHeaders.LOCATION))).build();
        } catch (final Exception e) {
            throw new BIApiException(e,
                                     MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Delete named extension
     *
     * @param name
     *            the extension name.
     * @return response 200 OK if successful
     */
    @DELETE
    @Path("{name}")
    @ApiOperation(value = "Delete the named extension.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_OK,
                                        message = "Successful operation.")})
    public Response deleteExtension(@ApiParam(
            name = "name",
            value = "extension name",
            required = true) @ExtensionName @PathParam("name") String name) {
        // name is checked by @ExtensionName before it is appended to the back-end path.
        return deleteResource(EXTENSIONS + "/" + name);
    }

    /**
     * Replaces every occurrence of the BI extensions path. For example,
     * "/bi/v1/plugins/extensions/x" becomes getPathValue() + "/extensions/x". A null location
     * stays null.
     */
    private String location(String location) {
        return StringUtils.replace(location,
                                   EXTENSIONS,
                                   getPathValue() + "/extensions");
    }
}
