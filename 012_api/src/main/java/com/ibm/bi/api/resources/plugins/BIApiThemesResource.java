/*
 * Proxies theme listing, zip upload and deletion to the back-end BI themes path. getAllThemes
 * fetches the list, takes its "objects" array and, through massageResponse, strips each entry's
 * "_meta" before returning it. addTheme streams the uploaded zip straight through, and deleteTheme
 * appends the name to the same base path. Each method that opens a RESTClient closes it before
 * returning and reports any exception as an internal error.
 */
package com.ibm.bi.api.resources.plugins;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.api.validation.constraints.ThemeName;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Theme management
 *
 */
@Api(
    value = "/themes",
    description = "Manage themes.")
@Path("themes")
public class BIApiThemesResource extends BIApiBaseResource {
    // BI path to get the list of themes currently in store and add new one
    private static final String THEMES = "/bi/v1/plugins/themes";

    /**
     * Get the list of themes available to the user
     *
     * @return the available themes
     * @throws BIApiException
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a (possibly empty) list of all currently available themes.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_OK,
                                        message = "Successful operation.")})
    public Response getAllThemes() throws BIApiException {
        // Try-with-resources closes the client after the response is built or an exception is
        // thrown.
        try (RESTClient client = getClient()) {
            final int status = client.getResource(THEMES);
            if (success(status)) {
                // The body is parsed only after a success status, so an error body is never read
                // as JSON. Only the "objects" array is returned, not the surrounding object.
                final JsonArray result = client.getResponseAsJsonObject().getArray("objects");
                return buildResponse(client, status, massageResponse(result)).build();
            }
            // A failure status is forwarded with no entity.
            return buildResponse(client, status, null).build();
        } catch (final Exception e) {
            // Every exception is caught here, including a failed JSON read or a cast failure in
            // massageResponse, and each is reported as INTERNAL_ERROR rather than as the back-end
            // status.
            throw new BIApiException(e,
                                     MessageKeys.INTERNAL_ERROR);
        }
    }


    /**
     * Add a theme zip file to the server
     *
     * @param fis
     *            the zip file
     * @return HTTP Created-201 if successful
     * @throws BIApiException
     */
    @POST
    @Consumes("application/zip")
    @ApiOperation(value = "Upload a new theme.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_CREATED,
                                        message = "Uploaded.")})
        public Response addTheme(@ApiParam(
                name = "body",
                value = "zip file",
                required = true) @NotNull InputStream fis) throws BIApiException {
        try (RESTClient client = getClient()) {
            // The request stream is passed on unread, with content type application/zip and -1 as
            // the length argument, the same call shape the extension upload uses.
            final int status = client.createResource(THEMES,
                                               "application/zip",
                                               -1,
                                               fis);
            // Unlike the extension upload, no Location header is rewritten to this API's path, so
            // the response carries whatever buildResponse sets from the client.
            return buildResponse(client, status, null).build();
        } catch (final Exception e) {
            throw new BIApiException(e,
                                     MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Delete named theme
     *
     * @param name
     *            the theme name.
     * @return response 200 OK if successful
     */
    @DELETE
    @Path("{name}")
    @ApiOperation(value = "Delete the named theme.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_OK,
                                        message = "Successful operation.")})
    public Response deleteTheme(@ApiParam(
            name = "name",
            value = "theme name",
            required = true) @ThemeName @PathParam("name") String name) {
        // The name is concatenated without encoding once it has passed the @ThemeName constraint,
        // so "dark" targets "/bi/v1/plugins/themes/dark".
        return deleteResource(THEMES + "/" + name);
    }

    /**
     * Assumes the argument is a JsonArray of JsonObjects, and any other type throws
     * ClassCastException. Entries are changed in place and the same array is returned.
     */
    @Override
    protected Object massageResponse(Object response) {
        ((JsonArray)response).forEach((o -> ((JsonObject)o).remove("_meta")));
        return response;
    }
}
