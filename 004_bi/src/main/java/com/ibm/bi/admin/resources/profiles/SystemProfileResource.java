/*
 * Reads and updates the userProfileSettings of the system-level configuration role, for callers
 * with either of the listed administration capabilities. GET returns the filtered settings through
 * ProfileHelper. PUT queries the role again, merges the request body into its current settings,
 * and sends the whole role object back in one content manager update.
 */
package com.ibm.bi.admin.resources.profiles;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.resources.account.UserProfileSettings;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

@Path("/system_profile_settings")
@Api(value = "/System Profile Settings", description = "Sytem Profile Settings.")
public class SystemProfileResource extends BaseResource
{

    public SystemProfileResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception
    {
        super(servletRequest, jaxrsRequest);
    }
    
    public SystemProfileResource()
    {
        super();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ICapabilitiesFilter(capabilities = { "canUsePortalAdministrationTool", "canUseAdministrationPortal" })
    @ApiOperation(value = "Get the 'userprofilesettings' property of the CM 'System Profile Settings' object.")
    @ApiResponses(value={@ApiResponse(code=200, message="Success")})
    public Response getSystemProfileSettings(@ApiParam(value="Fields to return for each tenant", required=false, allowMultiple=true) @QueryParam("fields") String fieldsForSwagger) throws Exception
    {
        EndpointProperty endPoint = new EndpointProperty("GET","/system_profile_settings");

        ContentManager trustedCM = getTrustedCM();
        // The empty tenant ID selects the system-level role, not a tenant role.
        JsonObject queryResult = ProfileHelper.queryCMForTenantProfileInfo("", endPoint, trustedCM);
        JsonObject settings = ProfileHelper.getProfileSettings(queryResult, queryParams);

        ResponseBuilder builder = Response.ok(settings);
        return biBus.getContext().saveState(builder).build();
    }
    
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @ICapabilitiesFilter(capabilities = { "canUsePortalAdministrationTool", "canUseAdministrationPortal" })
    @ApiOperation(value="Update the 'userprofilesettings' property of the CM 'System Profile Settings' object.")
    @ApiResponses(value={@ApiResponse(code=200, message="Success")})
    public Response updateSystemProfileSettings(@ApiParam(value="system profile settings") JsonObject data) throws Exception
    {
        EndpointProperty endPoint = new EndpointProperty("PUT","/system_profile_settings");
        ContentManager trustedCM = getTrustedCM();

        // The current role is read first, so merging starts from the stored settings instead of
        // replacing them.
        JsonObject queryResult = ProfileHelper.queryCMForTenantProfileInfo("", endPoint, trustedCM);

        JsonArray objects = queryResult.getArray(ProfileHelper.OBJECTS);
        // Takes the first returned role as the object to update.
        JsonObject tenantRole = objects.getObject(0);
        // The object sent to update carries type "role" and a searchPath naming the System Profile
        // Settings role, in addition to the queried fields.
        tenantRole.put("type", "role");
        JsonObject settings = tenantRole.getObject(ProfileHelper.USER_PROFILE_SETTINGS);
        if(settings == null)
        {
            settings = new JsonObject();
            // A new empty object is placed on the role so the merge below writes into the role's
            // own settings.
            tenantRole.put(ProfileHelper.USER_PROFILE_SETTINGS, settings);
        }
        tenantRole.put("searchPath", "/configuration/role[@name='System Profile Settings']");
        // Settings is the same object held by tenantRole, so the in-place merge needs no further
        // put.
        UserProfileSettings.mergeSettings(settings, data);//modifies settings
        // If the merge leaves no keys, the property is sent as null rather than as an empty
        // object.
        if (settings.isEmpty())
        {
            tenantRole.put(ProfileHelper.USER_PROFILE_SETTINGS, null);
        }
        JsonArray items = new JsonArray();
        items.add(tenantRole);
        JsonArray updateResult = trustedCM.update(items, endPoint);
        // The HTTP response is derived from the content manager's update result by the shared
        // responder.
        return responder.cmUpdateResponse(updateResult);
    }

}
