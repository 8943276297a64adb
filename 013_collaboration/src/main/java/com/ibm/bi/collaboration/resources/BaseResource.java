package com.ibm.bi.collaboration.resources;

import com.ibm.bi.collaboration.config.ProviderConfiguratorFactory;
import com.ibm.bi.collaboration.config.dao.CMConfigClient;
import com.ibm.bi.collaboration.config.dao.SoapBridgeClient;
import com.ibm.bi.collaboration.utilities.CollaborationSoapContext;
import com.ibm.bi.collaboration.utilities.CustomStatus;
import com.ibm.bi.collaboration.utilities.TemplatesParser;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.soap.restful.ContentManager;
import com.ibm.bi.soap.services.BiBus;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the collaboration REST resources. Each instance builds its SOAP context, bus and
 * Content Manager wrapper from the injected servlet request.
 */
public abstract class BaseResource extends BIResource
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseResource.class);

	@Inject
	TemplatesParser templatesParser;

	@Inject
	protected ProviderConfiguratorFactory configuratorFactory;

	protected CollaborationSoapContext soapContext;
	
	protected BiBus biBus;
	
	protected ContentManager contentManager;
	
	/**
	 * Runs after injection, so httpServletRequest is already set. Any failure is logged and
	 * rethrown as a 500 response that carries the exception as its entity.
	 */
	@PostConstruct
	public void initialize()
	{
		try
		{
			soapContext = new CollaborationSoapContext(httpServletRequest);
			// The order is required: the bus needs soapContext, and contentManager needs the bus.
			biBus = new BiBus(soapContext,buildBaseURL());
			contentManager = new ContentManager(httpServletRequest, biBus);
		}
		catch (Exception e) 
		{
			LOGGER.error("Failed to initialize CollaborationConfigResource.",e);
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(e).build());
		}
	}

	/**
	 * Builds a Response and places the SOAP context state in it.
	 * 
	 * @param status
	 * @return
	 */
	protected Response buildResponse(Status status)
	{
		return buildResponse(status,null);
	}

	/**
	 * Builds a Response and places the SOAP context state in it.
	 * 
	 * @param status
	 * @param entity
	 * @return
	 */
	protected Response buildResponse(Status status, Object entity)
	{
		// A null status is rejected here rather than passed on to Response.status.
		if (status == null)
			throw new IllegalArgumentException();

		return buildResponse(status.getStatusCode(), entity);
	}

	/**
	 * Builds a Response and places the SOAP context state in it.
	 * 
	 * @param statusCode
	 * @param entity
	 * @return
	 */
	protected Response buildResponse(int statusCode, Object entity)
	{
		Response.ResponseBuilder httpResponse = Response.status(statusCode);

		if (entity != null)
			httpResponse = httpResponse.entity(entity);

		// When a SOAP context exists, its state is saved into the builder before build. Otherwise
		// a plain response is returned.
		return (soapContext != null)
				?soapContext.saveState(httpResponse).build()
				:httpResponse.build();
	}
	
	/**
	 * Builds a CM bulk query JSON object to retrieve required properties.
	 * 
	 * @param cmObjects - a collection of CM object JSON to query. Must contain search path or CM ID
	 * @param queryProperties - properties to query
	 * @param contentManager - CM service
	 * @return
	 */
	protected JsonArray buildCmQuery(Map<String,JsonObject> cmObjects, String[] queryProperties,
									 com.ibm.bi.soap.services.ContentManager contentManager)
	{
		JsonArray bulkQuery = new JsonArray();
		JsonArray properties = new JsonArray(queryProperties);

		// Produces one query request per map entry. An entry without a search path falls back to a
		// storeID path built from the map key, so keys must be CM IDs. For example, key abc gives
		// storeID("abc").
		cmObjects.forEach((id, cmObject) -> {
			String searchPath = cmObject.getString("searchPath");
			if ((searchPath == null) || (searchPath.isEmpty())) // search path is required
				searchPath = "storeID(\"" + id + "\")";

			bulkQuery.add(contentManager.queryRequest(searchPath, properties, null, null));
		});

		return bulkQuery;
	}

	/**
	 * Creates a JSON object from a template and context.
	 * 
	 * @param template
	 * @param context
	 * @return
	 */
	protected JsonObject getJsonFromTemplate(String template, JsonObject context)
	{
		return templatesParser.generateJson(template, context);
	}
	
	/**
	 * Sets the header only when a servlet response was injected; otherwise this does nothing.
	 */
	protected void disableHttpCaching()
	{
		if (httpServletResponse != null)
			httpServletResponse.setHeader("Cache-Control", "no-cache, no-store");
	}

	/**
	 * Returns a new client on each call; callers close it, as the try-with-resources blocks do.
	 */
	protected CMConfigClient getCMConfigClient()
	{
		return new SoapBridgeClient( getContentManager(), getConfiguratorFactory() );
	}

	protected CMConfigClient getCMConfigClient(boolean maskCredentials)
	{
		return new SoapBridgeClient( getContentManager(), getConfiguratorFactory(), maskCredentials );
	}

	protected ContentManager getContentManager()
	{
		return contentManager;
	}

	protected ProviderConfiguratorFactory getConfiguratorFactory()
	{
		return configuratorFactory;
	}

	/**
	 * Never returns null. A load failure becomes a 500 response, and a null configuration becomes
	 * a PROVIDER_CONFIG_ERROR response.
	 */
	protected JsonObject getProviderConfig( String providerId )
	{
		JsonObject providerConfiguration;
		try( CMConfigClient configClient = getCMConfigClient() )
		{
			providerConfiguration = configClient.getProviderConfiguration( providerId );
		}
		catch( Exception ex )
		{
			LOGGER.error("Failed to load collaboration provider configuration from CM. providerId: " + providerId, ex );
			throw new WebApplicationException( Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex).build() );
		}
		if( providerConfiguration == null )
		{
			LOGGER.error("Failed to get provider configuration. providerId: " + providerId );
			throw new WebApplicationException( Response.status(CustomStatus.PROVIDER_CONFIG_ERROR).entity("Failed to get provider configuration.").build() );
		}
		return providerConfiguration;
	}
}
