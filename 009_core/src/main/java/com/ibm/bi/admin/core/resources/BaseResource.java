package com.ibm.bi.admin.core.resources;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.utils.Identity;
import com.ibm.bi.admin.core.utils.QueryParams;
import com.ibm.bi.admin.crypto.utilities.TrustedContext;
import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapException;
import com.ibm.bi.soap.services.SoapTransportFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides functionality common across top-level REST resources
 */
public class BaseResource extends BIResource {

	/**
	 * The logger for this resource
	 */
	protected static final Logger logger = LoggerFactory.getLogger(BaseResource.class);
	private static final String ADM_TENANT_REST = "ADM-TENANT-REST";
	/**
	 * Provides an abstraction of the raw HTTP request
	 */
	protected Request request;
	/**
	 * Acts as a conduit for requests to CAFW services
	 */
	protected BiBus biBus;
	/**
	 * Acts as a conduit for requests to CAFW services with a trusted context
	 */
	protected BiBus trustedBiBus;
	/**
	 * Acts as a conduit for requests to the CMService
	 */
	protected ContentManager cm;
	/**
	 * Acts as a conduit for requests to the SACAMService
	 */
	protected SaCamService saCam;
	/**
	 * Provides handling of response messages
	 */
	protected Responder responder;
	/**
	 * Provides handling of query parameters
	 */
	protected QueryParams queryParams;
	/**
	 * Provides access to information regarding the requesting user's capabilities and permissions
	 */
	protected UserCapabilities userCapabilities = null;

	private Identity identity;

	private String trustedTenantID;

