/*
 * Serves a REST tree of data sources, their connections and their signons, turning each HTTP call
 * into a query, add, update or delete through the inherited cm field and shaping results with the
 * inherited responder. Create and bulk-update bodies are flattened into one JSON array of typed
 * objects, parents ahead of children, each carrying a searchPath that places it under its parent.
 * Signon credentials arrive as a plain credentialsEx map that is encoded into credentials on write
 * and decoded back alongside it on read. Connection apiTokens are encoded on write and returned on
 * read with placeholder strings instead of key values, which a later write swaps back for the
 * stored keys. Only the DELETE, POST and PUT endpoints carry capability filters.
 */
package com.ibm.bi.admin.resources.datasource;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.utils.CredentialHelper;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.ibm.bi.soap.schema.EnumType;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/datasources")
@Api(value = "Data sources", description = "Data sources API")
public class DataSourcesResource extends BaseResource {
	private static final String DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTIONID_SIGNONS_SIGNONID = "/datasources/{dataSourceId:i.+?}/connections/{connectionId:i.+?}/signons/{signonId:i.+?";
	private static final String DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTIONID_SIGNONS = "/datasources/{dataSourceId:i.+?}/connections/{connectionId:i.+?}/signons";
	private static final String DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTION_ID = "/datasources/{dataSourceId:i.+?}/connections/{connectionId:i.+?}";
	private static final String ENDPOINT_PATH_DATASOURCES_ID_CONNECTIONS = "/datasources/{id:i.+?}/connections";
	private static final String ENDPOINT_PATH_DATASOURCES_ID = "/datasources/{id:i.+?}";
	private static final String ENDPOINT_PATH_DATASOURCES = "/datasources";
	private static final String CAPABILITIES_PARAM = "capabilities";

	/**
	 * Placeholder that decryptApiToken sends to clients in place of a stored authKey; when a write
	 * sends it back unchanged, encryptApiToken restores the stored key.
	 */
	private static final String AUTHKEY_ENCODE = "###KEY###";

	/**
	 * Same placeholder role as AUTHKEY_ENCODE, for the secretKey of an apiToken.
	 */
	private static final String SECRETKEY_ENCODE = "###SECRETKEY###";

	private static final Logger LOGGER = LoggerFactory.getLogger(DataSourcesResource.class);

