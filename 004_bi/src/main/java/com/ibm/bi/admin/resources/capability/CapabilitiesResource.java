/*
 * Serves the capability REST endpoints: listing the capabilities the caller may access, reading
 * one capability's properties, and updating one. Reads and writes go through the inherited cm and
 * responder helpers, with queryParams supplying request options. Each call is tagged with an
 * EndpointProperty naming its HTTP method and path. The list call also fetches the
 * Admin.hiddenCapabilities configuration through a CA REST client and drops any listed capability
 * before responding. Request state comes either from the injecting constructor or, after the
 * no-argument constructor, from updateCapabilitiesResource.
 */
package com.ibm.bi.admin.resources.capability;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for Capabilities API that supports GET and PUT APIs.
 * 
 */
@Path("/capabilities")
@Api(value = "Capabilities", description = "Manage capabilities")
public class CapabilitiesResource extends BaseResource {
	private static final Logger LOG = LoggerFactory.getLogger(CapabilitiesResource.class);
	/**
	 * Relative URL asking the configuration service for the single key Admin.hiddenCapabilities,
	 * whose value is read as a comma-separated list of capability names.
	 */
	protected static final String CONFIG_HIDDEN_CAPABILITIES =  "/bi/v1/configuration/keys?keys=Admin.hiddenCapabilities";
	/**
	 * Selects every object beneath /capability on which the caller holds at least one of read,
	 * write, execute, traverse or setPolicy permission, limited to objects whose shown attribute
	 * is true.
	 */
	private static final String getCapabilitiesSearchPath = "/capability"
			+ "/descendant::*[permission(\"read\") or permission(\"write\")"
			+ " or permission(\"execute\") or permission(\"traverse\") or"
			+ " permission(\"setPolicy\")][@shown='true']";

	public  CapabilitiesResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception {
	    super(servletRequest,jaxrsRequest);
	}
	
	/**
	 * Creates the resource without request context; updateCapabilitiesResource supplies the
	 * servlet and JAX-RS requests afterwards through the base class.
	 */
	public CapabilitiesResource() {
    }

	public void updateCapabilitiesResource(HttpServletRequest servletRequest, Request jaxrsRequest) throws Exception {
		updateBaseResource(servletRequest,jaxrsRequest);
	}

	/**
	 * Endpoint path recorded in the EndpointProperty for the list call; the ID variant below
	 * serves the single-object calls.
	 */
	private final String ENDPOINT_PATH_CAPABILITIES =	"/capabilities";
	//id:[ix.].+? only matches ids whose first character is 'i', 'x' or '.'
	private final String ENDPOINT_PATH_CAPABILITIES_ID = "/capabilities/{id:[ix.].+?}";
	
