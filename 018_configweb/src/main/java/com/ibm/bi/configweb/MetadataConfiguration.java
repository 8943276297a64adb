package com.ibm.bi.configweb;

import com.ibm.bi.config.IConfiguration;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Service resource representing the run-time Metadata Configuration REST Endpoint.
 * Exposes a REST operation for querying run-time service metadata. Paths included:
 * 
 * API to get the UI configuration parameters for a locale
 * GET /uiDoc
 *
 */
@Path("")
@Api(value = "MetadataConfiguration", description = "Metadata APIs")
public class MetadataConfiguration extends BaseConfigResource {
	private static final Logger LOG = LoggerFactory.getLogger(MetadataConfiguration.class);

	/* zero argument constructor */
	public MetadataConfiguration() {
	}
	
	public MetadataConfiguration(IConfiguration configuration, ConfigAuthentication authentication) {
		super(configuration, authentication);
	}
	
	/**
	 * Get the UI configuration parameters for the current configuration service.
	 * 
	 * @param locale locale of the UI configuration
	 * @param mode currently ignored
	 */
	@GET
	@Path("/uiDoc")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET", value = "getUIDOC", response = Response.class,
	notes = "Get defined UI configuration parameters and the values with a locale specified in query parameter. The mode"
	+ " is ignored as of current implementation.")	
	public Response getUIDOC(@QueryParam("locale") String locale,
			                 @QueryParam("mode") String mode)
	{				
		LOG.debug("processing get of {}", "uiDoc");
		
		// checkPreconditions returns null when the request may go on; any other Response is a
		// precondition failure and is sent back unchanged.
		Response response = checkPreconditions();
		if (response != null)
			{
			LOG.debug("GET preconditions met for {}, reply with {}", "uiDoc", response.getStatus());
			return response; // precondition failure
			}
		
		JsonObject uiDoc = getUIDOCAsJson(locale, mode);
	
		// everything is OK, build the response.
		response = buildResponse(uiDoc);
		LOG.debug("build response for uiDoc, with locale = {}, mode = {}", locale, mode);
		return response;
	}
	
	/**
	 * Retrieve the configurations for UI display as a Json object.
	 * Returns the json object - the caller must transmit to the user.
	 * 
	 * @return The {@link JsonObject} that represents the entity.
	 */
	private JsonObject getUIDOCAsJson(String locale, String mode) 
	{
		
		JsonObject uiDoc = new JsonObject();
		// The same locale goes to getUIDoc and into the key, so the caller always finds the
		// document under the locale it asked for.
		uiDoc.put(locale, metaInst.getUIDoc(locale, configInst));
		return uiDoc;
	}
	
}