	/**
	 * Returns null instead of throwing when the text cannot be parsed, so the static initializer
	 * below never fails; the parse error is only logged at debug level.
	 */
	private static JsonObject parseJson(String jsonStr) {
		try {
			return JsonObject.parseString(jsonStr, false);
		} catch (IOException e) {
			logger.debug(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Keys are single letters: lowercase grants read, write, execute, traverse or setPolicy, and
	 * the matching uppercase letter denies the same permission.
	 */
	private static final JsonObject permissionsMap = parseJson(
			"{r: {name:read, access:grant},w: {name:write, access:grant},x: {name:execute, access:grant},t: {name:traverse, access:grant},p: {name:setPolicy, access:grant},R: {name:read, access:deny},W: {name:write, access:deny},X: {name:execute, access:deny},T: {name:traverse, access:deny},P: {name:setPolicy, access:deny}}");

	public BaseResource(HttpServletRequest request, Request rsRequest) throws Exception {
		this.httpServletRequest = request;
		this.request = rsRequest;

		// One context is shared by the bus and the responder; cm and saCam are built after biBus
		// because both wrap it.
		SoapContext context = new SoapContext(request);
		this.biBus = new BiBus(SoapTransportFactory.getInstance().create(), context, buildBaseURL());
		this.cm = new ContentManager(request, biBus);
		this.saCam = new SaCamService(request, this.biBus);
		this.responder = new Responder(context, rsRequest);
		this.queryParams = new QueryParams(this.httpServletRequest);
	}

	public BaseResource() {
		// no impl
	}

	/**
	 * Updates the basic info of BaseResource for a new request.
	 */
	public void updateBaseResource(HttpServletRequest request, Request rsRequest) throws Exception {
		this.httpServletRequest = request;
		this.request = rsRequest;

		SoapContext context = new SoapContext(request);
		this.biBus = new BiBus(SoapTransportFactory.getInstance().create(), context, buildBaseURL());
		this.cm = new ContentManager(request, biBus);
		this.saCam = new SaCamService(request, this.biBus);
		this.responder = new Responder(context, rsRequest);
		this.queryParams = new QueryParams(this.httpServletRequest);
		this.trustedBiBus = null;
		this.identity = null;
	}

	/**
	 * Builds a connection to the CABUS using a Trusted context.
	 * 
	 * @param tenantID
	 *            target for the trusted context
	 * @return connection to the CABUS using a Trusted context
	 */
	protected BiBus getTrustedBiBus(String tenantID) throws Exception {
		// The bus is cached per instance and rebuilt whenever a different tenantID is requested.
		if (this.trustedBiBus == null || !StringUtils.equals(this.trustedTenantID, tenantID)) {
			SoapContext context = new TrustedContext(this.httpServletRequest, tenantID);
			this.trustedBiBus = new BiBus(SoapTransportFactory.getInstance().create(), context, buildBaseURL());
			this.trustedTenantID = tenantID;
		}
		return this.trustedBiBus;
	}

	/**
	 * Builds a connection to the CAFW CMService with a trusted context.
	 * 
	 * @return connection to the CAFW CMService with a trusted context
	 */
	protected ContentManager getTrustedCM() throws Exception {
		// Passes a null tenant, so a bus cached for another tenant is not reused here.
		return new ContentManager(this.httpServletRequest, this.getTrustedBiBus(null));
	}

	/**
	 * Builds a connection to the CAFW CMService with a trusted context for tenant-specific operations.
	 * 
	 * @return connection to the CAFW CMService with a trusted context for tenant-specific operations
	 */
	protected ContentManager getTrustedCMForTenantOperations() throws Exception {
		return new ContentManager(this.httpServletRequest, this.getTrustedBiBus(ADM_TENANT_REST));
	}

	/**
	 * Obtains an object of type {@link Type} via its string representation
	 * 
	 * @param name
	 *            object type string
	 * @return the {@link Type} corresponding to the string provided
	 */
	public Type getBiBusType(String name) {
		return BiBus.getTypeLibrary().getSchemaByName("bus").getType(name);
	}

	/**
	 * Creates delete options using query parameters provided in the request
	 * 
	 * @return JsonObject with the deletion options
	 */
	public JsonObject buildDeleteOptions() {
		JsonObject result = new JsonObject();
		// An absent force or recursive parameter defaults to true.
		result.put("force", queryParams.getBoolean("force", true));
		result.put("recursive", queryParams.getBoolean("recursive", true));
		return result;
	}

	/**
	 * Creates add options using a string value provided as an argument
	 * 
	 * @param collisionAction
	 *            a collision action value
	 * 
	 * @return JsonObject with the updated add options
	 */
	public JsonObject buildAddOptions(String collisionAction) {

		// Stays null when no collision action is given, so callers get no options object at all.
		JsonObject options = null;
		if (collisionAction != null) {
			options = new JsonObject();
			options.put("updateAction", collisionAction);
		}
		return options;
	}

	protected Identity getIdentity(EndpointProperty endpointProperty) throws Exception {
		// Cached on the first call; later calls ignore endpointProperty and keep the
		// ContentManager current at that time.
		if (identity == null) {
			identity = new Identity(this.cm, endpointProperty);
		}
		return identity;
	}

	protected JsonObject createPolicy(String searchPath, String permissions) {
		JsonObject result = new JsonObject();
		JsonObject so = new JsonObject();
		so.put("searchPath", searchPath);
		so.put("type", "baseClass");
		result.put("securityObject", so);
		JsonArray access = new JsonArray();
		// One entry per character, in order: "rwT" gives read grant, write grant, traverse deny.
		// An empty string gives an empty permissions array; a null string throws.
		for (int i = 0; i < permissions.length(); i++) {
			access.add(permissionsMap.get(permissions.substring(i, i + 1)));
		}
		result.put("permissions", access);
		return result;
	}

	/**
	 * Obtains a querystring parameter and returns its boolean value. Will not throw any exceptions in the case the parameter provided doesn't exist.
	 *
	 * @param key
	 *            a query string parameter to obtain
	 * @return the value of the parameter provided as a boolean
	 */
	protected boolean getBooleanQueryParam(String key) {
		// Yields false when the parameter is absent; only "true", in any case, yields true.
		return Boolean.parseBoolean(this.httpServletRequest.getParameter(key));
	}

	/**
	 * Obtains a querystring parameter and transforms its value into an array. In the query string this parameter should have an array of values in the form:
	 * paramKey=value1,value2,....,valueN
	 * 
	 * Will not throw any exceptions in the case the parameter provided doesn't exist.
	 * 
	 * @param key
	 *            a query string parameter to obtain
	 * @return an array with the values specified by the parameter provided
	 */
	protected String[] getArrayQueryParam(String key) {
		String r = this.httpServletRequest.getParameter(key);
		if (r != null) {
			// String.split drops trailing empty values, so "a,b," gives two elements, "a,,b" keeps
			// the empty middle one, and an empty value gives one empty string.
			return r.split(",");
		} else {
			return null;
		}
	}

	/**
	 * This helper method is used for creating the 'options' parameter for calling a REST service.
	 * 
	 * @return a map which contains the maxObjects and skipObjects options.
	 */

	protected Map<String, Integer> calOptions(int fromRange, int toRange) {
		Map<String, Integer> options = DefaultJsonFactory.instance.createObject();
		// toRange is used as a count, not an end index: calOptions(20, 10) skips 20 objects and
		// returns at most 10.
		options.put("maxObjects", toRange);
		options.put("skipObjects", fromRange);
		return options;

	}

	public Response buildFailedResponseMsg(Status respStatus, String errMsg) {
		JsonObject message = new JsonObject();
		message.put("errorMessage", errMsg);
		// Every failure built here is also logged at error level; the body is {"errorMessage":
		// errMsg}.
		logger.error(message.toString());
		return Response.status(respStatus).entity(message).build();
	}

	public Response handleKnownCMErrors(SoapException se) {
		Response response = null;

		String errorcode = se.getErrorCode();

		// A null error code returns null, and an unlisted code gives a 500 with no body; known
		// codes return the code itself as the message.
		if (errorcode != null) {
			switch (errorcode) {
				case "cmNoWrite":
					response = buildFailedResponseMsg(Status.FORBIDDEN, se.getErrorCode());
					break;
				case "cmDuplicateName":
					response = buildFailedResponseMsg(Status.CONFLICT, se.getErrorCode());
					break;
				case "cmBadProp":
				case "cmInvalidSearchPath":
					response = buildFailedResponseMsg(Status.BAD_REQUEST, se.getErrorCode());
					break;
				default:
					response = Response.status(Status.INTERNAL_SERVER_ERROR).build();
					break;
			}
		}
		return response;
	}

	public String getTenantId() throws Exception {
		String tenantID;
		// The client is closed on every path; failures are logged and rethrown unchanged.
		try (RESTClient client = this.getCARESTClient()) {
			JsonObject res = client.getResourceAsJson("/bi/v1/me", "application/json");
			// An empty /me reply gives null rather than an exception.
			if (res == null || res.isEmpty()) {
				logger.info("getTenantId() - User tenantID from /me is empty.");
				return null;
			} else {
				logger.debug("getTenantId() - get user tenantID via /me:  {}", res);
				tenantID = res.getString("tenantID");
			}
		} catch (Exception e) {
			logger.error("getTenantId() - Unable to get tenantID via /me with exception {}", e);
			throw e;
		}

		return tenantID;
	}

	public RESTClient getCARESTClient() {
		return RESTClientFactory.getInstance().getClient(this.httpServletRequest);
	}

	/**
	 * Validates a PUT payload against the supported and mandatory properties.
	 *
	 * @param inputPayload
	 *            PUT payload.
	 * @param supportedProps
	 *            mandatory and optional properties supported by the PUT HTTP method.
	 * @param nonEmptyProps
	 *            mandatory properties for the PUT HTTP method.
	 * @return null if validation succeeds, or failure reason otherwise.
	 */
	protected String validatePutPayload(JsonObject inputPayload, String[] supportedProps, String... nonEmptyProps) {
		// Checks run in order: empty payload, then the first unsupported key, then blank mandatory
		// values, and each returns at the first failure.
		if (inputPayload.isEmpty()) {
			logger.debug("Cannot update object of empty payload for PUT request");
			return MessageKeys.EMPTY_PAYLOAD.toString();
		}
		// return error if the payload has unsupported fields.
		for (String key : inputPayload.keySet()) {
			if (!Arrays.asList(supportedProps).contains(key))
				return new Message(MessageKeys.UNSUPPORTED_PUT_DATA, key).toString();
		}

		return checkIfMandatoryFieldsAreEmpty(inputPayload, nonEmptyProps);
	}

	/**
	 * Check whether mandatory attributes present in the PUT payload body are non-blank
	 * 
	 * @param inputPayload
	 *            PUT payload body passed in by user
	 * @param nonEmptyProps
	 *            mandatory properties required by the PUT HTTP method.
	 * 
	 * @return null if validation succeeds, or a message naming the attribute whose value is blank
	 */
	private String checkIfMandatoryFieldsAreEmpty(JsonObject inputPayload, String... nonEmptyProps) {
		for (String prop : nonEmptyProps) {
			// A mandatory property counts only when present, so a payload that omits it passes;
			// only present-but-blank values fail.
			if (inputPayload.containsKey(prop) && StringUtils.isBlank(inputPayload.getString(prop))) {
				logger.debug("No value for key, {}, in payload, {}", prop, inputPayload);
				return new Message(MessageKeys.MISSING_VALUE, prop).toString();
			}
		}
		return null;
	}
}