	public DataSourcesResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest)
			throws Exception {
		super(servletRequest, jaxrsRequest);
	}

	DataSourcesResource() {
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation("List data sources")
	public Response listDataSources(
			@ApiParam(value = "Filter data sources based on specified capabilities", required = false, allowMultiple = true, allowableValues = "personalPackages,reporting,repository,atomContentProvider,lobData,webBasedModeling") @QueryParam(CAPABILITIES_PARAM) String capabilitiesForSwagger,
			@QueryParam("fields") FieldsQueryParam fieldsForSwagger) throws Exception {

		// Selects the dataSource children of CAMID(':') with the navigation filter, then narrows
		// them by capability through addCapabilitiesFilter.
		PathBuilder pb = new PathBuilder().camid(":").children("dataSource").navigationFilter();
		addCapabilitiesFilter(pb);

		FieldsQueryParam fields = queryParams.getFields("defaultName,disabled,permissions,owner.defaultName,"
				+ "creationTime,hidden,capabilities,hasChildren");
		EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_DATASOURCES);

		JsonObject result = cm.query(pb.toString(), fields, false, true, endPoint);
		return responder.cmQueryResponse(result, false);
	}

	void addCapabilitiesFilter(PathBuilder pb) {

		String[] caps = { "webBasedModeling" };
		EnumType enumType = (EnumType) getBiBusType("dataSourceCapabilityEnum");
		for (int i = 0; i < caps.length; i++) {
			String fullValue = "http://developer.norbevia.com/ceba/constants/dataSourceCapabilityEnum#" + caps[i];
			if (!enumType.contains(fullValue)) {
				throw new HttpException(400, new Message(MessageKeys.INVALID_FIELD_VALUE, CAPABILITIES_PARAM));
			}
			// Overwrites the slot in place, so after the loop caps holds only full URIs and can be
			// passed straight to oneOf.
			caps[i] = fullValue;
		}

		pb.oneOf("@capabilities", caps);
	}

	@GET
	@Path("/{id:i.+?}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation("Get properties of data source")
	public Response getDataSourceProperties(@PathParam("id") String storeid,
			@QueryParam("fields") FieldsQueryParam fieldsForSwagger) throws Exception {

		FieldsQueryParam fields = queryParams.getFields("defaultName,disabled,defaultDescription,"
				+ "permissions,owner.defaultName,creationTime,hidden,capabilities,"
				+ "closeConnectionCommands,closeSessionCommands,openConnectionCommands,"
				+ "openSessionCommands,hasChildren,searchPath,ancestors");

		// Shares the single-object lookup with listDataSourceConnections, which uses it as an
		// existence check.
		return getDataSourceByStoreId(storeid, fields);
	}

	@DELETE
	@Path("/{id:i.+?}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ICapabilitiesFilter(capabilities = { "canUseDataSourcesTool", "canUseAdministrationPortal" })
	@ApiOperation("Delete data source")
	public Response deleteDataSource(@PathParam("id") String storeID,
			@QueryParam("force") Boolean forceForSwagger,
			@QueryParam("recursive") Boolean recursiveForSwagger) throws Exception {
		EndpointProperty endPoint = new EndpointProperty("DELETE", ENDPOINT_PATH_DATASOURCES_ID);
		Long count = cm.delete(storeID, buildDeleteOptions(), endPoint);
		return responder.cmDeleteResponse(count);
	}

	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@ICapabilitiesFilter(capabilities = { "canUseDataSourcesTool", "canUseAdministrationPortal" })
	@ApiOperation("Create data source")
	public Response addDataSource(@ApiParam(value = "Data source definition") JsonObject data,
			@ApiParam(value = "Action to take when object exists", required = false, allowableValues = "update,replace,fail")  @QueryParam("updateAction") String updateActionForSwager) throws Exception {

		EndpointProperty endPoint = new EndpointProperty("POST", ENDPOINT_PATH_DATASOURCES);

		// _prepareBulkAdd returns the data source at index 0, then each connection followed by its
		// own signons.
		JsonArray items = _prepareBulkAdd(data);

		// The whole array goes to getTrustedCM in one add call under CAMID(':'); only the first
		// result, the data source itself, is returned to the client.
		JsonArray result = getTrustedCM().add("CAMID(':')", items, queryParams.getString("updateAction"), endPoint);
		return responder.cmAddResponse(result.getObject(0));
	}

	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Path("/{id:i.+?}")
	@ICapabilitiesFilter(capabilities = { "canUseDataSourcesTool", "canUseAdministrationPortal" })
	@ApiOperation("Update data source")
	public Response updateDataSource(@PathParam("id") String storeID,
			@ApiParam(value = "Data source definition") JsonObject data) throws Exception {

		EndpointProperty endPoint = new EndpointProperty("PUT", ENDPOINT_PATH_DATASOURCES);

		// \todo: Should a bulk update occur when data contains {"connection":
		// []} ?
		if (data.containsKey("connections")) {
			return _doBulkUpdate(storeID, data);
		} else {
			JsonObject result = cm.update(storeID, "dataSource", data, endPoint);
			return responder.cmUpdateResponse(result);
		}
	}

	/**
	 * Walks the posted connections and their signons, collecting typed updates in one array and
	 * signon delete paths in another, then sends each list in one call. The data source's own
	 * properties in ds are never sent here. Entries are mutated in place: id and signons are
	 * removed before deciding what is left to update.
	 */
	Response _doBulkUpdate(String storeID, JsonObject ds) throws Exception {
		JsonArray updates = new JsonArray();
		ArrayList<String> deletes = new ArrayList<String>();

		List<JsonObject> connections = (List<JsonObject>) ds.get("connections");
		for (JsonObject con : connections) {
			// Removing id first means con.size() below counts only the fields that should change.
			String connection_id = (String) con.remove("id");
			if (connection_id == null) {
				// connection didn't have an id , skip
				continue;
			}

			List<JsonObject> signons = (List) con.remove("signons");
			// A connection that posted nothing but id and signons has no fields left, so it isn't
			// updated itself, though its signons are still processed.
			if (con.size() != 0) {
				con.put("type", "dataSourceConnection");
				con.put("searchPath", PathBuilder.fromId(connection_id));
				updates.add(con);
			}

			// Only a missing signons key triggers the delete of every signon under the connection;
			// an empty signons list deletes nothing and updates nothing.
			if (signons == null) {
				// connection doesn't have any signons , delete any existing
				deletes.add(new PathBuilder().id(connection_id).children("dataSourceSignon").toString());
				continue;
			} else {
				// process signons
				for (JsonObject signon : signons) {
					String signon_id = (String) signon.remove("id");
					if (signon_id == null) {
						// ignore signons without id
						// \todo: support for daisychaining new signons
						continue;
					}
					if (signon.size() == 0) {
						// contains only id, nothing to update
						continue;
					}
					signon.put("type", "dataSourceSignon");
					signon.put("searchPath", PathBuilder.fromId(signon_id));
					// Credentials are encoded and consumers set before the signon is queued;
					// _addSignonConsumers overwrites any consumers the client sent with the
					// Everyone group.
					_transformSignonCredentials(signon);

					_addSignonConsumers(signon);

					updates.add(signon);
				}
			}
		}
		
		
		EndpointProperty endPoint = new EndpointProperty("_doBulkUpdate", "DataSourcesResource.java");
		// Each store call is skipped when its list is empty, so a body whose entries all lack ids
		// makes no calls; updates are always sent before deletes.
		if (updates.size() != 0) {
			cm.update(updates, endPoint);
		}

		if (deletes.size() != 0) {
			cm.delete(deletes, true, true, endPoint);
		}

		// Returns 204 with no entity, after passing the builder through saveState of the bus
		// context.
		return biBus.getContext().saveState(Response.noContent()).build();
	}

	/**
	 * Sets consumers to a one-item array holding the Everyone group by search path, replacing any
	 * consumers value already in the signon.
	 */
	void _addSignonConsumers(JsonObject signon) {
		JsonObject everyone = new JsonObject();
		everyone.put("type", "group");
		everyone.put("searchPath", "CAMID(\"::Everyone\")");

		JsonArray consumers = new JsonArray();
		consumers.add(everyone);

		signon.put("consumers", consumers);
	}

	JsonArray _prepareBulkAdd(JsonObject data) {
		JsonArray result = new JsonArray();

		PathBuilder pb = new PathBuilder().camid(":");

		JsonArray connections = (JsonArray) data.remove("connections");
		data.put("type", "dataSource");
		data.put("capabilities", new JsonArray(new Object[] { "http://developer.norbevia.com/ceba/constants/dataSourceCapabilityEnum#webBasedModeling" }));

		result.add(data);

		if (connections != null) {
			// Children are placed by a name-based path, so a name is required only when
			// connections are present; without defaultName or any name entry the request fails
			// with 400.
			String name = _getName(data);
			if (name == null) {
				throw new AdminException(Response.Status.BAD_REQUEST);
			}

			pb.children("dataSource").equalsTo("@name", name);
			String path = pb.toString();

			for (Object obj : connections) {
				JsonObject con = (JsonObject) obj;
				// _massageConnectionData then appends this connection ahead of its signons.
				con.put("searchPath", path);
				result.addAll(_massageConnectionData(con, path));
			}
		}

		return result;
	}

	void _addDefaultDataSourcePolicies(JsonObject ds) {
		JsonArray policies = new JsonArray();
		policies.add(createPolicy("CAMID(\":Directory Administrators\")", "rwxtp"));
		ds.put("policies", policies);
	}

	/**
	 * Returns defaultName when present, otherwise the first value the name map yields, otherwise
	 * null. For a body with no defaultName and name {"en":"Sales"} the result is Sales; a
	 * non-string first value throws ClassCastException.
	 */
	String _getName(JsonObject obj) {
		String v = obj.getString("defaultName");
		if (v == null) {
			JsonObject names = obj.getObject("name");
			if (names != null) {
				for (Object name : names.values()) {
					v = (String) name;
					break;
				}
			}
		}

		return v;
	}

	JsonArray _massageConnectionData(JsonObject con, String parentPath) {
		JsonArray result = new JsonArray();

		con.put("type", "dataSourceConnection");
		result.add(con);

		JsonArray signons = (JsonArray) con.remove("signons");
		if (signons != null) {
			String name = _getName(con);
			if (name == null) {
				throw new AdminException(Response.Status.BAD_REQUEST);
			}

			PathBuilder pb = new PathBuilder(parentPath);
			pb.children("dataSourceConnection").equalsTo("@name", name);
			String path = pb.toString();

			for (Object obj : signons) {
				JsonObject signon = (JsonObject) obj;
				signon.put("searchPath", path);
				signon.put("type", "dataSourceSignon");
				// Same order as in _doBulkUpdate: encode credentials, then overwrite consumers
				// with the Everyone group.
				_transformSignonCredentials(signon);
				_addSignonConsumers(signon);
				result.add(signon);
			}
		}

		return result;
	}

	/**
	 * Replaces a plain credentialsEx map with its encoded string under credentials. With no
	 * credentialsEx the map is left unchanged, so a credentials string already present is kept.
	 */
	void _transformSignonCredentials(Map<String, Object> signon) {
		Map<String, Object> cred = (Map<String, Object>) signon.remove("credentialsEx");
		if (cred != null) {
			String credentials = CredentialHelper.encode(cred);
			signon.put("credentials", credentials);
		}
	}

	/**
	 * Replaces the contents of result with the first element of its data array, in place so a
	 * Response holding result sees the change. item is read before clear, so clearing result
	 * doesn't empty it. If the lookup throws for any reason, the exception is logged at debug
	 * level and result ends up empty.
	 */
	void _unpackData(JsonObject result) {
		JsonObject item = new JsonObject();
		try {
			item = result.getArray("data").getObject(0);
		} catch (Exception ignore) {
			LOGGER.debug(ignore.getMessage(), ignore);
		}

		result.clear();
		result.putAll(item);
	}

	@GET
	@Path("/{id:i.+?}/connections")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation("List data source connections")
	public Response listDataSourceConnections(@PathParam("id") String storeid,
			@QueryParam("fields") FieldsQueryParam fieldsForSwagger) throws Exception {

		// Looks up the parent data source first; any non-200 status is returned as is, so an
		// unknown id yields the parent's error instead of an empty list.
		FieldsQueryParam parentFields = new FieldsQueryParam(null, null, true);
		Response findParentResponse = getDataSourceByStoreId(storeid, parentFields);
		if (findParentResponse.getStatus() != Response.Status.OK.getStatusCode()) {
			logger.debug("\n#listDataSourceConnections:\n" + ":findParentResponse.getStatusInfo()={}",
					findParentResponse.getStatusInfo());
			return findParentResponse;
		}

		FieldsQueryParam fields = queryParams.getFields("defaultName,disabled,hidden,modificationTime,"
				+ "permissions,owner.defaultName,connectionString");

		// Connections are then listed as dataSourceConnection children of the same store id, with
		// the navigation filter.
		PathBuilder pb = new PathBuilder().id(storeid).children("dataSourceConnection").navigationFilter();

		EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_DATASOURCES_ID_CONNECTIONS);

		JsonObject result = cm.query(pb.toString(), fields, false, true, endPoint);
		return responder.cmQueryResponse(result, false);
	}

	 
	@POST
	@Path("/{id:i.+?}/connections")
	@Consumes({ MediaType.APPLICATION_JSON })
	@ICapabilitiesFilter(capabilities = { "canUseDataSourcesTool", "canUseAdministrationPortal" })
	@ApiOperation("Create data source connection")
	public Response addDataSourceConnection(@PathParam("id") String id,
			@ApiParam(value = "Data source connection definition") JsonObject data, @ApiParam(value = "Action to take when object exists", required = false, allowableValues = "update,replace,fail")  @QueryParam("updateAction") String updateActionForSwager) throws Exception {

		EndpointProperty endPoint = new EndpointProperty("POST", ENDPOINT_PATH_DATASOURCES_ID_CONNECTIONS);
		// Must run before the add so the posted apiToken object is stored as an encoded string,
		// with any placeholders swapped back for stored keys.
		encryptApiToken(data);
		JsonObject result = cm.add(PathBuilder.fromId(id), "dataSourceConnection", data, queryParams.getString("updateAction"), endPoint);
		return responder.cmAddResponse(result);
	}

	@GET
	@Path("/{dataSourceId:i.+?}/connections/{connectionId:i.+?}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation("Get properties of data source connection")
	public Response getDataSourceConnectionProperties(@PathParam("dataSourceId") String dataSourceId,
			@PathParam("connectionId") String connectionId,
			@QueryParam("fields") FieldsQueryParam fieldsForSwagger) throws Exception {

		String path = PathBuilder.fromId(connectionId);
		FieldsQueryParam fields = queryParams.getFields("defaultName,disabled,defaultDescription,"
				+ "permissions,owner.defaultName,hasChildren,creationTime,"
				+ "hidden,closeConnectionCommands,closeSessionCommands,"
				+ "connectionString,openConnectionCommands,openSessionCommands,"
				+ "apiToken,credentialNamespaces,isolationLevel,ancestors,"
				+ "searchPath,gatewayDestination,secureKey");

		EndpointProperty endPoint = new EndpointProperty("GET", DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTION_ID);
		JsonObject result = cm.query(path, fields, false, false, endPoint);
		Response r = responder.cmQueryResponse(result, true);
		// Patches the entity in place after the Response is built: the data array is flattened
		// into the entity and the encoded apiToken is swapped for the placeholder view.
		_patchGetDataSourceConnectionResult((JsonObject) r.getEntity());
		return r;
	}

	@DELETE
	@Path("/{dataSourceId:i.+?}/connections/{connectionId:i.+?}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ICapabilitiesFilter(capabilities = { "canUseDataSourcesTool", "canUseAdministrationPortal" })
	@ApiOperation("Delete data source connection")
	public Response deleteDataSourceConnection(@PathParam("dataSourceId") String dataSourceId,
			@PathParam("connectionId") String connectionId,
			@QueryParam("force") Boolean forceForSwagger,
			@QueryParam("recursive") Boolean recursiveForSwagger) throws Exception {

		EndpointProperty endPoint = new EndpointProperty("DELETE", DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTION_ID);
		Long count = cm.delete(connectionId, buildDeleteOptions(), endPoint);
		return responder.cmDeleteResponse(count);
	}

	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Path("/{dataSourceId:i.+?}/connections/{connectionId:i.+?}")
	@ICapabilitiesFilter(capabilities = { "canUseDataSourcesTool", "canUseAdministrationPortal" })
	@ApiOperation("Update data source connection")
	public Response updateDataSourceConnection(@PathParam("dataSourceId") String dataSourceId,
			@PathParam("connectionId") String connectionId,
			@ApiParam(value = "Data source connection definition") JsonObject data) throws Exception {

		EndpointProperty endPoint = new EndpointProperty("PUT", DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTION_ID);
		// Placeholders that a client echoes back from a GET are turned back into the stored keys
		// here before the update.
		encryptApiToken(data);
		JsonObject result = cm.update(connectionId, "dataSourceConnection", data, endPoint);
		return responder.cmUpdateResponse(result);
	}

	/**
	 * A null entity is left untouched; otherwise the order matters, since decryptApiToken reads
	 * apiToken from the already flattened object.
	 */
	void _patchGetDataSourceConnectionResult(JsonObject result) throws Exception {
		if (result == null) {
			return;
		}

		_unpackData(result);

		decryptApiToken(result);
	}

	@GET
	@Path("/{dataSourceId:i.+?}/connections/{connectionId:i.+?}/signons")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation("List data source signons")
	public Response listDataSourceSignons(@PathParam("dataSourceId") String dataSourceId,
			@PathParam("connectionId") String connectionId,
			@QueryParam("fields") FieldsQueryParam fieldsForSwagger) throws Exception {

		// Signons are selected as dataSourceSignon children of the connection id; nav_filter
		// chooses between the navigation filter and an allPermissions read condition.
		PathBuilder pb = new PathBuilder().id(connectionId).children("dataSourceSignon");

		if (queryParams.getBoolean("nav_filter")) {
			pb.navigationFilter();
		} else {
			pb.allPermissions("read");
		}

		FieldsQueryParam fields = queryParams.getFields("defaultName,disabled,hidden,modificationTime,"
				+ "permissions,owner.defaultName,policies,capabilities,consumers,hasChildren,"
				+ "credentials,searchPath,ancestors");

		// Asks for defaultName, searchPath and storeID of the referenced consumers, only when
		// consumers is among the requested fields.
		addConumserRefProps(fields);

		EndpointProperty endPoint = new EndpointProperty("GET", DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTIONID_SIGNONS);
		JsonObject result = cm.query(pb.toString(), fields, false, true, endPoint);
		// Adds a decoded credentialsEx beside each signon's encoded credentials before the
		// response is built, so both forms reach the client.
		_patchListDataSourcesSignons((JsonArray) result.get("objects"));
		return responder.cmQueryResponse(result, false);
	}

	private static void addConumserRefProps(FieldsQueryParam fields) {
		if (fields.hasProperty("consumers")) {
			JsonArray propValues = new JsonArray();

			propValues.add("defaultName");
			propValues.add("searchPath");
			propValues.add("storeID");
			fields.addRefProp("consumers", propValues);
		}
	}

	@GET
	@Path("/{dataSourceId:i.+?}/connections/{connectionId:i.+?}/signons/{signonId:i.+?}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ApiOperation("List data source signons")
	public Response getDataSourceSignonProperties(@PathParam("dataSourceId") String dataSourceId,
			@PathParam("connectionId") String connectionId,
			@PathParam("signonId") String signonId,
			@QueryParam("fields") FieldsQueryParam fieldsForSwagger) throws Exception {

		String path = PathBuilder.fromId(signonId);

		FieldsQueryParam fields = queryParams.getFields("defaultName,disabled,hidden,"
				+ "modificationTime,permissions,owner.defaultName,consumers,credentials,policies");

		EndpointProperty endPoint = new EndpointProperty("GET", DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTIONID_SIGNONS_SIGNONID);
		JsonObject result = cm.query(path, fields, false, true, endPoint);
		Response r = responder.cmQueryResponse(result, true);
		// _decryptCredentials adds credentialsEx alongside the encoded credentials after the data
		// array is flattened.
		_patchGetDataSourceSignonResult((JsonObject) r.getEntity());
		return r;
	}

	@DELETE
	@Path("/{dataSourceId:i.+?}/connections/{connectionId:i.+?}/signons/{signonId:i.+?}")
	@Produces({ MediaType.APPLICATION_JSON })
	@ICapabilitiesFilter(capabilities = { "canUseDataSourcesTool", "canUseAdministrationPortal" })
	@ApiOperation("Delete data source signon")
	public Response deleteDataSourceSignon(@PathParam("dataSourceId") String dataSourceId,
			@PathParam("connectionId") String connectionId,
			@PathParam("signonId") String signonId,
			@QueryParam("force") Boolean forceForSwagger) throws Exception {

		EndpointProperty endPoint = new EndpointProperty("DELETE", DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTIONID_SIGNONS_SIGNONID);
		Long count = cm.delete(signonId, buildDeleteOptions(), endPoint);
		return responder.cmDeleteResponse(count);
	}

	@POST
	@Path("/{dataSourceId:i.+?}/connections/{connectionId:i.+?}/signons")
	@Consumes({ MediaType.APPLICATION_JSON })
	@ICapabilitiesFilter(capabilities = { "canUseDataSourcesTool", "canUseAdministrationPortal" })
	@ApiOperation("Create data source signon")
	public Response addDataSourceSignon(@PathParam("dataSourceId") String dataSourceId,
			@PathParam("connectionId") String connectionId,
			@ApiParam(value = "Data source signon definition") JsonObject data,
			@ApiParam(value = "Action to take when object exists", required = false, allowableValues = "update,replace,fail")  @QueryParam("updateAction") String updateActionForSwager) throws Exception {

		// credentialsEx is turned into credentials only when no credentials string was sent; a
		// sent credentials string takes priority.
		String storedCred = (String) data.get("credentials");
		if (storedCred == null) {
			_transformSignonCredentials(data);
		}

		// Unlike the bulk add and bulk update paths, consumers sent by the client are kept; the
		// Everyone group is added only when none are given.
		if (! data.containsKey("consumers")) {
			_addSignonConsumers(data);
		}

		EndpointProperty endPoint = new EndpointProperty("POST", DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTIONID_SIGNONS);
		JsonObject result = cm.add(PathBuilder.fromId(connectionId), "dataSourceSignon", data, queryParams.getString("updateAction"), endPoint);
		return responder.cmAddResponse(result);
	}

	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Path("/{dataSourceId:i.+?}/connections/{connectionId:i.+?}/signons/{signonId}")
	@ICapabilitiesFilter(capabilities = { "canUseDataSourcesTool", "canUseAdministrationPortal" })
	@ApiOperation("Update data source signon")
	public Response updateDataSourceSignon(@PathParam("dataSourceId") String dataSourceId,
			@PathParam("connectionId") String connectionId,
			@PathParam("signonId") String signonId,
			@ApiParam(value = "Data source connection definition") JsonObject data) throws Exception {

		// Encodes any sent credentialsEx over a credentials string in the same body, and leaves
		// consumers as sent.
		_transformSignonCredentials(data);

		// \todo: add everyone consumer?

		EndpointProperty endPoint = new EndpointProperty("PUT", DATASOURCES_DATASOURCEID_CONNECTIONS_CONNECTIONID_SIGNONS_SIGNONID);
		JsonObject result = cm.update(signonId, "dataSourceSignon", data, endPoint);
		return responder.cmUpdateResponse(result);
	}

	void _patchGetDataSourceSignonResult(JsonObject result) throws Exception {
		if (result == null) {
			return;
		}

		_unpackData(result);

		_decryptCredentials(result);
	}

	/**
	 * Applies one posted key to apiToken in place. A null value leaves apiToken unchanged; an
	 * empty string sets the key to null; the placeholder is swapped for the stored original, or
	 * the key is removed if none was stored; any other value stays as the new key. For example,
	 * authKey equal to AUTHKEY_ENCODE with a stored authKey k1 becomes k1.
	 */
	void updateKeys(JsonObject apiToken, String newKeyValue, String keyToUpdate, String origKeyValue,
			String encodedKey) {
		if (newKeyValue != null) {
			if (StringUtils.isEmpty(newKeyValue)) {
				apiToken.set((keyToUpdate), null);
			} else if (StringUtils.equals(newKeyValue, encodedKey)) {
				if (origKeyValue != null) {
					apiToken.set(keyToUpdate, origKeyValue);
				} else {
					apiToken.remove(keyToUpdate);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	void encryptApiToken(JsonObject data) {
		Object apiEncodedToken;
		JsonObject credentials;
		JsonObject decodedCreds;
		JsonObject apiToken = (JsonObject) data.remove("apiToken");

		if (apiToken != null) {
			apiEncodedToken = apiToken.remove("apiTokenEncoded");
			String origAuthKey = null;
			String origSecretKey = null;
			if (apiEncodedToken != null) {
				// Keys are read from the credential member of the decoded token; when it is
				// missing both originals stay null, so any echoed placeholder is removed rather
				// than restored.
				decodedCreds = CredentialHelper.decode((String) apiEncodedToken, false);
				credentials = decodedCreds.getObject("credential");
				if (credentials != null) {
					origAuthKey = credentials.getString("authKey");
					origSecretKey = credentials.getString("secretKey");
				}
			}

			String authKey = apiToken.getString("authKey");
			String secretKey = apiToken.getString("secretKey");
			updateKeys(apiToken, authKey, "authKey", origAuthKey, AUTHKEY_ENCODE);
			updateKeys(apiToken, secretKey, "secretKey", origSecretKey, SECRETKEY_ENCODE);
			if (apiToken.get("authKey") == null && apiToken.get("secretKey") == null) {
				data.put("apiToken", null);
			} else {
				data.put("apiToken", CredentialHelper.encode(apiToken));
			}
		}

	}

	/**
	 * Reverses encryptApiToken for reads. The stored string is decoded only to see which keys are
	 * set; the client gets an object with the encoded string as apiTokenEncoded plus a placeholder
	 * for each non-empty key, never the key values. If the decoded token has no credential member,
	 * apiToken is dropped from the result.
	 */
	void decryptApiToken(JsonObject result) {
		String apiObj = (String) result.remove("apiToken");
		if (apiObj != null) {
			JsonObject keyCreds = new JsonObject();
			JsonObject decodedCreds = CredentialHelper.decode(apiObj, false);
			JsonObject credentials = decodedCreds.getObject("credential");
			if (credentials != null) {
				keyCreds.put("apiTokenEncoded", apiObj);
				String authKey = credentials.getString("authKey");
				if (authKey != null && !StringUtils.isEmpty(authKey)) {
					keyCreds.put("authKey", AUTHKEY_ENCODE);
				}

				String secretKey = credentials.getString("secretKey");
				if (secretKey != null && !StringUtils.isEmpty(secretKey)) {
					keyCreds.put("secretKey", SECRETKEY_ENCODE);
				}

				result.put("apiToken", keyCreds);
			}
		}
	}

	/**
	 * Adds credentialsEx holding the credential member of the decoded credentials string; a null
	 * or empty string leaves the object unchanged.
	 */
	void _decryptCredentials(JsonObject obj) {
		String cred = obj.getString("credentials");
		if ((cred == null) || (cred.length() == 0)) {
			return;
		}

		JsonObject credentials = CredentialHelper.decode(cred);
		obj.put("credentialsEx", credentials.get("credential"));
	}

	/**
	 * Decodes credentials for each listed signon in place; an empty array returns at once.
	 */
	void _patchListDataSourcesSignons(JsonArray objects) {
		if (objects.isEmpty()) {
			return;
		}

		for (Object obj : objects) {
			_decryptCredentials((JsonObject) obj);
		}
	}

	/**
	 * Looks up one data source by its store id and returns the response built in single-object
	 * mode; callers inspect its status or return it directly.
	 */
	private Response getDataSourceByStoreId(String storeid, FieldsQueryParam fields) throws Exception {
		String path = PathBuilder.fromId(storeid);
		
		EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_DATASOURCES_ID);
		JsonObject result = cm.query(path, fields, false, false, endPoint);
		return responder.cmQueryResponse(result, true);
	}
}
