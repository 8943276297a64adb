package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * The MeResource handler class. This handles all REST API calls directed towards /me
 *
 */
@Api( value = "/me", description = "account properties of current user" )
@Path("me")
public class MeResource extends AccountResource {
	
	/**
	 * Comma-separated property names from the request. When the parameter is absent or blank, the
	 * default CM_PROPS list is queried instead.
	 */
	@QueryParam("fields")
	private String fields;
	
	/**
	 * Me Resource constructor,
	 * @param servletRequest HttpServletRequest
	 * @throws Exception
	 */
	public MeResource( @Context HttpServletRequest servletRequest )
		throws Exception
	{
		super(servletRequest);
	}
	
	
	/**
	 * Gets the Account of the current user
	 *
	 * @return  Response object
	 * @throws Exception
	 */
	@GET 
	@ApiOperation( "Get the acount" )
	@Produces( "application/json" )
	@Override
	public Response  getAccount() 
		throws Exception
	{
		// get the account
		JsonObject account = queryCMForUser(getPropList( fields ), new JsonObject());
		// CM metadata is removed before team content and flags are added, so those later steps
		// never see it.
		account.remove("_meta"); //get rid of CM meta data
		setAccountTeamContent(account);
		return context.saveState( cacheableGetResponse( addFlags( account ) ) ).build();
	}

	private List<String> getPropList(
        String fields ) 
	{
		List<String> propList;
		if ( StringUtils.isNotBlank(fields) ){
			// StringUtils.split drops empty tokens, so "name,,email" yields [name, email]. The
			// returned list is fixed-size.
			propList = Arrays.asList(StringUtils.split(fields, ','));
		}
		else {
			propList = Arrays.asList(CM_PROPS);
		}
			
		return propList;
	}
	
	
}
