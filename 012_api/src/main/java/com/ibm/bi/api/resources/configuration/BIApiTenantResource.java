/*
 * Serves the "tenants" endpoints by forwarding each request to the backend tenant service at
 * /bi/v1/tenants through a RESTClient obtained from the base class. The backend status and body
 * are turned into a Response with buildResponse. Each operation opens its own client in
 * try-with-resources and rethrows any IOException as a BIApiException with INTERNAL_ERROR. Clients
 * send the id in the query parameter "tenantid", while the backend URLs built here use "tenantID",
 * and the id is URL-encoded every time. The package-private helpers build the backend paths and
 * the Location header, and the two delete endpoints share deleteResource.
 */
package com.ibm.bi.api.resources.configuration;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.api.validation.constraints.Tenant;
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

import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * This class handles tenant resource operations.
 *
 */
@Api(value = "/tenants", description = "Create, modify or delete tenants.")
@Path("tenants")
public class BIApiTenantResource extends BIApiBaseResource {

    /**
     * Base backend path for every URL in this class except the selectTenants call in
     * impersonateTenant.
     */
    private static final String TENANT_PATH = "/bi/v1/tenants";

    /**
     * Retrieves a tenant by ID if tenantid is supplied; otherwise, lists all tenants.
     *
     * @param tenantid to retrieve
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve a tenant.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_OK, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response getTenant(
            @ApiParam(name = "tenantid", value = "tenant id")
            @QueryParam("tenantid") String tenantid) {

        // The client is closed when the block exits, whether it returns a response or throws.
        try (RESTClient client = getClient()) {
            int status = client.getResource(buildGetPath(tenantid));
            // A non-success backend status is passed through unchanged with no body, and the
            // response is not parsed.
            if (! success(status)) {
                return buildResponse(client, status, null).build();
            }
            // tenants stays null when the backend body has no "data" key or cannot be read, and
            // that null leads to a 404 below.
            JsonArray tenants = null;
            try {
                JsonObject resp = client.getResponseAsJsonObject();
                if (resp.containsKey("data")) {
                    tenants = resp.getArray("data");
                }
            } catch (Exception e) {}
            if (tenants != null) {
                // An empty list gives 404 only when a specific id was asked for; listing all
                // tenants with none present returns {"tenants": []} with the backend status.
                if (tenants.size() == 0 && askedForOne(tenantid)) {
                    return buildResponse(client, Response.Status.NOT_FOUND.getStatusCode(), null).build();
                } else {
                    // Example: tenantid "t1" with one match returns that tenant object alone; no
                    // tenantid and one tenant returns {"tenants": [..]}; tenantid with two matches
                    // is also wrapped.
                    return buildResponse(client,
                                         status,
                                         ((tenants.size() == 1) && askedForOne(tenantid)? tenants.getObject(0) :
                                                                             new JsonObject().set("tenants", tenants)))
                            .build();
                }
            } else {
                return buildResponse(client, Response.Status.NOT_FOUND.getStatusCode(), null).build();
            }
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * A non-blank id means a single-tenant lookup, which is the same test buildGetPath uses, so
     * the URL and the response shape always agree.
     */
    private boolean askedForOne(String tenantid) {
        return StringUtils.isNotBlank(tenantid);
    }

    /**
     * Example: null or "  " gives "/bi/v1/tenants" (list all), and "t1" gives
     * "/bi/v1/tenants?tenantID=t1".
     */
    String buildGetPath(String tenantid) {
        return TENANT_PATH + (StringUtils.isNotBlank(tenantid) ? "?tenantID=" + HttpUtils.urlEncode(tenantid) : "");
    }

    /**
     * Creates a new tenant and creates its team folder if the createTeamFolder is set to true. In
     * order to create a new tenant, the provided tenant custom id must be unique in the system
     * along with a valid tenant name and at least one user belonging to that tenant.
     *
     * @param createTeamFolder if true will also creates the team folder of the created tenant
     * @param tenant the tenant information
     *
     * @return 201 created
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new tenant.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_CREATED, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response addTenant(
            @ApiParam(name = "createTeamFolder",
                      allowableValues = "true, false",
                      defaultValue = "true")
                      @QueryParam("createTeamFolder") String createTeamFolder,
            @ApiParam(name = "tenant", value = "tenant object: {\"key\": \"value\"}", required = true)
                      @Tenant @NotNull JsonObject tenant) {

        try (RESTClient client = getClient()) {
            // The request body, already checked by the @Tenant and @NotNull constraints, is sent
            // to the backend as JSON.
            int status = client.createResource(buildPOSTUrl(createTeamFolder), MediaType.APPLICATION_JSON, tenant);
            if (success(status)) {
                // Any success status from the backend is reported as 201 Created, while failure
                // statuses pass through unchanged.
                status = Response.Status.CREATED.getStatusCode();
            }
            // Setting Location to null first removes any Location value already on the builder, so
            // only the one built from the body's tenantID remains; it is added for failure
            // statuses as well.
            return buildResponse(client, status, null)
                            .header("Location", null)
                            .header("Location", buildLocationHeader(tenant.getString("tenantID")))
                            .build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * A missing parameter defaults to "true", and Boolean.parseBoolean maps anything other than a
     * case-insensitive "true" to false. Example: null gives "?createTeamFolder=true", and "yes"
     * gives "?createTeamFolder=false".
     */
    String buildPOSTUrl(String createTeamFolder) {
        return TENANT_PATH + "?createTeamFolder=" + Boolean.parseBoolean(StringUtils.defaultString(createTeamFolder,
                                                                                                   "true"));
    }

