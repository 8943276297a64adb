/*
 * Exposes namespace endpoints that forward each request to a backend configuration service, using
 * a RESTClient obtained per call and closed by try-with-resources. Listing, creating, updating and
 * deactivating use the authProviders path. Deleting uses the admin namespaces path, and the two
 * test endpoints use the test path. Successful backend codes are rewritten to 201 for create and
 * 204 for update, deactivate and delete, while get and test pass the backend code through. An
 * IOException from the client becomes a BIApiException with INTERNAL_ERROR.
 */
package com.ibm.bi.api.resources.configuration;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.api.validation.constraints.NSID;
import com.ibm.bi.api.validation.constraints.Namespace;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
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
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Access and set namespace settings resource
 *
 */
@Api(value = "/namespaces", description = "Create, modify or delete namespaces.")
@Path("namespaces")
public class BIApiNamespaceResource extends BIApiBaseResource {

    /**
     * Base for the configuration-side paths: AUTH_PROVIDER_PATH and NAMESPACE_TEST_PATH are
     * derived from it, so changing it moves both.
     */
    private static final String CONFIG_NAMESPACE_PATH = "/bi/v1/configuration/namespaces";

    private static final String AUTH_PROVIDER_PATH = CONFIG_NAMESPACE_PATH + "/authProviders";

    private static final String NAMESPACE_TEST_PATH = CONFIG_NAMESPACE_PATH + "/test";

    /**
     * Used only by deleteNamespace, which targets the admin namespaces service rather than the
     * configuration service.
     */
    private static final String ADMIN_NAMESPACE_PATH = "/bi/v1/namespaces";

    /**
     * Get all namespaces
     *
     * @return namespaces, except Norbevia built-in namespace
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Retrieve a namespace.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")
    })
    public Response getNamespace(
            @ApiParam(name = "nsid", value = "namespace id")
            @QueryParam("nsid")
            @NSID
            final String nsid) {
        try (RESTClient client = getClient()) {
            // A null or blank nsid requests the whole provider list, while a non-blank nsid adds
            // an nsid query that narrows it.
            int responseCode = client.getResource(buildAuthConfigPath(nsid));

            if (success(responseCode)) {
                try {
                    JsonArray namespaceList = client.getResponseAsJsonArray();
                    // A null or empty array is reported as 404 with no body, even though the
                    // backend call itself succeeded.
                    if (namespaceList != null && namespaceList.size() >= 1) {
                        // The body's shape depends on the array size. One element is returned as
                        // that bare object, while two or more become {"namespaces": [...]} with
                        // the first element dropped.
                        return buildResponse(client, responseCode, removeNorbeviaNamespace(namespaceList)).build();
                    }
                    return buildResponse(client, Response.Status.NOT_FOUND.getStatusCode(), null).build();
                } catch (Exception e) {
                    // This catches any Exception, including runtime errors raised while reading or
                    // reshaping the array, and reports it as an internal error.
                    throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
                }
            }

            // A non-success backend code is passed through unchanged with no body.
            return buildResponse(client, responseCode, null).build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Works on the given array in place rather than on a copy. For example, [A, B, C] yields
     * {"namespaces": [B, C]} and leaves the caller's array as [B, C], while [A] yields A itself
     * and nothing is removed. Null or empty input returns null.
     */
    JsonObject removeNorbeviaNamespace(final JsonArray namespaceList) {
        if (namespaceList == null || namespaceList.size() == 0) {
            return null;
        } else if (namespaceList.size() == 1) {
            return namespaceList.getObject(0);
        }

        //Default Norbevia namespace always first
        namespaceList.remove(0);
        // After the removal at index 0, the remaining elements are wrapped under a "namespaces"
        // key, so callers receive an object rather than an array.
        return new JsonObject().set("namespaces", namespaceList);
    }

    String buildAuthConfigPath(final String nsid) {
        // The nsid is URL-encoded before it is appended. A value such as "  " counts as blank, as
        // null does, and gives the bare authProviders path with no query.
        return AUTH_PROVIDER_PATH + (StringUtils.isNotBlank(nsid) ? "?nsid=" + HttpUtils.urlEncode(nsid) : "");
    }

    /**
     * Create new namespace
     *
     * @param namespace JSON object to add
     * @return HTTP 201 if added otherwise if failed.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Create a new namespace.")
    @ApiResponses({
            @ApiResponse(code = 201, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")
    })
    public Response addNamespace(
            @ApiParam(name = "namespace", value = "namespace object: {\"key\": \"value\"}", required = true)
            @Namespace
            @NotNull
            final JsonObject namespace) {
        try (RESTClient client = getClient()) {
            // The single namespace is sent as a one-element JSON array, the same wrapping testNew
            // uses.
            HttpEntity e = new StringEntity(new JsonArray().addItem(namespace).toString(),
                    ContentType.APPLICATION_JSON);
            // Passing null gives the bare authProviders path, because null is blank in
            // buildAuthConfigPath.
            int responseCode = client.createResource(buildAuthConfigPath(null), e);
            if (success(responseCode)) {
                // Whatever success code the backend returns, callers of this endpoint see 201.
                responseCode = Response.Status.CREATED.getStatusCode();
            }
            // The Location header comes from the request body's "id" field and is added regardless
            // of whether the create succeeded.
            return buildResponse(client, responseCode, null)
                    .header("Location", buildLocationHeader(namespace.getString("id")))
                    .build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * The url for a newly created namespace
     *
     * @param id namespace id
     * @return the location of the namespace
     */
    private Object buildLocationHeader(final String id) {
        // Points back at this resource's GET with the id as the nsid query. For example, id "ns1"
        // gives getPathValue() + "/namespaces?nsid=ns1".
        return getPathValue() + "/namespaces?nsid=" + HttpUtils.urlEncode(id);
    }

