/*
 * Keeps secure gateway records in step between a content store, reached through the CMRequest held
 * in m_cmRequest, and a secure gateway manager, reached through the resource object passed into
 * each call. Listing reads the store objects and parses each JSON "specification" for a gateway ID
 * and token. It then queries the manager for each gateway and merges both views into a "data"
 * array, putting in a disabled placeholder when the manager fails. Creation writes the store
 * object, then the manager instance, then the spec back into the store, and removes the store
 * object when a later step fails. Update and delete read the store object first to get the gateway
 * ID and token, then call the manager, then the store.
 */
package com.ibm.bi.admin.securegateway.request;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.securegateway.configuration.SecureGatewayConfiguration;
import com.ibm.bi.admin.securegateway.resources.SecureGatewayBaseResource;
import com.ibm.bi.admin.securegateway.resources.SecureGatewayResource;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers used here but not declared, such as parseJson, mergeForResponse, getMissingKeys and the
 * attribute lists, are inherited from SecureGatewayRequestBase.
 */
public class SGRequest extends SecureGatewayRequestBase{

	private static final Logger LOG = LoggerFactory.getLogger(SecureGatewayRequestBase.class);
	/**
	 * A create request must carry both keys: createCMSGObject reads defaultName, and
	 * createInstanceInSGServer parses tokenExpInDays with Integer.valueOf.
	 */
	private static final String[] SG_POST_REQUIRED_ENTRIES = { "defaultName", "tokenExpInDays" };
	
	/**
	 * Set once by the constructor and used by every store read, create, update, delete and
	 * permission call.
	 */
	protected CMRequest m_cmRequest;

	// CM specification key -> SG manager response key
	private static final JsonObject sgCMSpecMap = new JsonObject();

	static {
		// The map is filled once here and only read afterwards; "_id" and "jwt" are renamed to
		// gatewayID and securityToken, and the other three keep their names.
		sgCMSpecMap.put("gatewayID", "_id");
		sgCMSpecMap.put("securityToken", "jwt");
		sgCMSpecMap.put("port", "port");
		sgCMSpecMap.put("expiry", "expiry");
		sgCMSpecMap.put("host", "host");
	}

	public SGRequest(CMRequest cmreq)
	{
		m_cmRequest = cmreq;
	}
	
    /**
     * Returns {"data":[...]} with one entry per store object. Each gateway is looked up in the
     * manager with its own stored token. A thrown exception or an empty answer marks the entry
     * "invalid"; a TokenExpiredError answer marks it "tokenExpired". In both cases a placeholder
     * stands in for the manager data, so the gateway is still listed. An empty storeID selects the
     * all-gateways attribute set, any other value the single-gateway set.
     */
    public JsonObject getSGList(SecureGatewayResource sgResource, String storeID, EndpointProperty endpoint) throws Exception {
		JsonObject resultdata = new JsonObject();
		JsonArray resultSGs = new JsonArray();

		JsonArray sgcmlist = getSGListFromCM(storeID, endpoint);
		// getSGListFromCM returns null when the store result has no "objects" array, and the
		// response then carries an empty "data" array.
		if (sgcmlist != null) {
			for (Object sgobj : sgcmlist) {
				boolean isSGValid = true;
				boolean isSGTokenExpired = false;
				JsonObject jsonobj = (JsonObject) sgobj;
				String sgId = jsonobj.getString("gatewayID");
				String jwttoken = jsonobj.getString("securityToken");
				JsonObject sgInSG = null;
				try {
					sgInSG = getSGResourceJSON(sgId, sgResource, jwttoken);
					LOG.debug("getSGList() - output from SG : {}", sgInSG);
				} catch (Exception ex) {
					LOG.error("In getSGList() - getSGResourceWithToken() with sgId = {} failed with exception:{}", sgId, ex.getMessage());
					sgInSG = makeDummySGResponse();
					isSGValid = false;
				}
				if (sgInSG != null && !sgInSG.isEmpty()) {
					// The manager can report an error in its body instead of throwing; an expired
					// token sets tokenExpired but leaves invalid false.
					if (StringUtils.equalsIgnoreCase(sgInSG.getString("errorType"), "TokenExpiredError")) {
						LOG.error("In getSGList() - getSGResourceWithToken() with sgId = {} returns TokenExpiredError.", sgId);
						sgInSG = makeDummySGResponse();
						isSGTokenExpired = true;
					}
				} else {
					LOG.error("In getSGList() - getSGResourceWithToken() with sgId = {} returns empty result.", sgId);
					sgInSG = makeDummySGResponse();
					isSGValid = false;
				}
				JsonObject mergedObj;
				// An empty or null storeID is what the two-argument overload passes.
				if (StringUtils.isEmpty(storeID)) {
					mergedObj = mergeAllSGForResponse(jsonobj, sgInSG);
				} else {
					mergedObj = mergeOneSGForResponse(jsonobj, sgInSG);
				}
				// Both flags are written on every merged entry, so each entry carries invalid and
				// tokenExpired.
				if (!isSGValid) {
					mergedObj.put("invalid", true);
				} else {
					mergedObj.put("invalid", false);
				}
				if (isSGTokenExpired) {
					mergedObj.put("tokenExpired", true);
				} else {
					mergedObj.put("tokenExpired", false);
				}
				if (mergedObj != null) {
					resultSGs.add(mergedObj);
				}
			}
		}		
		resultdata.put("data", resultSGs);
		LOG.debug("getSGList() with id {} - response : {}", storeID, resultdata);
		return resultdata;
	}