	/**
	 * Get all capabilities for the current user
	 * 
	 * @return JAX-RS Response, JsonObject entity, application/json mediatype
	 * @throws Exception
	 * 
	 */
	
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Returns list of capabilities")
	public Response getCapabilities(@QueryParam("fields") FieldsQueryParam fieldsForSwagger ) throws Exception {
		// The fields query parameter is not used here: the returned properties are always this
		// fixed list, which includes userCapability so hidden entries can be filtered by name.
		FieldsQueryParam fields = new FieldsQueryParam("userCapability,parent.userCapability,defaultName,disabled,hidden,"
				+ "iconURI,permissions,searchPath",null);
		final EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_CAPABILITIES);
		JsonObject result = cm.query(getCapabilitiesSearchPath, fields,
				false, true, endPoint);
		// Filtering happens after the query, so the hidden-capabilities configuration is fetched
		// on every list request.
		JsonObject updatedResult =  removeHiddenCapabilities(result);
		return responder.cmQueryResponse(updatedResult, false);
	}
	
	/**
	 * Get properties of capability by storeId
	 * 
	 * @param storeID
	 *            Store ID
	 * @param fieldsForSwagger
	 *             Query parameter.
	 * @param schemaInfoForSwagger
	 *            Boolean value indicates if schema type info is returned
	 *            along.
	 * @return JAX-RS Response, JsonObject entity, application/json mediatype
	 * @throws Exception
	 * 
	 */
	
	@GET
	@Path("/{id:[ix.].+?}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Returns properties of specified capability")
	public Response getObjectProperties(@PathParam("id") String storeID, 
			@QueryParam("fields") FieldsQueryParam fieldsForSwagger,
		 	@QueryParam("schemaInfo") Boolean schemaInfoForSwagger) throws Exception {

		String path = PathBuilder.fromId(storeID);
		// Requested fields come from the fields query parameter, defaulting to userCapability,
		// defaultName and policies; the annotated method parameters are not read, and the values
		// are taken through queryParams instead.
		FieldsQueryParam fields = queryParams.getFields("userCapability,defaultName,policies");
		addPoliciesRefProps(fields);
		final EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_CAPABILITIES_ID);
		// schemaInfo is likewise read from queryParams rather than from the Boolean parameter.
		JsonObject result = cm.query(path, fields,
				queryParams.getBoolean("schemaInfo"), true, endPoint);

		return responder.cmQueryResponse(result, true);
	}


	/**
	 * Update properties of capability by storeId 
	 * 
	 * @param data
	 *            JsonObject entity data, update content.
	 * @param storeID
	 *            Store ID
	 * @return JAX-RS Response, JsonObject entity, application/json mediatype
	 * @throws Exception
	 */
	@PUT
	@Path("/{id:[ix.].+?}")
	@Consumes({MediaType.APPLICATION_JSON })
	@ApiOperation(value = "Update properties of capability")
	public Response updateObject(@ApiParam(value = "Object definition.") JsonObject data,
			@PathParam("id") String storeID) throws Exception {
		// The type given in the request body is passed to the update together with the path id; a
		// null body fails here with a NullPointerException.
		String newType = data.getString("type");
		
		final EndpointProperty endPoint = new EndpointProperty("PUT", ENDPOINT_PATH_CAPABILITIES_ID);
		JsonObject result = cm.update(storeID, newType, data, endPoint);
		
		return responder.cmUpdateResponse(result);
	}
	
	private static void addPoliciesRefProps(FieldsQueryParam fields) {
		// When policies is among the requested fields, each referenced policy is returned with its
		// defaultName and searchPath.
		if (fields.hasProperty("policies")) {
			JsonArray propValues = new JsonArray();
			propValues.add("defaultName");
			propValues.add("searchPath");
			fields.addRefProp("policies", propValues);
		}
	}
	
	@SuppressWarnings("boxing")
	private JsonObject removeHiddenCapabilities(JsonObject cmResult) {
		// An empty string, whether configured or produced by a failed lookup, returns the query
		// result untouched.
		final String hiddenCapabilities = getHiddenCapabilities();
		if (hiddenCapabilities.isEmpty())
			return cmResult;
		
		// Splits on commas and strips whitespace around each comma: "a , b,c" gives a, b and c,
		// but whitespace at the very start or end of the whole value is kept.
		final List<String> listOfhiddenCapabilities = Arrays.asList(hiddenCapabilities.split("\\s*,\\s*"));

		final JsonArray data = new JsonArray();
		// Expects the query result to hold an objects array whose entries are JsonObjects, or the
		// cast below throws.
		final JsonArray objects = cmResult.getArray("objects");
		for (int i=0; i<objects.size(); i++) {
			JsonObject object = (JsonObject) objects.get(i);
			final String capability = object.getString("userCapability");
			// Matching is exact, case-sensitive string equality against the configured names.
			if (! listOfhiddenCapabilities.contains(capability))
				data.add(object);
		}
		
		// The filtered response carries only objects and a cacheValidator of NOT_SUPPORTED; any
		// other top-level keys of the query result are not copied.
		final JsonObject result = new JsonObject();
		result.put("objects", data);
		result.put("cacheValidator","NOT_SUPPORTED");
		return result;
	}
	
	/**
	 * Returns the configured value, or an empty string when the response is null or empty or any
	 * exception occurs, so a configuration outage lists every capability instead of failing the
	 * request.
	 */
	private String getHiddenCapabilities() {
		// try-with-resources closes the client on every path, including the early return inside
		// the else branch.
		try (RESTClient client = this.getCARESTClient()) {
			final JsonObject resp = client.getResourceAsJson(CONFIG_HIDDEN_CAPABILITIES, MediaType.APPLICATION_JSON);
			if (resp == null || resp.isEmpty()) {
				LOG.info("getHiddenCapabilities() - hidden capabilities list returned from "+CONFIG_HIDDEN_CAPABILITIES+" is empty.");
			} else {
				LOG.debug("getHiddenCapabilities() - retrieving hidden capabilities via "+CONFIG_HIDDEN_CAPABILITIES+": {}", resp);
				return resp.getString("Admin.hiddenCapabilities");
			}
		} catch (Exception e) {
			LOG.error("getHiddenCapabilities() - Unable to get hidden capabilities list via "+CONFIG_HIDDEN_CAPABILITIES+" with exception: {}", e);
		}		
		return "";
	}
	
}
