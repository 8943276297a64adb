package com.ibm.bi.admin.resources.cos.service;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.utils.CredentialHelper;
import com.ibm.bi.admin.core.utils.QueryParams;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.SoapException;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for all CosResources
 * It inherits BaseResource and has a reference to CMService - which in turn is a wrapper over CM. This wrapper is used by classes that extend this class.
 */
public class CosBaseResource extends BaseResource {
	/**
	 * the logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(CosBaseResource.class);
	
	/**
	 * All three services are built together and share one CMService. setCosLocationService
	 * replaces only the location service.
	 */
	protected CMService m_cmService;
	protected CosConnectionService m_cosConService;
	protected CosLocationService m_cosLocService;

	/**
	 * returns the credentials
	 * @throws IOException
	 */
	protected JsonObject decryptCredentials(JsonObject obj, boolean bPatchPassword) throws IOException {
		String cred = obj.getString("credentials");

		// Missing or empty credentials yield an empty object, not null.
		if (cred == null || cred.length() == 0)
			return new JsonObject();
		
		JsonObject credentials = CredentialHelper.decode(cred, bPatchPassword);
		// Returns only the "credential" member, which is null when the decoded object has none.
		JsonObject credentialValues = (JsonObject) credentials.get("credential");
		
		return credentialValues;
	}
	

	public CosBaseResource(HttpServletRequest servletRequest, Request jaxrsRequest) throws Exception {
		super(servletRequest, jaxrsRequest);
		m_cmService = new CMService(cm, getTrustedCM(), queryParams);
		m_cosConService = new CosConnectionService(m_cmService);
		m_cosLocService = new CosLocationService(m_cmService);
	}
	
	/**
	 * Leaves every service null until updateCosBaseResource or the setter fills it.
	 */
	public CosBaseResource() {
		
	}
	
	/**
	 * setter for the location service
	 * @param cosLocSrv
	 */
	public void setCosLocationService(CosLocationService cosLocSrv) {
		m_cosLocService = cosLocSrv;
	}

	/**
	 * getter for the location service
	 * @return
	 */
	public CosLocationService getCosLocationService() {
		return m_cosLocService;
	}
	
	/*
	 * Re-initialises the base resource and the COS services with the given content managers and query params.
	 */
	public void updateCosBaseResource(HttpServletRequest servletRequest, Request jaxrsRequest, ContentManager cm, ContentManager trustedCM, QueryParams queryParams) throws Exception {
		// Rebuilds all three services from the given managers, replacing any location service set
		// through the setter.
		updateBaseResource(servletRequest, jaxrsRequest);
		m_cmService = new CMService(cm, trustedCM, queryParams);
		m_cosConService = new CosConnectionService(m_cmService);
		m_cosLocService = new CosLocationService(m_cmService);
	}
	
	/**
	 * Returns the parsed specification, or null if CM result has a blank spec or it cannot be parsed
	 * @param cmResult
	 * @return
	 */
	protected JsonObject getSpecObj(JsonObject cmResult) {
		// The cast throws ClassCastException if specification is stored as a non-string.
		String specString = (String) cmResult.get("specification");
		if(StringUtils.isBlank(specString)) 
			return null;
		try {
			return JsonObject.parseString(specString, false);
		} catch (IOException e) {
			LOG.error("getSpecObj - failed with IOException {}", e);
		}
		return null;
	}
	
	protected JsonObject mergeJson(JsonObject cmResult, JsonObject specJson) {
		// Spec keys overwrite same-named keys. cmResult itself is modified and returned.
		for (String key : specJson.keySet()) {
			cmResult.put(key, specJson.get(key));
		}
		return cmResult;
	}
	

	/**
	 * Validates mandatory fields in the payload
	 * @param inputPayload
	 * @param supportedProps
	 * @return
	 */
	protected String validatePostPayload(JsonObject inputPayload, String [] supportedProps) {
		// Runs before the per-key checks. A null payload throws here.
		if (inputPayload.isEmpty()) {
			return MessageKeys.EMPTY_PAYLOAD.toString();
		}
		
		for(String key : supportedProps) {
			// Stops at the first missing or blank key in supportedProps order.
			if (!inputPayload.containsKey(key) || StringUtils.isBlank(inputPayload.getString(key))) {
				LOG.debug("Missging key, {}, in payload", key);
				return new Message(MessageKeys.MISSING_FIELD_VALUE, key).toString();
			}
			// verify connectionType is one of valid values.
			if(key.equalsIgnoreCase("connectionType") && !StringUtils.isBlank(inputPayload.getString(key))) {
				String connectionType = inputPayload.getString(key);
				if(!Arrays.asList(CosCMProperties.VALID_CONNECTIONTYPE).contains(connectionType)) {
					return new Message(MessageKeys.INVALID_CONNECTIONTYPE, connectionType).toString();
				}
			}
		}
		return null;
	}
	
	/**
	 * Common method to handle destroy COS asset- location or connection
	 * @param id
	 * @param endPoint
	 * @return
	 * @throws Exception
	 */
	public Response deleteCosObject(String id, EndpointProperty endPoint) throws Exception {
		try {
			Long deleteCount = m_cmService.deleteCMObject(id, endPoint);
			// Unboxing a null count throws, which the generic catch turns into 500.
			if (deleteCount < 1) {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			return Response.status(Response.Status.NO_CONTENT).build();
		} catch (SoapException se) {
			LOG.error("SoapException while deleting cm connection object : "
					, se);
			return handleKnownCMErrors(se);
		} catch (Exception e) {
			LOG.error("deleteCosConnection() - failed with exception:", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}
	
	/**
	 * Prepares post response 
	 * @param resultsFromCM
	 * @return
	 */
	public JsonObject prepareDataforUI(JsonObject resultsFromCM) {
		JsonObject response =new JsonObject();
		// A null CM result gives an empty object with no "data" member.
		if(null != resultsFromCM) {
			JsonObject restResponse = new JsonObject();
			JsonArray result = new JsonArray();
			// The storeID name is mapped through getUIPropName for both reading and writing.
			restResponse.put(CosCMProperties.getUIPropName("storeID"), resultsFromCM.get(CosCMProperties.getUIPropName("storeID")));
			restResponse.put("defaultName", resultsFromCM.get("defaultName"));
			
			result.add(restResponse);
			response.put("data", result);
		}
		return response;
	}

	  
}