    /**
     * Lists every gateway by passing an empty storeID.
     */
    public JsonObject getSGList(SecureGatewayResource sgResource, EndpointProperty endPoint) throws Exception {
		return getSGList(sgResource, "", endPoint);
    }
    
    
	protected JsonObject getSGResourceJSON(String sgId, SecureGatewayResource sgResource, String jwttoken) throws Exception {

		// The path is built from the gateway ID, and the authorization header from the gateway's
		// own stored JWT through the configuration singleton.
		return sgResource.getSGResourceWithToken(sgResource.buildSGPath(sgId), SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken(jwttoken));
	}

	public JsonObject mergeOneSGForResponse(JsonObject cmJsonObj, JsonObject sgJsonObj) {
		// Combines the store attributes chosen for a single-gateway reply with the manager
		// attributes, then tags the result as a gateway.
		JsonObject resultSG = mergeForResponse(cmJsonObj, CM_ATTRIBUTES_FOR_ONE_SG_RESPONSE, sgJsonObj, SG_ATTRIBUTES_FOR_SG_RESPONSE);
		resultSG.put("type", "gateway");
		return resultSG;
	}

	protected JsonObject mergeAllSGForResponse(JsonObject cmJsonObj, JsonObject sgJsonObj) {
		// Same as mergeOneSGForResponse but with the store attribute set used for the full list.
		JsonObject resultSG = mergeForResponse(cmJsonObj, CM_ATTRIBUTES_FOR_ALL_SG_RESPONSE, sgJsonObj, SG_ATTRIBUTES_FOR_SG_RESPONSE);
		resultSG.put("type", "gateway");
		return resultSG;
	}

	protected JsonObject makeDummySGResponse() {
		// The placeholder reports a disabled, unconnected gateway with no clients; ACL and
		// created_at are set to null explicitly rather than left out.
		JsonObject dummyResp = new JsonObject();
		dummyResp.put("status", "DISABLED");
		dummyResp.put("connected", false);
		dummyResp.put("ACL", null);
		dummyResp.put("connectedClientsArr", new JsonArray());
		dummyResp.put("created_at", null);
		return dummyResp;
	}

	/**
	 * Queries CM for the secure gateways, or only for the one with the given storeID.
	 * 
	 * @param storeID
	 * @return the CM query result. Each json object with a gateway ID and security token in its "specification" also gets the attributes "gatewayID", "securityToken", "port", "expiry", "tokenExpInDays" and "host" from it.
	 * @throws Exception
	 */
	public JsonArray getSGListFromCM(String storeID, EndpointProperty endPoint) throws Exception {

		JsonObject sgListInCM = m_cmRequest.queryCMForSGs(storeID, endPoint);
		// The store reply may lack "objects"; then null is logged and returned.
		JsonArray sgcmlist = sgListInCM.getArray("objects");
		if (sgcmlist != null) {
			for (Object sgobj : sgcmlist) {
				JsonObject jsonobj = (JsonObject) sgobj;
				String spec = (String) jsonobj.get("specification");

				// When parseJson yields null the object is skipped and keeps no gateway keys.
				JsonObject extObj = parseJson(spec);
				if (extObj == null) {
					continue;
				}
				String sgId = (String) extObj.get("gatewayID");
				String jwttoken = (String) extObj.get("securityToken");
				if (StringUtils.isEmpty(sgId) || StringUtils.isEmpty(jwttoken)) {
					// without corresponding sg, leave the object as it is
					continue;
				}
				// put them into the "objects" for later use
				jsonobj.put("gatewayID", sgId);
				// These keys are written onto the store objects inside the returned array itself,
				// which is how getSGList finds "gatewayID" and "securityToken" directly on each
				// entry.
				jsonobj.put("securityToken", jwttoken);
				jsonobj.put("port", extObj.get("port"));
				jsonobj.put("expiry", extObj.get("expiry"));
				jsonobj.put("tokenExpInDays", extObj.get("tokenExpInDays"));
				jsonobj.put("host", extObj.get("host"));
			}
		}
		LOG.debug("getSGListFromCM() - output= {}", sgcmlist);
		return sgcmlist;
	}

