package com.ibm.bi.userprofile.resources;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.netflix.config.DynamicStringProperty;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * REST resource for managing user profile settings.
 */
@Path("/users/~/user_profile_settings")
@Api(value = "user profile settings", description = "user profile settings")
public class UserProfileSettingsResource extends BaseResource
{
	private static final char STAR = '*';

	private static final String COMMA = ",";
	
	private static final String IF_NONE_MATCH = "If-None-Match";

	private static final String ETAG = "ETag";

	private static final String PROP_USERPROFILESETTINGS = "userProfileSettings";
	
	/**
	 * Appended to every ETag passed back. setEtag compares it with the text from the first '-' of
	 * an incoming tag, so it must begin with '-' for the stripping to work.
	 */
	private static String etagSuffix = "-" + PROP_USERPROFILESETTINGS;
	

	public UserProfileSettingsResource(@Context HttpServletRequest servletRequest) throws Exception
	{
		super(servletRequest);
	}
	
	public UserProfileSettingsResource(HttpServletRequest servletRequest, BiBus bus, SoapContext context) throws Exception
	{
		super(servletRequest, null, bus, context);
	}

	/**
	 * Returns session profile settings.
	 * 
	 * @param fields
	 *            Comma delimited list of desired properties, or a single
	 *            property. An asterisk ('*') may be appended to the end of any
	 *            property name to do a prefix search. If no fields parameter is
	 *            provided all profile settings will be returned.
	 * 
	 * @return the http response to the GET.
	 * 
	 * @throws Exception
	 */
	@GET
	@Produces("application/json")
	@ApiOperation("Returns session profile settings.")
	public Response getProfileSettings(@QueryParam("fields") String fields) throws Exception
	{
		String cmUrl = getCmRestUrl();				
		// For example, a contentManager of "<prefix>/servlet" gives
		// "<prefix>/cm/1.0/objects/~~/userProfileSettings".
		String url = cmUrl + "objects/~~/" + PROP_USERPROFILESETTINGS;
		
		// query CM and return result
		try (RESTClient client = getRESTClient())
		{
			// The client's If-None-Match is forwarded with the suffix stripped; a 304 echoes the
			// client's own tag back.
			EntityTag etag = getRequestETag();
			setEtag(client, etag);
			int status = client.getResource(url);
			if(status == 304)
			{
				return Response.notModified(etag).build();
			}
			if(status == 200)
			{
				JsonObject data = client.getResponseAsJsonObject();
				Response.ResponseBuilder builder = Response.ok(filterResult(data, fields));
				copyETagFromCmResponse(builder, client);
				return builder.build();
			}
			// Any other status from the content manager is returned without a body.
			return Response.status(status).build();
		}
	}

	private JsonObject filterResult(JsonObject data, String fields)
	{
		// A missing or blank fields value returns every setting unfiltered.
		if(StringUtils.isBlank(fields))
		{
			return data;
		}
		String[] filters = fields.split(COMMA);
		ArrayList<String> exactMatchFields = new ArrayList<>();
		ArrayList<String> startWithMatchFields = new ArrayList<>();
		for(String field : filters)
		{
			// Fields are not trimmed, so "a, b" asks for the exact key " b".
			if(StringUtils.isBlank(field))
			{
				continue;
			}
			int starPos = field.indexOf(STAR);
			// Only a single trailing star on a field longer than one char means prefix: "ab*"
			// matches keys starting with "ab", while "*", "a*b" and "a**" are exact names.
			if(field.length() > 1 && starPos == field.length() -1)
			{
				startWithMatchFields.add(field.substring(0, field.length() -1));
			}
			else
			{
				exactMatchFields.add(field);
			}
		}
		String[] exactMatch = exactMatchFields.toArray(new String[exactMatchFields.size()]);
		String[] startWith = startWithMatchFields.toArray(new String[startWithMatchFields.size()]);
		JsonObject result = new JsonObject();
		for(Map.Entry<String, Object> entry : data.entrySet())
		{
			if(match(entry.getKey(), exactMatch, startWith))
			{
				result.put(entry.getKey(), entry.getValue());
			}			
		}
		return result;
	}