    /**
     * Enable or disable a tenant.
     *
     * @param enable "enable" or "disable"
     * @param tenantid enable or disable the tenant associated with this id
     *
     * @return 204 responseStatusCode 401
     */
    @PUT
    @Path("{enable: enable|disable}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Enable or disable a tenant.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_NO_CONTENT, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response updateTenant(
            @ApiParam(name = "enable",
                      required = true,
                      allowableValues = "enable, disable")
                      @PathParam("enable") String enable,
            @ApiParam(name = "tenantid",
                      value = "tenant id",
                      required = true)
                      @NotNull(message = "{com.ibm.bi.api.validation.TenantID.message}")
                      @QueryParam("tenantid") String tenantid) {

        try (RESTClient client = getClient()) {
            // The path template allows only "enable" or "disable", so disabled is false for
            // "enable" and true for "disable".
            JsonObject tenant = new JsonObject().set("disabled", !StringUtils.equals("enable", enable));
            // The body carries only the disabled flag, and the backend status is returned without
            // a body.
            int status = client.updateResource(TENANT_PATH + "?tenantID=" + HttpUtils.urlEncode(tenantid),
                    MediaType.APPLICATION_JSON,
                    tenant);

            return buildResponse(client, status, null).build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Impersonate a member of the given tenant (set current tenant in request).
     *
     * @param tenantid impersonate a member of the tenant associated with this id.
     *
     * @return 204
     */
    @PUT
    @Path("set")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Operate as a member of the given tenant.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_NO_CONTENT, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response impersonateTenant(
            @ApiParam(name = "tenantid",
                      value = "tenant id",
                      required = true)
                      @NotNull(message = "{com.ibm.bi.api.validation.TenantID.message}")
                      @QueryParam("tenantid") String tenantid) {

        try (RESTClient client = getClient()) {
            // The same tenant id is sent as both the write and the read tenant, in the query
            // string, with an empty JSON body.
            int status = client.updateResource("/bi/v1/tenants/selectTenants?writeTenantID="
                                               + HttpUtils.urlEncode(tenantid)
                                               + "&readTenantID="
                                               + HttpUtils.urlEncode(tenantid),
                    MediaType.APPLICATION_JSON,
                    new JsonObject());
            return buildResponse(client, status, null).build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    /**
     * Points clients at this API's own GET endpoint using the lowercase "tenantid" that getTenant
     * reads. Example: id "t1" gives getPathValue() + "/tenants?tenantid=t1".
     */
    String buildLocationHeader(String id) {
        return getPathValue() + "/tenants?tenantid=" + HttpUtils.urlEncode(id);
    }

    /**
     * Deletes a tenant by ID.
     *
     * @param tenantid to delete
     *
     * @return responseStatusCode 204
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete a tenant.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_NO_CONTENT, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response deleteTenant(
            @ApiParam(name = "tenantid",
                      value = "tenant id",
                      required = true)
                      @NotNull(message = "{com.ibm.bi.api.validation.TenantID.message}")
                      @QueryParam("tenantid") String tenantid) {

        // An empty sub path targets the tenant itself: "/bi/v1/tenants?tenantID=<id>".
        return deleteResource(tenantid, "");
    }

    /**
     * Terminates all active sessions associated with a tenant.
     *
     * @param tenantid the tenant whose sessions are terminated
     */
    @DELETE
    @Path("sessions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Terminate all active sessions associated with a tenant.")
    @ApiResponses(value = {@ApiResponse(code = HttpServletResponse.SC_OK, message = "Successful operation."),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Authentication required.")})
    public Response deleteSessions(
            @ApiParam(name = "tenantid",
                      value = "tenant id",
                      required = true)
                      @NotNull(message = "{com.ibm.bi.api.validation.TenantID.message}")
                      @QueryParam("tenantid") String tenantid) {

        // Gives "/bi/v1/tenants/sessions?tenantID=<id>".
        return deleteResource(tenantid, "/sessions");
    }

    /**
     * Deletes a tenant resource (the tenant itself or a sub path of it) by tenant ID.
     *
     * @param tenantid the tenant id
     * @param path sub path below the tenants path, may be empty
     *
     * @return responseStatusCode 204
     */
    Response deleteResource(String tenantid, String path) {
        // A null path becomes empty through defaultString, so it is treated the same as deleting
        // the tenant itself.
        try (RESTClient client = getClient()) {
            JsonObject ns = null;
            int status = client.deleteResource(TENANT_PATH + StringUtils.defaultString(path) + "?tenantID="
                                               + HttpUtils.urlEncode(tenantid),
                                               MediaType.APPLICATION_JSON);
            // The body is read only on success, and a read failure leaves ns null so that the
            // response carries no body.
            if (success(status)) {
                try {
                    ns = client.getResponseAsJsonObject();
                } catch (Exception e) {}
            }
            return buildResponse(client, status, ns).build();
        } catch (IOException e) {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

}
