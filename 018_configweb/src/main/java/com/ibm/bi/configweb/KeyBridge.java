/*
 * Serves JAX-RS endpoints that read, write and delete configuration keys through configInst. The
 * /keys routes are for ordinary callers, and the /securekeys routes carry the trust-verification
 * filter. Reads gather values either as a whole tree (getAllKeys, getNodes) or as a
 * comma-separated key list resolved against a directory (getMultipleNodes). They then pass the
 * result through filterResult or filterResultFromAllKeysList, which drop or mask predefined secure
 * keys and apply ACL filtering. Writes and deletes first check permission (isUpdateAllowed or
 * isTrustUpdateAllowed); writes also validate input types. Both then run inside a RequestContext
 * opened for the caller's user name.
 */
package com.ibm.bi.configweb;

import com.ibm.bi.config.IConfiguration;
import com.ibm.bi.config.RequestContext;
import com.ibm.bi.config.util.AAAUtils;
import com.ibm.bi.configweb.utils.ConfigException;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ITrustVerificationFilter;
import com.ibm.json.java.JSONObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("")
@Api(value = "Config Keys", description = "Config Keys APIs")
public class KeyBridge extends BaseConfigResource
{
	private static final Logger LOG = LoggerFactory.getLogger(KeyBridge.class);
	
	public KeyBridge(){
		super();
	}
	
	public KeyBridge(IConfiguration configuration, ConfigAuthentication authentication){
		super(configuration, authentication);
	}