	private static boolean match(String value, String[] exactMatch, String[] startWith)
	{
		for(String field : exactMatch)
		{
			if(value.equals(field))
			{
				return true;
			}
		}
		for(String field : startWith)
		{
			if(value.startsWith(field))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the ETag header from the client response to the this response. The
	 * original ETag will be postfixed such that it guarantees ETag does not
	 * accidentally match ETag of a user profile. If it appears in If-None-Match
	 * header of a subsequent request, its postfix will be stripped and then it
	 * is forwarded to the CM REST API.
	 * 
	 * @param builder
	 * @param client
	 */
	private static void copyETagFromCmResponse(Response.ResponseBuilder builder, RESTClient client)
	{
		// The tag is unquoted and suffixed, so a quoted "42" becomes 42 followed by etagSuffix.
		String s = client.getResponseHeader(ETAG);
		if(s != null)
		{
			s = unquoteString(s); // javax.ws.rs requires strong etag for comparison which needs to be enclosed in quotes over the wire, but requires no
			                    // quotes in the EntityTag pojo
			builder.tag(s + etagSuffix);
		}
	}

	/**
	 * Looks for If-None-Match header in request, converts it to an EntityTag if
	 * its found and returns.
	 * 
	 * @return EntityTag if found, a null otherwise.
	 */
	private EntityTag getRequestETag()
	{
		String s = httpServletRequest.getHeader(IF_NONE_MATCH);
		EntityTag result = null;
		if(s != null)
		{
			result = new EntityTag(unquoteString(s));
		}
		return result;
	}

	private static String unquoteString(String s)
	{
		// Strips the first and last char only when the value starts with a quote and is longer
		// than 2; a weak tag like W/"x", or two bare quotes, passes through unchanged.
		if(s.length() > 2 && s.charAt(0) == '"')
		{
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/**
	 * Copies client etag from the original request to the request made to the
	 * CM REST API. Any etags that do not contain version postfix will be
	 * disregarded.
	 * 
	 * @param client The RESTClient, optionally perform the CM rest call
	 * @param etag The EntityTag object found in the original GET request 
	 */
	private static void setEtag(RESTClient client, EntityTag etag)
	{
		if(etag != null)
		{
			String value = etag.getValue();
			// The split is at the first '-'. A tag without one is forwarded as is; a tag whose
			// suffix differs from etagSuffix is dropped, so the full resource is fetched.
			int n = value.indexOf('-');
			if(n != -1)
			{
				String suffix = value.substring(n);
				if(!suffix.equals(etagSuffix))
				{
					return;
				}
				value = value.substring(0, n);
			}
			String quotedValue = '"' + value + '"'; // javax.ws.rs EntityTag parses etag value to omit quotes for comparison by not including the double quotes
			client.setRequestHeader(IF_NONE_MATCH, quotedValue);
		}
	}

	private String getCmRestUrl() throws IOException
	{
		String value = getContentManagerProp();
		if(value == null)
		{
			throw new IOException("contentManager configuration parameter is null");
		}
		if(!value.endsWith("/servlet"))
		{
			throw new IOException("unexpect format of content manager URL: " + value);
		}
		StringBuilder buf = new StringBuilder();
		// Drops the 7 chars of "servlet" but keeps the slash before it.
		buf.append(value.substring(0, value.length() - 7));
		buf.append("cm/1.0/");
		return buf.toString();
	}

	public String getContentManagerProp()
	{
		// Read on each call, so a changed contentManager setting applies to the next request.
		DynamicStringProperty cmProp = ConfigurationPropertyFactory.getInstance().getStringProperty("contentManager", null);
		return cmProp.get();
	}
	
	public RESTClient getRESTClient()
	{
		return RESTClientFactory.getInstance().getClient(httpServletRequest);
	}
	
	/**
	 * Update profile settings
	 * 
	 * @param settings
	 *            The profile settings in JsonObject format.
	 * @return {Response} the http response.
	 */
	@PUT
	@ApiOperation("Update profile settings")
	@Consumes("application/json")
	public Response updateProfileSettings(@ApiParam("settings") JsonObject settings) throws Exception
	{
		// Settings are merged: a null value removes the key, any other value replaces it, and keys
		// not sent are kept.
		JsonObject account = queryCMForUser(Arrays.asList(PROP_USERPROFILESETTINGS));
		JsonObject ups = account.getObject(PROP_USERPROFILESETTINGS);
		// create the settings object if the account has none yet.
		if(ups == null){
			ups = new JsonObject();
			account.put(PROP_USERPROFILESETTINGS, ups);
		}
		
		for(Map.Entry<String, Object> entry : settings.entrySet())
		{
			if(entry.getValue() == null)
			{
				ups.remove(entry.getKey());
			}
			else
			{
				ups.put(entry.getKey(), entry.getValue());
			}
		}
		if(ups.isEmpty())
		{
			// When no settings are left, the property is written as null rather than as an empty
			// object.
			account.put(PROP_USERPROFILESETTINGS, null);
		}
		updateAccount(account);
		return context.saveState(Response.noContent()).build();
	}
}
