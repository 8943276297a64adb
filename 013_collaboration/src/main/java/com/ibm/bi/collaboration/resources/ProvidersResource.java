/*
 * Answers a GET for the configured collaboration providers as JSON instances. It loads provider
 * configurations from the CM config client, test ones when isTest is set. If email is a supported
 * platform and a mail server is configured, it appends the built-in email entry. Each
 * configuration is then turned into an instance by filling a template. With flat set, a
 * configuration whose workspaceUrl lists several comma-separated URLs yields one instance per URL.
 */
package com.ibm.bi.collaboration.resources;

import static javax.ws.rs.core.Response.Status.OK;

import com.ibm.bi.collaboration.config.ConfigurationKeys;
import com.ibm.bi.collaboration.config.dao.CMConfigClient;
import com.ibm.bi.collaboration.resources.email.EmailConfiguration;
import com.ibm.bi.collaboration.utilities.Utils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/collaboration/providers")
@Produces(MediaType.APPLICATION_JSON)
@Api(value="/providers", description = "Operations about service providers")
public class ProvidersResource extends BaseResource
{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ProvidersResource.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Returns configured providers.")

	public Response getProviders(@ApiParam(name = "flat", value = "flatten workspaces", required = true) @QueryParam("flat") boolean flat,
								 @ApiParam(name = "isTest", value = "get test providers", required = false, defaultValue = "false")
									 @DefaultValue("false") @QueryParam("isTest") boolean isTest) throws Exception
	{
		JsonArray providerConfigurations = null;

		// The client is closed by try-with-resources; any failure while reading configurations
		// propagates out of the method.
		try( CMConfigClient configClient = getCMConfigClient() )
		{
			providerConfigurations = configClient.getConfiguredProviders(isTest);
		}

		// A null result is treated as an empty list, so the email entry can still be the only
		// provider returned.
		if ( providerConfigurations == null)
			providerConfigurations = new JsonArray();

		addEmailConfiguration( providerConfigurations);

		JsonArray providerInstances = buildProviderInstances(providerConfigurations, flat);
		return buildResponse(OK, providerInstances);
	}
		
	private void addEmailConfiguration( JsonArray providerConfigurations)
	{
		ConfigurationKeys configKeys = getConfigurationKeys();
		List<String> supportedPlatforms = configKeys.getSupportedPlatforms();
		// A missing platform list counts as email not supported.
		boolean isEmailEnabled = supportedPlatforms != null && supportedPlatforms.contains("email");

		if(isEmailEnabled &&  configKeys.isMailServerConfigured())
		{
			providerConfigurations.add(EmailConfiguration.get());
		}
	}

	private JsonArray buildProviderInstances(JsonArray providerConfigurations, boolean flat)
	{
		JsonArray result = new JsonArray();
		int size = providerConfigurations.size();
		for (int i=0; i < size; i++)
		{
			JsonObject config = providerConfigurations.getObject(i);
			String workspaceUrl = config.getString("workspaceUrl");
			// Only a workspaceUrl containing a comma is split; a single URL stays one instance and
			// gets no WORKSPACE_LABEL.
			if (flat && workspaceUrl != null && workspaceUrl.contains(","))
			{
				String[] urls = workspaceUrl.split(",");
				// The id is read once, before the loop rewrites config, so each suffix is built
				// from the stored id rather than the previous suffixed one.
				String id = config.getString("_id");
				for (String url : urls)
				{
					url = url.trim();
					if (!url.isEmpty())
					{
						// The same config object is overwritten per URL and a new instance is
						// built each time. For example, _id "p1" with workspaceUrl "a, ,b" gives
						// instances "p1.a" and "p1.b", and the blank entry is skipped.
						config.set("_id", id + "." + url);
        				config.set("workspaceUrl", url);
						createAndAdd(result, config, true);
					}
				}
			}
			else
			{
				createAndAdd(result, config, false);
			}
		}

		return result;
	}

	private void createAndAdd(JsonArray result, JsonObject config, boolean flat) 
	{
		JsonObject context = new JsonObject();
		context.put("PROVIDER_TYPE", config.get("_type"));
		context.put("PROVIDER_ID", config.get("_id"));
		// Text values are escaped with Utils.escape4Json before being placed into the JSON
		// template context.
		context.put("PROVIDER_LABEL", Utils.escape4Json(config.getString("name")));
		context.put("PROVIDER_DISABLED", config.getBoolean("_disabled"));
		context.put("PROVIDER_HIDDEN", config.getBoolean("_hidden"));
		context.put("PROVIDER_PERMISSION", config.getString("_permission"));
		context.put("PROVIDER_ERRORS", convertErrors(config));
		if (flat)
			context.put("WORKSPACE_LABEL", Utils.escape4Json(config.getString("workspaceUrl")));
		
		JsonObject provider = getJsonFromTemplate("/com/ibm/bi/collaboration/resources/provider.instance.json", context);
		// A null or empty template result is logged and dropped, and the remaining providers are
		// still returned.
		if (provider != null && !provider.isEmpty())
		{
			result.add(provider);
		}
		else
		{
			LOGGER.error("Failed to create provider from template.");
		}
	}

	private JsonArray convertErrors(JsonObject config) 
	{
		JsonArray results = new JsonArray();
		// Each error object is reduced to its "code" string; a missing or empty _errors gives an
		// empty array.
		JsonArray errors = config.getArray("_errors");
		if (errors != null && !errors.isEmpty())
		{
			int size = errors.size();
			for (int i=0; i < size; i++)
				results.add(errors.getObject(i).getString("code"));
		}
		return results;
	}

	/**
	 * Package-private and built fresh from the current request on each call.
	 */
	ConfigurationKeys getConfigurationKeys()
	{
		return new ConfigurationKeys(httpServletRequest);
	}

}