	/**
	 * Answers with fixed text and checks no preconditions or identity, so it only shows that the
	 * service is reachable.
	 */
	@GET
	@Path("/ping")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="pingHealth",httpMethod="GET", response = Response.class, notes = "Ping request")
	public Response pingHealth() throws IOException{
		return Response.ok("The configuration service is running.").build();
	}

	/**
	 * A non-empty keys list is read from the root directory through getSecureDirectoryJson.
	 * Otherwise the whole tree comes from getAllKeys(false), which still requires system-admin
	 * identity when auth is on but, unlike getKeys, does not mask predefined secure keys.
	 */
	@ITrustVerificationFilter
	@GET
	@Path("/securekeys")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="getSecureKeys",httpMethod="GET", response = Response.class, notes = "Return keys stored in config service via trusted request.")
	public Response getSecureKeys(@QueryParam("keys") String keys, @QueryParam("enableSensitiveData") boolean bEnableSensitive) throws IOException
	{
		
	if (keys!=null && keys.length()>0)
		return getSecureDirectoryJson("",keys,bEnableSensitive);
	else
		return getAllKeys(false);
	}

	/**
	 * When enableSensitiveData is true, the read is redirected under the expandconfig/ prefix, and
	 * reviseResultSet then strips that prefix, so callers see the same key names either way. For
	 * example, dir "global" with keys "a" reads "expandconfig/global/a" and returns it as
	 * "global/a". filterResult is called with false, so predefined secure keys stay in the result
	 * and only ACL filtering applies.
	 */
	@ITrustVerificationFilter
	@GET
	@Path("/securekeys/{dir:.*}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="getSecureDirectoryJson",httpMethod="GET", response = Response.class, notes = "Get one or multiple key values via trusted reqeust.")
	public Response getSecureDirectoryJson(@PathParam("dir") String dir, @QueryParam("keys") String keys, @QueryParam("enableSensitiveData") boolean bEnableSensitive) throws IOException
	{
		LOG.debug("getSecureDirectoryJson - processing get of {}, queryParam={}", dir,keys);
		Response response = checkPreconditions();
		if (response!=null)
		{
			LOG.debug("GET preconditions does not met for {}, reply with status: {}", dir, response.getStatus());
			return response;
		}
		
		// Any failure, including the permission exception thrown by getNodes or
		// getResolvedKeyList, becomes a 500 response carrying the exception message.
		try
		{
			String getdir=dir;
			if (bEnableSensitive)
				getdir="expandconfig/"+dir;
			JsonObject result = getResourcesAsJSON(getdir, keys);
			JsonObject revisedresult = result;
			if (bEnableSensitive)
				revisedresult = reviseResultSet(result);
			filterResult(revisedresult,false);
			response = this.buildResponse(revisedresult);
			LOG.debug("built response for {}, {}",dir, response.getStatus());
		}
		catch (Exception e)
		{
			LOG.debug("exception handling getDirectoryJson for dir {} keys {}",dir,keys);
			LOG.debug("exception:",e);
			response=buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
		return response;
	}

	/**
	 * Rejects an empty key list with 400 before checking preconditions. It then reads the keys
	 * from the root directory as cached values and returns them without calling filterResult, so
	 * neither secure-key removal nor ACL filtering happens on this path.
	 */
	public Response getAdminKeys(@ApiParam(value = "List of key names separated by comma", required = true) @QueryParam("keys") String keys) throws IOException
	{
		LOG.debug("getAdminKeys() is called , keys={}", keys);
		if (keys==null || keys.length()==0)
		{
			return buildFailedResponseMsg(Status.BAD_REQUEST, "No key names specified.");
		}
		
		Response response = checkPreconditions();
		if (response!=null)
		{
			LOG.debug("GET preconditions does not met for {}, reply with status: {}", keys, response.getStatus());
			return response;
		}
		
		try
		{
			JsonObject result = getResourcesAsJSON("", keys);
			response = this.buildResponse(result);
			LOG.debug("getAdminKeys - return response: {}, payload: {}", response.getStatus(), result);
		}
		catch (Exception e)
		{
			LOG.debug("getAdminKeys - exception:",e);
			response=buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
		return response;
	}

	/**
	 * Builds a new object holding only the keys that start with expandconfig/, with that
	 * 13-character prefix cut off. For example, "expandconfig/global/a" becomes "global/a", and
	 * any key without the prefix is dropped.
	 */
	protected JsonObject reviseResultSet(JsonObject orginalResult)
	{
		JsonObject newresult = new JsonObject();
		Set<String> keySet = orginalResult.keySet();
		for (String key:keySet)
		{
			// strip the "expandconfig/" prefix
			if (key.startsWith("expandconfig/"))
				newresult.put(key.substring(13), orginalResult.get(key));
		}
		return newresult;
	}

	/**
	 * Reads the full tree with configInst.getall(""). Its top-level "global" object is what
	 * filterResultFromAllKeysList masks when bCheckPredefinedSecureKey is true. Any exception
	 * after the checks yields 500 with the message prefixed.
	 */
	private Response getAllKeys(boolean bCheckPredefinedSecureKey) throws IOException
	{
		LOG.debug("processing get of all global settings.");
		Response response = checkPreconditions();
		if (response!=null)
		{
			LOG.debug("GET preconditions for global settings failed, return with {}", response.getStatus());
			return response;
		}
		
		// The identity check only runs when authentication is enabled; a non-admin gets 401 here,
		// whereas the update paths answer 403.
		if (authEnabled && !configAuth.validateUserIdentityAsSysAdmin(servletRequest))
		{
			LOG.error("The user doesn't have permisson to get all global settings.");
			response = buildFailedResponse(Status.UNAUTHORIZED);
			return response;
		}
		
		try
		{
			JSONObject result = configInst.getall("");
			filterResultFromAllKeysList(result,bCheckPredefinedSecureKey);
			response = Response.ok(result.serialize(true)).build();
			LOG.debug("built response for all global settings, {}", response.getStatus());
		}
		catch (Exception e)
		{
			LOG.error("exception when get all global settings:",e);
			response=buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, "Exception when get all global settings - " + e.getMessage());
		}
		
		return response;
	}

	/**
	 * A non-empty keys parameter is read from the root directory through getDirectoryJson, with
	 * sync passed along. An empty or missing one returns all keys with the values of predefined
	 * secure keys masked.
	 */
	@GET
	@Path("/keys")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="getKeys",httpMethod="GET", response = Response.class, notes = "Return all global keys stored in config service when leaving parameter \"keys\" empty, or a specific key value.")
	public Response getKeys(@QueryParam("keys") String keys, @QueryParam("sync") String sync) throws IOException
	{
		
	LOG.debug("processing getKeys, queryParam: keys='{}', sync='{}'",keys,sync);
	if (keys!=null && keys.length()>0)
		return getDirectoryJson("",keys,sync);
	else
		return getAllKeys(true);
	}
	
	/**
	 * A missing or empty scope falls back to "global"; any other value is passed unchanged to
	 * getPersistedKeys.
	 */
	@GET
	@Path("/keysUpdated")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="getUpdatedKeys with a scope",httpMethod="GET", response = Response.class, notes = "Return all keys stored in config service that have been explicitly updated. Default scope is global, other scopes are not supported yet.")
	public Response getGlobalUpdatedKeys(@QueryParam("scope") String scope) throws IOException
	{
		String scopeStr = scope!=null && !scope.isEmpty()? scope:"global";
		return getAllUpdatedKeysJson(scopeStr);
	}
	
	/**
	 * Returns only the keys that getPersistedKeys reports for the scope, after the same
	 * precondition and system-admin checks as getAllKeys. The empty-scope 400 cannot arise through
	 * getGlobalUpdatedKeys, which substitutes "global" first.
	 */
	private Response getAllUpdatedKeysJson(String scope) throws IOException
	{
		LOG.debug("processing get all updated keys under {}",scope);
		if (scope==null || scope.isEmpty())
		{
			return buildFailedResponseMsg(Status.BAD_REQUEST, "Missing scope of the request.");
		}
		
		Response response = checkPreconditions();
		if (response!=null)
		{
			LOG.debug("GET preconditions did not meet for all updated keys under {}, reply with {}", scope , response.getStatus());
			return response;
		}
		
		//check read access
		if (authEnabled && !configAuth.validateUserIdentityAsSysAdmin(servletRequest))
		{
			LOG.error("The user doesn't have permisson to get all global settings.");
			response = buildFailedResponse(Status.UNAUTHORIZED);
			return response;
		}

		JSONObject jsonResult = configInst.getPersistedKeys(scope);

		// wrap under "global" so the predefined secure keys are masked in place
		JSONObject globalres = new JSONObject();
		
		globalres.put("global", jsonResult);
		
		filterResultFromAllKeysList(globalres,true);
	
		// jsonResult, not the wrapper, is serialized. It still carries the masked values because
		// the wrapper holds the same object, and the filter replaced values inside it in place.
		response = Response.ok(jsonResult.serialize(true)).build();
		return response;
	}
	
	/**
	 * sync counts as true only when it equals "true" ignoring case (e.g. "TRUE"); anything else,
	 * including null, reads cached values. Predefined secure keys are removed, ACL filtering is
	 * applied, and key names are HTML-escaped before the response is built.
	 */
	@GET
	@Path("/keys/{dir:.*}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="getDirectoryJson",httpMethod="GET", response = Response.class, notes = "Get one or multiple key values.")
	public Response getDirectoryJson(@PathParam("dir") String dir, @QueryParam("keys") String keys, @QueryParam("sync") String sync) throws IOException
	{
		LOG.debug("processing get of {}, queryParam: keys='{}', sync='{}'",dir,keys,sync);

		Response response = checkPreconditions();
		if (response!=null)
		{
			LOG.debug("GET preconditions does not met for {}, reply with status: {}", dir, response.getStatus());
			return response;
		}
		
		try
		{
			JsonObject result = getResourcesAsJSON(dir, keys, StringUtils.equalsIgnoreCase(sync, "true"));
			
			filterResult(result,true);
			
			response = this.buildResponse(escapeHtmlFromResponse(result));
			LOG.debug("built response for {}, {}",dir, response.getStatus());
		}
		catch (Exception e)
		{
			LOG.debug("exception handling getDirectoryJson for dir {} keys {}",dir,keys);
			LOG.debug("exception:",e);
			response=buildFailedResponseMsg(Status.INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
		return response;
	}

	/**
	 * Escapes only the key names and copies the values as they are; for example, key "a<b" becomes
	 * "a&lt;b". A null result gives null, and the input object is left unmodified.
	 */
	protected JsonObject escapeHtmlFromResponse(JsonObject result) {
		if (result == null) return null;
		JsonObject newresult = new JsonObject();
		for(String key : result.keySet()){
			newresult.put(StringEscapeUtils.escapeHtml(key), result.get(key));
		}
		return newresult;
	}

	/**
	 * Edits result in place. The loop runs over a copy of the key set, so remove can run during
	 * the loop without altering the collection being iterated. ACL filtering runs whenever access
	 * checking is enabled, regardless of bCheckPredefinedSecureKey.
	 */
	protected void filterResult(JsonObject result, boolean bCheckPredefinedSecureKey)
	{
		// remove predefine secure keys from the result, do not display them
		if (bCheckPredefinedSecureKey)
		{
			Set<String> keySet = result.keySet();
			for (String key:new ArrayList<String>(keySet))
			{
				if (aclDefInst.isPredefinedSecuredKey(key))
				{
					LOG.debug("key, {} is a predefined secure key, remove it from result",key);
					result.remove(key);
				}
			}
		}
			
		//check and filter result if acl is enabled.
		if (aclDefInst.isAccessCheckEnabled())
			configAuth.checkAndFilterResult(result,aclDefInst, servletRequest);

		LOG.debug("filterResult - finish - keys={}",result.keySet());
	}
	
	/**
	 * Unlike filterResult, predefined secure keys keep their names, and only their values under
	 * the top-level "global" object are replaced with "XXX_NODATA", so the key still shows as
	 * present. When bCheckPredefinedSecureKey is true, result must contain a "global" entry that
	 * is a JSONObject.
	 */
	@SuppressWarnings("unchecked")
	protected void filterResultFromAllKeysList(JSONObject result, boolean bCheckPredefinedSecureKey)
	{
		// overwrite predefine secure keys' value from the result
		if (bCheckPredefinedSecureKey)
		{
			JSONObject keysUnderGlobal = (JSONObject)result.get("global");
			Set<String> keySet = keysUnderGlobal.keySet();
			for (String key:keySet)
			{
				if (aclDefInst.isPredefinedSecuredKey(key))
				{
					LOG.debug("key, {} is a predefined secure key, reset the value from result",key);
					keysUnderGlobal.put(key, "XXX_NODATA");
				}
			}

		}
			
		//check and filter result if acl is enabled.
		if (aclDefInst.isAccessCheckEnabled())
			configAuth.checkAndFilterNoRead(result,aclDefInst);

		LOG.debug("filterResultFromAllKeysList - finish - result={}",result);
	}

	/**
	 * Shortcut that always reads cached values.
	 */
	protected JsonObject getResourcesAsJSON(String dir, String keys) throws Exception
	{
		return getResourcesAsJSON(dir,keys,false);
	}
	
	/**
	 * A non-empty keys list selects individual values under dir; otherwise the whole subtree under
	 * dir is returned.
	 */
	protected JsonObject getResourcesAsJSON(String dir, String keys, boolean bSync) throws Exception
	{
		JsonObject result;
		if (keys!=null && keys.length()>0)
		{
			result = getMultipleNodes(dir,keys,bSync);
		}
		else
		{
			result = getNodes(dir,bSync);
		}
		
		return result;
	}
	
	/**
	 * Requires system-admin identity only when auth is enabled and needCheckUserIdentify flags
	 * dir; a failed check throws, and callers turn that into 500. The fetched entries go into a
	 * new JsonObject, and that new object is what later filtering edits.
	 */
	private JsonObject getNodes(String dir, boolean bSync) throws Exception
	{
		if (authEnabled && needCheckUserIdentify(dir))
		{
			if (!configAuth.validateUserIdentityAsSysAdmin(servletRequest))
				throw new Exception("The user doesn't have permisson to get the data.");
		}
		
		JsonObject nodes = new JsonObject();
		nodes.putAll(configInst.get(dir,bSync));

		return nodes;
	}
	
	/**
	 * bSync true reads through configInst.getValue; false uses getCachedValue.
	 */
	private String getValue(String dir, boolean bSync) throws Exception
	{
		if (bSync)
			return configInst.getValue(dir);
		else
			return configInst.getCachedValue(dir);
	}
	
	//check user's identity if at least on key need to be checked
	private String[] getResolvedKeyList(String[] keylist,String resolvedDir) throws Exception
	{
		// Every full key is built first and identity is checked once for the whole list. A single
		// protected key therefore makes the entire request need system-admin rights, and no value
		// is read before that check. Keys are trimmed, so "a, b" under "global/" resolves to
		// "global/a" and "global/b".
		String[] resolvedKeyList = new String[keylist.length];
		boolean bNeedCheckUserIdentity  = false;
		for(int i=0;i<keylist.length;i++)
		{
			String key = keylist[i].trim();
			String fullkey = resolvedDir + key;
			resolvedKeyList[i] = fullkey; 
			bNeedCheckUserIdentity=(bNeedCheckUserIdentity||needCheckUserIdentify(fullkey));
		}
		
		if (bNeedCheckUserIdentity && authEnabled)
		{
			if (!configAuth.validateUserIdentityAsSysAdmin(servletRequest))
				throw new Exception("The user doesn't have permisson to get the data.");
		}
		
		return resolvedKeyList;
	}
	
	/**
	 * Result keys are the full resolved paths, not the names as given. String.split drops trailing
	 * empty entries, so "a,b," yields two keys, while an inner empty entry, as in "a,,b", yields
	 * the directory path itself as a key.
	 */
	protected JsonObject getMultipleNodes(String dir, String keys, boolean bSync) throws Exception{
		JsonObject result = new JsonObject();
		String[] keylist = keys.split(",");
		String resolvedDir = resolveDirPath(dir);
		String[] resolvedKeyList = getResolvedKeyList(keylist,resolvedDir);
		for(int ii=0;ii<resolvedKeyList.length;ii++)
		{
			String fullkey = resolvedKeyList[ii];
			String value = getValue(fullkey,bSync);
			result.put(fullkey, value);
		}

		return result;
	}
	
	/**
	 * A trailing * is dropped, and a slash is appended to any non-empty result. For example,
	 * "global*" and "global" both give "global/", "global/" stays as it is, and "" stays empty so
	 * keys are looked up at the root. A null dir throws.
	 */
	protected String resolveDirPath(String dir) throws Exception
	{
		String result;
		
		if (dir == null)
			throw new Exception ("invalid input to resolveDirPath, dir cannot be null");
		
		if (dir.endsWith("*"))
			result = dir.substring(0,dir.length()-1);
		else
			result = dir;
		
		if ((result.length()>0) && !result.endsWith("/"))
			result = result + "/";
		
		return result;
	}

	/**
	 * Replaces, inside the list's own entries, each predefined secure key's value with its
	 * encrypted form. Null or empty values and all other keys are left untouched, and a null list
	 * is ignored.
	 */
	protected void encryptPredefinedSecureKeys(ArrayList<Map.Entry<String, String>> pairs)
	{
		if (pairs==null)
			return;

		for(Map.Entry<String,String> pair:pairs)
		{
			String sKey=pair.getKey();
			if (aclDefInst.isPredefinedSecuredKey(sKey))
			{
				String sValue = pair.getValue();
				if (StringUtils.isNotEmpty(sValue))
				{
					String encryptedValue = encrypt(sValue);
					pair.setValue(encryptedValue);
					LOG.debug("encryptPredefinedSecureKeys - key={}, value is encrypted.",sKey);
				}
			}
		}		
	}
	
	/**
	 * Protected, so subclasses can replace the encryption that encryptPredefinedSecureKeys
	 * applies.
	 */
	protected String encrypt(String sValue)
	{
		return AAAUtils.encryptString(sValue);
	}
		
	/**
	 * Order matters here. A null body is rejected with 400, then system-admin identity and write
	 * ACL are checked, then data types are validated, and only after that are values harvested and
	 * stored. Every rejection and the final outcome write an audit entry.
	 */
	@PUT
	@Path("/keys/global")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="putGlobal",httpMethod="PUT", response = Response.class, notes = "Update or create one or multiple global keys with JSON in the body.")
	public Response putGlobal(@ApiParam(value = "JSON", required = true) JsonObject objectIn) 
	{
		String endpoint = "PUT /keys/global";
		logAuditInfo(endpoint, "is called", objectIn);
		
		if (objectIn == null)
		{
			logAuditInfo(endpoint, "failed", "400", "Invalid payload: null");
			return buildFailedResponseMsg(Status.BAD_REQUEST, "Invalid payload: null");
		}
		
		Response resp = isUpdateAllowed(endpoint, objectIn);
		if (resp != null)
			return resp;

		//Check input data types
		resp = validateInputData(objectIn, endpoint, new ArrayList<String>());
		if (resp != null)
			return resp;
		
		return putGlobalSettings(objectIn, endpoint);
	}
	
	/**
	 * Same pipeline as putGlobal, except that permission comes from isTrustUpdateAllowed, which
	 * checks write access without the system-admin requirement, and no separate null check runs
	 * before it.
	 */
	@ITrustVerificationFilter
	@PUT
	@Path("/securekeys/global")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="putGlobalTrust",httpMethod="PUT", response = Response.class, notes = "Update or create one or multiple global keys with JSON in the body via trusted reqeust.")
	public Response putGlobalTrust(@ApiParam(value = "JSON", required = true) JsonObject objectIn)
	{
		String endpoint = "PUT /securekeys/global";
		
		logAuditInfo(endpoint, "is called", objectIn);
		
		Response resp = isTrustUpdateAllowed(endpoint, objectIn);
		if (resp != null)
			return resp;
		
		//Check input data types
		resp = validateInputData(objectIn, endpoint, new ArrayList<String>());
		if (resp != null)
			return resp;
		
		return putGlobalSettings(objectIn, endpoint);
	}
	
	/**
	 * The RequestContext opened for the caller's user name stays open across harvesting,
	 * encryption and putMany, and closes when the try block ends. Nested objects are flattened to
	 * slash-joined keys, e.g. {"a":{"b":1}} becomes ("a/b","1"). Predefined secure values are
	 * encrypted before they reach putMany. Any exception, including one from opening or closing
	 * the context, yields 400; success yields 200 with no body.
	 */
	protected Response putGlobalSettings(JsonObject objectIn, String endpoint)
	{
		try (AutoCloseable closer = RequestContext.open(configAuth.getUserName(servletRequest))) {
			ArrayList<Map.Entry<String,String>> pairs = new ArrayList<>();
			KeyUtils.harvestKeyValuesSkipACL(pairs, null, objectIn);

			encryptPredefinedSecureKeys(pairs);

			configInst.putMany("global", pairs);
		} catch (Exception e) {
			LOG.error("exception handling putGlobalSettings",e);
			logAuditInfo(endpoint, "exception", "400", e.getMessage());
			return buildFailedResponseMsg(Status.BAD_REQUEST, "Exception when PUT global settings - " + e);
		} 
		
		logAuditInfo(endpoint, "succeed", "200", "Succeed");
		return Response.ok().build();
	}
	
	/**
	 * A blank dir gives 404 without any permission check. Otherwise buildJson turns the path into
	 * a one-key object so that isUpdateAllowed can run its write ACL check against that key name.
	 */
	@DELETE
	@Path("/keys/{dir:.*}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="deleteDirectory",httpMethod="DELETE", response = Response.class, notes = "Delete a global key. For example, the \"dir\" will look like this: global/$keyname")
	public Response deleteDirectory(@PathParam("dir") String dir)
	{
		String endpoint = "DELETE /keys/" + dir;
		logAuditInfo(endpoint, "is called", "");
		
		if (StringUtils.isBlank(dir))
		{
			logAuditInfo(endpoint, "not found", "404", "");
			return Response.status(Status.NOT_FOUND).build();
		}
		
		Response resp = isUpdateAllowed(endpoint, buildJson(dir));
		if (resp != null)
			return resp;

		return deleteKeys(dir);
	}
	
	/**
	 * Mirrors deleteDirectory but authorizes through isTrustUpdateAllowed.
	 */
	@ITrustVerificationFilter
	@DELETE
	@Path("/securekeys/{dir:.*}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="deleteDirectoryTrust",httpMethod="DELETE", response = Response.class, notes = "Delete a global key via trusted request. For example, the \"dir\" will look like this: global/$keyname")
	public Response deleteDirectoryTrust(@PathParam("dir") String dir)
	{
		String endpoint = "DELETE /securekeys/" + dir;
		
		logAuditInfo(endpoint, "is called", "");
		
		if (StringUtils.isBlank(dir))
		{
			logAuditInfo(endpoint, "not found", "404", "");
			return Response.status(Status.NOT_FOUND).build();
		}
		
		Response resp = isTrustUpdateAllowed(endpoint, buildJson(dir));
		if (resp != null)
			return resp;

		return deleteKeys(dir);
	}

	/**
	 * Returns 204 on success. Any exception from opening the context or from deleteKey is logged
	 * and reported as 404 rather than 500, whatever its cause.
	 */
	protected Response deleteKeys(String dir)
	{
		Response result = Response.noContent().build();
		
		try (AutoCloseable closer = RequestContext.open(configAuth.getUserName(servletRequest))) {
			LOG.debug("Deleting key, {}", dir);
			configInst.deleteKey(dir);
		} catch (Exception e) {
			LOG.error("exception handling deleteKeys for dir {}",dir);
			LOG.error("exception:",e);
			result=Response.status(Status.NOT_FOUND).build();
		}

		return result;
	}

	/**
	 * Returns null when the update may proceed, and a ready error Response otherwise. With auth
	 * disabled it always returns null. With auth on, a non-admin gets 403, and a ConfigException
	 * from the write check is returned with its own status and message.
	 */
	protected Response isUpdateAllowed(String endpoint, JsonObject objectIn)
	{
		//Check authentication and authorization 
		if (authEnabled)
		{
			//Authenticated as system administrator 
			if (!configAuth.validateUserIdentityAsSysAdmin(servletRequest))
			{
				logAuditInfo(endpoint, "forbidden", "403", "System admin privilege is required for update.");
				return Response.status(Status.FORBIDDEN).build();
			}
			
			//Authorized for update persistent data
			try {
				configAuth.checkForNoWrite(objectIn, aclDefInst);
			} catch (ConfigException ce) {
				logAuditInfo(endpoint, "exception", String.valueOf(ce.getStatusCode()), ce.getMessage());
				return buildFailedResponseMsg(ce.getStatus(), ce.getMessage());
			}
		}
		return null;
	}

	/**
	 * Same contract as isUpdateAllowed, where null means allowed, but only the write-access check
	 * runs, with the servlet request passed in.
	 */
	protected Response isTrustUpdateAllowed(String endpoint, JsonObject objectIn)
	{
		//Check authentication and authorization 
		if (authEnabled)
		{
			try {
				configAuth.checkForWriteAccess(objectIn, aclDefInst, servletRequest);
			} catch (ConfigException ce) {
				logAuditInfo(endpoint, "exception", String.valueOf(ce.getStatusCode()), ce.getMessage());
				return buildFailedResponseMsg(ce.getStatus(), ce.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * errMsgs is filled by collectInputDataErrors. Any entry at all gives 400 listing every
	 * message, and an empty list lets the caller continue.
	 */
	protected Response validateInputData(JsonObject objectIn, String endpoint,  ArrayList<String> errMsgs)
	{
		metaInst.collectInputDataErrors(objectIn, errMsgs);
		if (errMsgs.size()>0)
		{
			logAuditInfo(endpoint, "failed", "400", "Invalid input data: " + errMsgs.toString());
			return buildFailedResponseMsg(Status.BAD_REQUEST, "Invalid data type: " + errMsgs.toString());
		}
		return null;
	}
	
	/**
	 * Strips a leading "global/" (7 characters): "global/foo" gives {"foo":""}, while "other/foo"
	 * stays {"other/foo":""}. A blank dir gives an empty object.
	 */
	protected JsonObject buildJson(String dir){
		JsonObject objectIn = new JsonObject();
		
		if (StringUtils.isBlank(dir))
			return objectIn;
		
		String keyname = dir;
		if (dir.startsWith("global/"))
			keyname = dir.substring(7);
		
		objectIn.put(keyname, "");
		return objectIn;
	}
}
