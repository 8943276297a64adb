package com.ibm.bi.api.resources.configuration;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.api.validation.constraints.ConfigKey;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;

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
 * Access and set configuration task resource
 *
 */
@Api(value = "/configuration", description = "Access and set configuration settings.")
@Path("configuration")
public class BIApiConfigurationResource extends BIApiBaseResource {
    /**
     * Every key is read, set and deleted under this global scope; single-key requests append "/"
     * and the key.
     */
    private static final String CONFIGURATION_PATH = "/bi/v1/configuration/keys/global";

    /**
     * Set configuration key value
     *
     * @param object JSON object to set { key : value }
     * @return JAXRS Response
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Set the provided configuration value(s).")
    @ApiResponses({
            @ApiResponse(code = 201, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")
    })
    public Response setConfigValue(
            @ApiParam(name = "object", value = "configuration object: {\"key\": \"value\"}", required = true)
            @NotNull
            final JsonObject object) {
        try (RESTClient client = getClient()) {
            // The body goes upstream unchanged, so one request can set several keys at once.
            int responseCode = client.updateResource(CONFIGURATION_PATH, MediaType.APPLICATION_JSON, object);
            // Any successful upstream status is reported as 201, whatever code was actually
            // returned.
            if (success(responseCode)) {
                responseCode = Response.Status.CREATED.getStatusCode();
            }

            // buildResponse reads from the client, so it must run inside the try block, before the
            // client is closed.
            return buildResponse(client, responseCode, null)
                    .header("Location", buildLocationHeader(object))
                    .build();
        } catch (IOException e) {
            // An IOException here includes one raised while closing the client.
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * The location for a created configuration value
     *
     * @param object JSON object to set { key : value }
     * @return URL of created configuration value
     */
    private Object buildLocationHeader(final JsonObject object) {
        // Only the first key of the object is named. For {"a": 1} this gives getPathValue() +
        // "/configuration/a". An empty object gives null, so no Location header is set.
        if (object.keySet().isEmpty()) {
            return null;
        }
        return getPathValue() + "/configuration/" + object.keySet().iterator().next();
    }

    /**
     * Get configuration key value
     *
     * @param key Key name
     * @return JAXRS Response
     */
    @GET
    @Path("{key}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Get the current value for the provided configuration key.")
    @ApiResponses({
            @ApiResponse(code = 404, message = "Key value not set."),
            @ApiResponse(code = 200, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")
    })
    public Response getConfigValue(
            @ApiParam(name = "key", value = "configuration key", required = true)
            @ConfigKey
            @PathParam("key")
            final String key) {
        try (RESTClient client = getClient()) {
            JsonObject obj = null;
            int responseCode = client.getResource(CONFIGURATION_PATH + "/" + key);

            if (success(responseCode)) {
                try {
                    obj = client.getResponseAsJsonObject();
                } catch (IOException e) {
                } // an unreadable body is treated as a missing value
                // A successful call whose body lacks the requested key counts as "not set" and
                // becomes a 404. The object is cleared so no partial body is returned.
                if (obj == null || obj.get(key) == null) {
                    responseCode = Response.Status.NOT_FOUND.getStatusCode();
                    obj = null;
                }
            }

            return buildResponse(client, responseCode, obj)
                    .build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Delete configuration key value
     *
     * @param key Key name
     * @return JAXRS Response
     */
    @DELETE
    @Path("{key}")
    @ApiOperation("Delete (clear) the current value for the provided configuration key. " +
            "Value will reset to default.")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")
    })
    public Response delConfigValue(
            @ApiParam(name = "key", value = "configuration key", required = true)
            @ConfigKey
            @PathParam("key")
            final String key) {
        // Clearing is left to the base class; the key is appended as given.
        return deleteResource(CONFIGURATION_PATH + "/" + key);
    }
}