	/**
	 * Runs in three steps and undoes earlier ones on failure. A duplicate name in the store
	 * returns 409 before the manager is called. A manager failure deletes the new store object; a
	 * manager 401 is returned as 500, and any other status of 400 or more is passed on unchanged.
	 * For example, a manager 409 yields a client 409 with the store object removed. Only a full
	 * success returns 201.
	 */
	public Response createSecureGateway(SecureGatewayResource sgResource, JsonObject objectIn, EndpointProperty endPoint) throws Exception {
		
		//1. create the CM SG object
		JsonObject cmSGObj;
		try {
			cmSGObj = createCMSGObject(objectIn);
		} catch (SoapException se) {
			LOG.error("SoapException when create CM SG object : ", se);
			String errorcode = se.getErrorCode();
			if (errorcode != null && errorcode.equalsIgnoreCase("cmDuplicateName")) {
				// if this instance has been create before, return 409 conflict
				return sgResource.buildFailedResponseMsg(Response.Status.CONFLICT, se.getMessage());
			}
			// Other store errors propagate; nothing exists yet, so no cleanup is needed.
			throw se;
		} catch (Exception ex) {
			LOG.error(ex.getMessage());
			throw ex;
		}
		
		//2. create an instance in SG manager
		Response sgResp;
		Object sgRespEntity;
		try {
			// If this throws, the new store object is deleted before rethrowing, so no store
			// object is left without a manager instance.
			sgResp = createInstanceInSGServer(sgResource, objectIn);
			sgRespEntity = sgResp.getEntity();
		} catch (Exception ex) {
			//remove the cm object
			deleteCMObject(cmSGObj.getString("id"), "GET");
			throw ex;
		}
		// The manager can signal failure by status alone, without throwing.
		if (sgResp.getStatus() >= 400) {
			int respstatus = sgResp.getStatus();
			LOG.error("createSecureGateway() - Secure gateway instance was not created in SG manager, status code: {}", respstatus);
			//remove the cm object
			deleteCMObject(cmSGObj.getString("id"), "GET");
			if (respstatus == 401) {
				//authentication error, return 500 instead.
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
			//return the original status
			try {
				// Response.status(int) throws IllegalArgumentException for codes outside the HTTP
				// range, so the catch falls back to 500.
				return Response.status(respstatus).build();
			} catch (Exception e) {
				LOG.error("createSecureGateway() - failed to return status {} with exception, return 500.", respstatus, e);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
		} else {
			// update CM SG object to add gatewayID, security token etc.
			String sgSpec = constructSGSpecForCreate(sgRespEntity, objectIn);
			
			try {
				JsonObject data = new JsonObject();
				data.put("specification", sgSpec);
				updateCMSGObject(cmSGObj.getString("id"), data, endPoint);
			} catch (Exception ex) {
				//a failed CM update fails the creation; the CM object is removed
				LOG.error("createSecureGateway() - failed to update CM SG object with exception {}", ex.getMessage());
				deleteCMObject(cmSGObj.getString("id"), "GET");
				throw ex;
			}
			// then return
			JsonObject reponseEntity = buildCreateSGDataForResp(cmSGObj, sgRespEntity, objectIn);
			// The 201 body joins the store id and name with the manager's ID, token, status and
			// expiry.
			return Response.status(Response.Status.CREATED).entity(reponseEntity).build();
		}

	}

	private void deleteCMObject(String id, String method) throws Exception {
		EndpointProperty endPoint = new EndpointProperty(method, "/securegateways");
		m_cmRequest.deleteObject(id, endPoint);
	}

	/**
	 * { "data" : [ { "id":"omsg_ya1234", "defaultName":"this is a test smg instance", "gatewayID" : "sgm-ga1234", "securityToken" : "httpg-ga1234", "tokenExpInDays" : "10", "status" : "DISABLED",
	 * "expiry" : 90 } ] }
	 * 
	 * @param cmSGObj
	 * @param sgRespEntity
	 * @param objectIn
	 * @return
	 */
	private JsonObject buildCreateSGDataForResp(JsonObject cmSGObj, Object sgRespEntity, JsonObject objectIn) {
		// The cast needs the manager entity to be a JsonObject; the manager's "_id" and "jwt"
		// become gatewayID and securityToken.
		JsonObject sgEntity = (JsonObject) sgRespEntity;
		JsonObject result = new JsonObject();
		JsonArray dataArray = new JsonArray();

		JsonObject data = new JsonObject();
		data.put("id", cmSGObj.getString("id"));
		data.put("defaultName", cmSGObj.getString("defaultName"));
		data.put("gatewayID", sgEntity.get("_id"));
		data.put("securityToken", sgEntity.get("jwt"));
		// tokenExpInDays comes from the request, not from the manager reply.
		data.put("tokenExpInDays", objectIn.get("tokenExpInDays"));
		data.put("status", sgEntity.get("status"));
		data.put("expiry", sgEntity.get("expiry"));
		dataArray.add(data);
		result.put("data", dataArray);

		return result;
	}

	protected static String constructSGSpecForCreate(Object sgJson, JsonObject objectIn) {
		// Builds the spec string stored after creation. For example, manager
		// {"_id":"g1","jwt":"t","port":9000} and request tokenExpInDays "10" give gatewayID g1,
		// securityToken t, port 9000 and tokenExpInDays "10". Returns "" when sgJson is null or
		// not a JsonObject.
		LOG.debug("constructSGSpecForCreate() is called. - sgJson={}, objectIn={}", sgJson != null ? sgJson : "null", objectIn != null ? objectIn : "null");
		JsonObject cmJson = new JsonObject();
		if (sgJson != null && (sgJson instanceof JsonObject)) {
			addOrReplaceCMSpec(cmJson, sgJson);
			cmJson.put("tokenExpInDays", objectIn.get("tokenExpInDays"));
			return cmJson.toString();
		}
		return "";
	}

	protected static void addOrReplaceCMSpec(JsonObject cmJson, Object sgJson) {
		// Copies each mapped manager field present in sgJson into cmJson under its store key,
		// overwriting what was there. Mapped keys missing from sgJson leave cmJson untouched, so
		// an update keeps the stored port when the manager reply omits it.
		JsonObject sgSource = (JsonObject) sgJson;
		Set<String> keySet = sgCMSpecMap.keySet();
		Iterator<String> keys = keySet.iterator();
		while (keys.hasNext()) {
			String cmKey = keys.next();
			String sgKey = sgCMSpecMap.getString(cmKey);
			// containsKey is tested rather than the value, so a key present with a null value
			// still copies null.
			if (sgSource.containsKey(sgKey)) {
				Object sgValue = sgSource.get(sgKey);
				if (cmJson.containsKey(cmKey)) {
					cmJson.replace(cmKey, sgValue);
				} else {
					cmJson.put(cmKey, sgValue);
				}
			}
		}
	}

	/**
	 * Creates the secure gateway object in CM.
	 * 
	 * @return
	 */
	protected JsonObject createCMSGObject(JsonObject objectIn) throws Exception {
		// Only defaultName and two access policies are sent; the spec is added later by
		// updateCMSGObject, once the manager has issued an ID. The caller turns the store's
		// cmDuplicateName error, raised under updateAction "fail", into 409.
		String parentPath = "CAMID(\":\")";
		String type = "secureGateway";
		String updateAction = "fail";
		JsonObject data = new JsonObject();
		data.put("defaultName", objectIn.get("defaultName"));
		JsonArray policies = new JsonArray();
		policies.add(createPolicy("CAMID(\"::Everyone\")", "rwxt"));
		policies.add(createPolicy("CAMID(\":Directory Administrators\")", "rwxtp"));
		data.put("policies", policies);
		EndpointProperty endPoint = new EndpointProperty("POST", "/securegateways");
		return m_cmRequest.createCMObject(parentPath, type, updateAction, data, endPoint);
	}

	/**
	 * @param id 
	 * @param data 
	 * @throws Exception 
	 */
	private void updateCMSGObject(String id, JsonObject data, EndpointProperty endPoint) throws Exception {
		String type = "secureGateway";
		// The data may hold a new specification string and, on update, a new defaultName.
		m_cmRequest.update(id, type, data, endPoint);
	}

	protected Response createInstanceInSGServer(SecureGatewayResource sgResource, JsonObject objectIn) throws Exception {
		// Sends desc from defaultName, enf_tok_sec true and token_exp as an integer.
		// Integer.valueOf throws NumberFormatException for a non-numeric value such as "ten", and
		// the caller then deletes the store object. The configured auth token is used because no
		// gateway JWT exists yet.
		JsonObject createGatewayPayload = new JsonObject();
		createGatewayPayload.put("desc", objectIn.getString("defaultName"));
		createGatewayPayload.put("enf_tok_sec", true);
		createGatewayPayload.put("token_exp", Integer.valueOf(objectIn.getString("tokenExpInDays")));
		String authtoken = SecureGatewayConfiguration.getInstance().getAuthorizationHeaderValueAuthToken();
		Response resp = sgResource.postSGResource("/v1/sgconfig", createGatewayPayload, authtoken);

		return resp;
	}

	public ArrayList<String> getMissingKeysPost(JsonObject objectIn) {
		// Returns the names of the required create keys absent from the request, using the
		// inherited getMissingKeys.
		return getMissingKeys(objectIn, SG_POST_REQUIRED_ENTRIES);
	}

	/**
	 * @param objectIn
	 * @param storeID
	 * @return
	 * @throws Exception
	 */
	public Response updateSecureGateway(SecureGatewayResource sgResource, JsonObject objectIn, String storeID) throws Exception {
		// Reads the store object first: none gives 404, and a spec without token or gateway ID
		// gives 500 with a message. A manager status of 400 or more is returned unchanged.
		// Otherwise the store spec, and the name if one was given, are rewritten, and the reply is
		// 200 with the id and name.
		LOG.debug("updateSecureGateway() - is called with storeID={}, objectIn={}", storeID, objectIn != null ? objectIn : "null");
		// must get from CM first.
		JsonObject cmSGObj = getCMSG(storeID);
		if (cmSGObj == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		} else {
			// This value is already a full authorization header built from the stored token, not
			// the raw token.
			String jwttoken = getTokenFromCMSG(cmSGObj);
			JsonObject specJson = getSpecJsonFromCMObj(cmSGObj);
			String gatewayID = specJson != null ? specJson.getString("gatewayID") : null;
			if (jwttoken != null && gatewayID != null) {
				//1. update the instance in SG manager.
				Response resp = updateInstanceInSGServer(sgResource, objectIn, gatewayID, jwttoken);
				if (resp.getStatus() >= 400) {
					LOG.error("updateSecureGateway() - Secure gateway instance was not updated in SG manager, status code: {}", resp.getStatus());
					return resp;
				}
				Object sgRespEntity  = resp.getEntity();
				
				//2. update the CM. 
				//    For SecureGateway:  {"gatewayID":"<GATEWAY ID>","securityToken":"<SECURITY TOKEN>","port":<PORT>,"host":<HOST-NAME>}
				String sgSpec = constructSGSpecForUpdate(sgRespEntity, objectIn, getSpecJsonFromCMObj(cmSGObj));
				// An empty spec string is treated as invalid manager data and answered with 500.
				if (sgSpec != null && !sgSpec.isEmpty()) {
					LOG.debug("updateSecureGateway() -  sgSpec to put in cm = {}", sgSpec);
					try {
						EndpointProperty endPoint = new EndpointProperty("PUT", "/securegateways");
						JsonObject data = new JsonObject();
						data.put("specification", sgSpec);
						// The name goes to the store only when the request has one, matching the
						// desc sent to the manager.
						if (objectIn.containsKey("defaultName")) {
							data.put("defaultName", objectIn.getString("defaultName"));
						}
						updateCMSGObject(storeID, data, endPoint);
					} catch (Exception ex) {
						//if CM update is failed, return the failure to user, even though the SG manager is already updated.
						LOG.debug("updateSecureGateway() - exception occurred.", ex);
						throw ex;
					}

					// then return
					JsonObject reponseEntity = buildUpdateSGData(storeID, cmSGObj.getString("defaultName"), objectIn);
					// The reply name is the requested new name if there is one, otherwise the name
					// the store held before.
					Response finalResp = Response.status(Response.Status.OK).entity(reponseEntity).build();
					LOG.debug("updateSecureGateway() - finish.");
					return finalResp;

				} else {
					LOG.error("SG instance in SG manager did not return valid info");
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
				}
			} else {
				//if ID or token is not found, please recreate in CM before use.
				JsonObject msgJson = new JsonObject();
				msgJson.put("errorMessage", "missing securityToken or gatewayID in CM secureGateway object");
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msgJson).build();
			}

		}
	}

	/**
	 * @param sgRespEntity
	 * @param objectIn
	 * @param cmSpecJson 
	 * @return
	 */
	protected String constructSGSpecForUpdate(Object sgRespEntity, JsonObject objectIn, JsonObject cmSpecJson) {
		// Starts from the stored spec, overlays the mapped manager reply fields, then overlays
		// request values for the attributes in CM_ATTRIBUTES_FOR_SG_SPEC, so request values win.
		// For example, a stored port 9000 with a reply lacking "port" keeps 9000, while a reply
		// "jwt" replaces securityToken. cmSpecJson is changed in place and must not be null.
		LOG.debug("constructSGSpecForUpdate() is called. - sgRespEntity={}, objectIn={}, cmSpecJson={}", sgRespEntity != null ? sgRespEntity : "null", objectIn != null ? objectIn : "null", cmSpecJson != null ? cmSpecJson : "null");
		addOrReplaceCMSpec(cmSpecJson, sgRespEntity);
		//copy the spec attributes given in the request into the cm spec
		for (String attr : CM_ATTRIBUTES_FOR_SG_SPEC) {
			// addOrReplace also skips null values, so an explicit null in the request never clears
			// a stored attribute.
			if (objectIn.containsKey(attr)) {
				addOrReplace(cmSpecJson, objectIn, attr);
			}
		}
		return cmSpecJson.toString();
	}

	/**
	 * @param cmSpecJson
	 * @param objectIn
	 * @param attr
	 */
	protected static void addOrReplace(JsonObject cmSpecJson, JsonObject objectIn, String attr) {
		Object inValue = objectIn.get(attr);
		// Null request values are ignored; any other value replaces or adds the key.
		if (inValue != null) {
			// replace it in cm object
			if (cmSpecJson.containsKey(attr)) {
				cmSpecJson.replace(attr, inValue);
			} else {
				cmSpecJson.put(attr, inValue);
			}
		}
	}

	/**
	 * @param defaultName
	 * @param objectIn
	 * @return
	 */
	private JsonObject buildUpdateSGData(String storeID, String defaultName, JsonObject objectIn) {
		// { "data":[ {"id":"<STORE ID>", "defaultName":"<NAME>"} ] }
		JsonObject data = new JsonObject();
		JsonArray list = new JsonArray();
		JsonObject item = new JsonObject();
		item.put("id", storeID);
		// A name in the request wins over the stored one.
		if (objectIn.containsKey("defaultName")) {
			item.put("defaultName", objectIn.getString("defaultName"));
		} else {
			item.put("defaultName", defaultName);
		}
		list.add(item);
		data.put("data", list);
		return data;
	}

	/**
	 * @param storeID
	 * @return
	 * @throws Exception 
	 */
	private JsonObject getCMSG(String storeID) throws Exception {
		// A null result makes updateSecureGateway and deleteSecureGateway answer 404.
		EndpointProperty endPoint = new EndpointProperty("PUT", "/securegateways");
		return m_cmRequest.getSGObject(storeID, endPoint);
	}

	/**
	 * @param cmSGObj
	 * @return
	 * @throws Exception 
	 */
	private String getTokenFromCMSG(JsonObject cmSGObj) throws Exception {
		JsonObject specJson = getSpecJsonFromCMObj(cmSGObj);
		// Returns null only when the spec is null; otherwise it returns the header value built
		// from the securityToken.
		if (specJson == null) {
			return null;
		}
		String jwttoken = specJson.getString("securityToken");
		return SecureGatewayConfiguration.getInstance().buildAuthrorizationHeaderValueJWTToken(jwttoken);
	}

	/**
	 * @param cmSGObj
	 * @return
	 */
	protected JsonObject getSpecJsonFromCMObj(JsonObject cmSGObj) {
		// A missing "specification" yields an empty JsonObject, so callers find gatewayID null and
		// answer 500. A present spec is whatever parseJson returns.
		String spec = cmSGObj.getString("specification");
		JsonObject specJson = new JsonObject();
		if (spec != null) {
			specJson = parseJson(spec);
		}
		LOG.debug("getSpecJsonFromCMObj() - cmSGObj={}, specJson={}", cmSGObj, specJson);
		return specJson;
	}

	/**
	 * @param objectIn
	 * @param gatewayID
	 * @param jwttoken
	 * @return
	 * @throws Exception 
	 */
	protected Response updateInstanceInSGServer(SecureGatewayResource sgResource, JsonObject objectIn, String gatewayID, String jwttoken) throws Exception {
		// Sends only the fields present in the request, mapping defaultName to desc,
		// tokenExpInDays to token_exp, enabled, and regenToken to regen_token. The first call uses
		// the gateway's JWT header. If the manager reports an expired token and regenToken is
		// true, the call is retried once with the configured auth token. Without regenToken the
		// expired-token response goes back to the caller.
		boolean bRegenToken = false;
		JsonObject updateGatewayPayload = new JsonObject();
		if (objectIn.containsKey("defaultName")) {
			updateGatewayPayload.put("desc", objectIn.getString("defaultName"));
		}
		if (objectIn.containsKey("tokenExpInDays")) {
			// A non-numeric tokenExpInDays throws NumberFormatException out of the update.
			updateGatewayPayload.put("token_exp", Integer.valueOf(objectIn.getString("tokenExpInDays")));
		}
		if (objectIn.containsKey("enabled")) {
			updateGatewayPayload.put("enabled", objectIn.getBoolean("enabled"));
		}
		if (objectIn.containsKey("regenToken")) {
			updateGatewayPayload.put("regen_token", objectIn.getBoolean("regenToken"));
			bRegenToken = objectIn.getBoolean("regenToken");
		}
		
		Response resp = sgResource.putSGResource(sgResource.buildSGPath(gatewayID), updateGatewayPayload, jwttoken);
		if (isResponseTokenExpiredError(resp, sgResource)) {
			LOG.error("updateInstanceInSGServer - SG server return TokenExpiredError.");
			if (bRegenToken) {
				//use the authtoken to call again
				String authtoken = SecureGatewayConfiguration.getInstance().getAuthorizationHeaderValueAuthToken();
				resp = sgResource.putSGResource(sgResource.buildSGPath(gatewayID), updateGatewayPayload, authtoken);
				LOG.debug("updateInstanceInSGServer - jwttoken is expired, use the authtoken to regenerate the jwttoken. response = {}", resp);
			}
		}
		return resp;
	}
	
	/**
	 * @param resp
	 * @return
	 */
	protected boolean isResponseTokenExpiredError(Response resp, SecureGatewayResource sgResource) {
		// Hands the status and entity text to the resource's check. A null entity, or any
		// exception such as an entity that is not a JsonObject, returns false, and the caller then
		// keeps the first response.
		try {
			int status = resp.getStatus();
			JsonObject respstr = (JsonObject) resp.getEntity();
			if (respstr != null && sgResource.isResponseTokenExpiredError(status, respstr.toString())) {
				return true;
			}
			return false;
		} catch(Exception e ) {
			LOG.error("isResponseTokenExpiredError - unable to get response string with excpetion {}", e);
			return false;
		}
	}

	/**
	 * @param storeID
	 * @return
	 * @throws Exception 
	 */
	public Response deleteSecureGateway(SecureGatewayBaseResource sgResource, String storeID) throws Exception {
		// Permissions are checked before anything is read. The manager instance is deleted before
		// the store object. Its returned status only reaches the log, while an exception from it
		// stops the method before the store delete.
		EndpointProperty endPoint = new EndpointProperty("DELETE", "/securegateways");
		if (!hasPermissionsToDelete(storeID, endPoint)) {
			JsonObject noPemission = new JsonObject();
			noPemission.put("errorMessage", "CM-REQ-4012 You do not have the appropriate permissions to update or delete the object \"/Directory/Norbevia\" or a related object.");
			// The 403 carries a JSON errorMessage and an explicit application/json type.
			return Response.status(Response.Status.FORBIDDEN).entity(noPemission).type("application/json").build();
		}
		
		// must get from CM first.
		JsonObject cmSGObj = getCMSG(storeID);
		if (cmSGObj == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		} else {
			String jwttoken = getTokenFromCMSG(cmSGObj);
			JsonObject specJson = getSpecJsonFromCMObj(cmSGObj);
			String gatewayID = specJson != null ? specJson.getString("gatewayID") : null;
			if (jwttoken != null && gatewayID != null) {
				LOG.debug("get from cm: gatewayID={}", gatewayID);
				// delete the instance in SG server first
				deleteInstanceInSGServer(sgResource, gatewayID, jwttoken);
				// then delete the instance in CM
				m_cmRequest.deleteObject(storeID, endPoint);
				// then return
				return Response.status(Response.Status.NO_CONTENT).build();
			} else {
				JsonObject msgJson = new JsonObject();
				msgJson.put("errorMessage", "missing securityToken or gatewayID in CM secureGateway object");
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(msgJson).build();
			}
		}
	}

	/**
	 * @param gatewayID
	 * @param jwttoken
	 * @return
	 * @throws Exception 
	 */
	protected Response deleteInstanceInSGServer(SecureGatewayBaseResource sgResource, String gatewayID, String jwttoken) throws Exception {
		// The status and entity are logged at error level for 400 and above, and at debug level
		// otherwise.
		Response resp = sgResource.deleteSGResource(sgResource.buildSGPath(gatewayID), jwttoken);
		
		if (resp.getStatus() >= 400) {
			LOG.error("deleteInstanceInSGServer() - gatewayID={}) failed with status={}, message={}.", new Object[] {gatewayID, resp.getStatus(), resp.getEntity()});
		} else {
			LOG.debug("deleteInstanceInSGServer() - gatewayID={}) return with status={}, message={}.", new Object[] {gatewayID, resp.getStatus(), resp.getEntity()});
		}
		return resp;
	}

	/**
	 * Checks that the current user has write permission on the object and either write permission on its parent or ownership of the object.
	 * 
	 * @param storeID
	 * @param endPoint
	 * @return
	 * @throws Exception
	 */
	protected boolean hasPermissionsToDelete(String storeID, EndpointProperty endPoint) throws Exception {
		// The store permissions object holds the caller's "permissions" strings, a "parent" array
		// and an "owner" array. Deletion needs "write" on the object plus either "write" on the
		// parent or ownership. The parent test runs first, so the current-user lookup happens only
		// when the parent lacks write. For example, ["read","write"] with parent ["read"] and a
		// matching owner gives true.
		boolean hasPermissionToDelete = false;
		JsonObject permissions = m_cmRequest.getPermissions(storeID, endPoint);
		JsonArray perms = (JsonArray) permissions.get("permissions");
		if ((perms.size() > 0) && perms.contains("write") && (hasWritrePermissionOnParent(permissions) || isOwnerOfObj(permissions, endPoint))) {
			hasPermissionToDelete = true;
		}

		return hasPermissionToDelete;
	}

	private boolean isOwnerOfObj(JsonObject permissions, EndpointProperty endPoint) throws Exception {
		boolean isOwner = false;
		// Only the first owner entry is compared, and the id match ignores case; this costs an
		// extra store call for the current user.
		JsonArray owner = (JsonArray) permissions.get("owner");
		JsonObject ownerVal = (JsonObject) owner.get(0);
		String ownerId = ownerVal.getString("id");
		JsonObject currentUser = m_cmRequest.getCurrentUser(endPoint);
		if (currentUser.getString("id").equalsIgnoreCase(ownerId)) {
			isOwner = true;
		}
		return isOwner;
	}

	private boolean hasWritrePermissionOnParent(JsonObject permissions) {
		boolean hasWritrePermissionOnParent = false;
		// Only the first parent entry's permissions are checked.
		JsonArray parent = (JsonArray) permissions.get("parent");
		JsonObject parentObj = (JsonObject) parent.get(0);
		JsonArray parentPerms = (JsonArray) parentObj.get("permissions");
		if (parentPerms.contains("write")) {
			hasWritrePermissionOnParent = true;
		}
		return hasWritrePermissionOnParent;
	}


}