    /**
     * Deactivate a namespace
     *
     * @param nsid namespace id
     * @return HTTP 204 if deactivated otherwise if failed.
     */
    @PUT
    @Path("deactivate")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Deactivate a namespace.")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")
    })
    public Response deactivateNamespace(
            @ApiParam(name = "nsid", value = "namespace id", required = true)
            @NotNull(message = "{com.ibm.bi.api.validation.NamespaceID.message}")
            @QueryParam("nsid")
            @NSID
            final String nsid) {
        try (RESTClient client = getClient()) {
            // Deactivation is sent as a DELETE on the authProviders path. Full removal in
            // deleteNamespace goes to ADMIN_NAMESPACE_PATH instead.
            int responseCode = client.deleteResource(AUTH_PROVIDER_PATH + "?nsid=" + HttpUtils.urlEncode(nsid),
                    MediaType.APPLICATION_JSON);
            if (success(responseCode)) {
                responseCode = Response.Status.NO_CONTENT.getStatusCode();
            }
            return buildResponse(client, responseCode, null).build();

        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Delete a deactivated namespace
     *
     * @param nsid namespace id
     * @return HTTP 204 if deleted.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Delete a deactivated namespace.")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")
    })
    public Response deleteNamespace(
            @ApiParam(name = "nsid", value = "namespace id", required = true)
            @NotNull(message = "{com.ibm.bi.api.validation.NamespaceID.message}")
            @QueryParam("nsid")
            @NSID
            final String nsid) {
        try (RESTClient client = getClient()) {
            // The operation is described as deleting a deactivated namespace, so
            // deactivateNamespace is the expected earlier call. Nothing in this method checks
            // that.
            int responseCode = client.deleteResource(ADMIN_NAMESPACE_PATH + "?nsid=" + HttpUtils.urlEncode(nsid),
                    MediaType.APPLICATION_JSON);
            if (success(responseCode)) {
                responseCode = Response.Status.NO_CONTENT.getStatusCode();
            }
            return buildResponse(client, responseCode, null)
                    .build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Update namespace
     *
     * @param namespace JSON object to set { key : value }
     * @return JAXRS Response
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Update a namespace.")
    @ApiResponses({
            @ApiResponse(code = 201, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")
    })
    public Response updateNamespace(
            @ApiParam(name = "nsid", value = "namespace id", required = true)
            @NotNull(message = "{com.ibm.bi.api.validation.NamespaceID.message}")
            @QueryParam("nsid")
            @NSID
            final String nsid,

            @ApiParam(name = "namespace", value = "namespace object: {\"key\": \"value\"}", required = true)
            @Namespace
            @NotNull
            final JsonObject namespace) {
        try (RESTClient client = getClient()) {
            // Unlike addNamespace, the object is sent as-is, not wrapped in an array, and goes to
            // the nsid-specific authProviders path.
            HttpEntity e = new StringEntity(namespace.toString(), ContentType.APPLICATION_JSON);
            int responseCode = client.updateResource(buildAuthConfigPath(nsid), e);
            // Any successful status is reported as 204
            if (success(responseCode)) {
                responseCode = Response.Status.NO_CONTENT.getStatusCode();
            }
            return buildResponse(client, responseCode, null).build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Test existing namespace.
     *
     * @param nsid namespace id
     * @return JAXRS Response
     */
    @GET
    @Path("test")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Test an existing namespace")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")
    })
    public Response testExisting(
            @ApiParam(name = "nsid", value = "namespace id", required = true)
            @NotNull(message = "{com.ibm.bi.api.validation.NamespaceID.message}")
            @QueryParam("nsid")
            @NSID
            final String nsid) {
        try (RESTClient client = getClient()) {
            // This is a GET on the test path with the URL-encoded nsid, so the backend tests a
            // namespace it already stores.
            int responseCode = client.getResource(NAMESPACE_TEST_PATH + "?nsid=" + HttpUtils.urlEncode(nsid));
            if (success(responseCode)) {
                JsonArray resp = client.getResponseAsJsonArray();
                // Only the first element of the returned array reaches the caller, and any further
                // elements are discarded.
                return buildResponse(client, responseCode, resp.get(0)).build();
            }

            // On a non-success code the backend's error stream is forwarded as the body, whereas
            // most other endpoints here send no body on failure.
            return buildResponse(client, responseCode, client.getErrorResponseStream()).build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Test new namespace
     *
     * @param namespace JSON object to add
     * @return JAXRS Response
     */
    @PUT
    @Path("test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Test a namespace definition")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")
    })
    public Response testNew(
            @ApiParam(name = "namespace", value = "namespace object: {\"key\": \"value\"}", required = true)
            @Namespace
            @NotNull
            final JsonObject namespace) {
        try (RESTClient client = getClient()) {
            // The definition is POSTed to the test path wrapped in a one-element array, as in
            // addNamespace but without any nsid.
            int responseCode = client.createResource(NAMESPACE_TEST_PATH,
                    new StringEntity(new JsonArray().addItem(namespace).toString(), ContentType.APPLICATION_JSON));
            if (success(responseCode)) {
                // namespace returned in 1st elm of array
                JsonArray resp = client.getResponseAsJsonArray();
                // As in testExisting, only the first array element is returned with the backend's
                // success code.
                return buildResponse(client, responseCode, resp.get(0)).build();
            }

            // A failed test forwards the backend's error stream and status, so callers can see why
            // the definition was rejected.
            return buildResponse(client, responseCode, client.getErrorResponseStream()).build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }
}
