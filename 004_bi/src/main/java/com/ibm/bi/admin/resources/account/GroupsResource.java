/*
 * Serves two read-only routes for a group given by its store id, each annotated with
 * @ICapabilitiesFilter naming capability names. Each builds an EndpointProperty for its route and
 * delegates to BaseAccountResource. getCapabilities looks up the group's search path, queries all
 * capabilities and replaces each one's access rights with the group's own execute and setPolicy
 * permissions, or with an empty array if the group has no policy. getLicenseLevel keeps only the
 * capabilities whose execute permission reaches the group, either directly, through a group it
 * belongs to, or through Everyone or All Authenticated Users, drops any that are denied, and
 * calculates a license level from the rest.
 */
package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * This API is used to get the capabilities and license level of groups.
 */
@Path("/groups")
@Api(value = "Groups", description = "Group APIs")
public class GroupsResource extends BaseAccountResource {
  private final String ENDPOINT_PATH_GROUPS_ID_CAPABILITIES = "/groups/{id}/capabilities";
  private final String ENDPOINT_PATH_GROUPS_ID_LICENSE = "/groups/{id}/license";
  
  public GroupsResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
    super(servletRequest, jaxrsRequest);
  }

  // =========================================================================== /{id}/capabilities
  @GET
  @Path("/{id}/capabilities")
  @Produces( { MediaType.APPLICATION_JSON })
  @ICapabilitiesFilter(capabilities = { "canUseCapabilitiesTool", "canUseAdministrationPortal" })
  @ApiOperation(value = "Get capabilities of a group", notes = "Get capabilities of group based on its storeid")
  public Response getGroupCapabilities(@ApiParam(value = "a group storeid", required = true) @PathParam("id") String storeid) throws Exception {
    EndpointProperty endPoint = new EndpointProperty(HttpMethod.GET, ENDPOINT_PATH_GROUPS_ID_CAPABILITIES);
    // Passing "group" makes getSearchPath throw a 400 invalid-object-id error if the id matches
    // nothing, or if the stored object's type is not "group".
    JsonObject result = getCapabilities(storeid, "group", endPoint);
    return responder.cmQueryResponse(result, false);
  }

  // =========================================================================== /{id}/license
  @GET
  @Path("/{id}/license")
  @Produces( { MediaType.APPLICATION_JSON })
  @ICapabilitiesFilter(capabilities = "canUseAdministrationPortal")
  @ApiOperation(value = "Get license level of a group", notes = "Get license level of a group based on its capability assignments")
  public Response getRoleLicense(@ApiParam(value = "a role storeid", required = true) @PathParam("id") String storeid) throws Exception {
    EndpointProperty endPoint = new EndpointProperty(HttpMethod.GET, ENDPOINT_PATH_GROUPS_ID_LICENSE);
    // For example, if a capability grants execute to a parent group of this group and denies
    // nothing, the expandMembers query on that parent returns this group's search path, so the
    // capability counts. A deny that reaches the group removes the capability even when it is also
    // granted, and a capability returned without policies causes a 403.
    JsonObject result = getLicenseLevel(storeid, "group", endPoint);
    return responder.cmQueryResponse(result, false);
  }
}
