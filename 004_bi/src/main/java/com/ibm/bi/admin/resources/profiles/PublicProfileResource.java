/*
 * Unauthenticated endpoint that returns a small subset of the system profile settings. It reads
 * the system-level role through ProfileHelper and applies the "fields" filter. It then copies only
 * ui_theme, ui_homePage and ui_loginPage into the response, each only if present. Any other
 * setting is dropped whatever "fields" asks for.
 */
package com.ibm.bi.admin.resources.profiles;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

@Path("/public_profile_settings")
@Api(value = "/Public Profile Settings", description = "Sytem profile settings that do not require an authenticated session.")
public class PublicProfileResource extends BaseResource
{

	private static final String UI_HOME_PAGE = "ui_homePage";
	private static final String UI_THEME = "ui_theme";
	private static final String UI_LOGIN_PAGE = "ui_loginPage";

	public PublicProfileResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception
    {
        super(servletRequest, jaxrsRequest);
    }
    
    public PublicProfileResource()
    {
        super();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get system profile settings that can be shown without security checks")
    @ApiResponses(value={@ApiResponse(code=200, message="Success")})
    public Response getPublicProfileSettings(@ApiParam(value="Fields to return for each tenant", required=false, allowMultiple=true) @QueryParam("fields") String fieldsForSwagger) throws Exception
    {
        EndpointProperty endPoint = new EndpointProperty("GET","/public_profile_settings");

        ContentManager trustedCM = getTrustedCM();
        // The empty tenant ID selects the same system-level role that SystemProfileResource reads.
        JsonObject queryResult = ProfileHelper.queryCMForTenantProfileInfo("", endPoint, trustedCM);
        // The fields filter is applied first, so a fields list that leaves out these three keys
        // yields an empty object.
        JsonObject settings = ProfileHelper.getProfileSettings(queryResult, queryParams);
        JsonObject filteredSettings = new JsonObject();

        String uiTheme =  settings.getString(UI_THEME);
        JsonObject uiHomePage = settings.getObject(UI_HOME_PAGE);
        String uiLoginPage = settings.getString(UI_LOGIN_PAGE);

        // Keys missing from the settings are left out of the response, not sent as null.
        if (uiTheme != null)
        {
			filteredSettings.put(UI_THEME, uiTheme);
        }
		if (uiHomePage != null)
		{
			filteredSettings.put(UI_HOME_PAGE, uiHomePage);
		}
		if (uiLoginPage != null)
		{
			filteredSettings.put(UI_LOGIN_PAGE, uiLoginPage);
		}

		ResponseBuilder builder = Response.ok(filteredSettings);
		return biBus.getContext().saveState(builder).build();
    }

}
