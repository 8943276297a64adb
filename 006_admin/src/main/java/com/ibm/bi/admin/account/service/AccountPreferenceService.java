/*
 * Reads and writes a user's account preferences through content manager clients built from the
 * current request's BiBus. queryById checks that the account exists and fetches its preference. If
 * the preference has no children yet, it copies the model account's folders, pages and preferences
 * onto it, then re-reads it before processUserPref builds the JSON reply. updateAccountPreferences
 * checks the user-management capability and splits the posted JSON into user fields and preference
 * fields, using the reflected field names of the model classes. Depending on the account, it may
 * update the user record first, then folds the option keys listed in optionsMap into an "options"
 * array and writes the preference. namespacePath, set through its setter, is applied only to the
 * account service client.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMAccountPreferenceService;
import com.ibm.bi.admin.account.cmservice.CMAccountService;
import com.ibm.bi.admin.account.cmservice.CMClientService;
import com.ibm.bi.admin.account.configuration.AccountConfig;
import com.ibm.bi.admin.account.model.CMAccount;
import com.ibm.bi.admin.account.model.CMAccountPreference;
import com.ibm.bi.admin.account.model.CMBaseObject;
import com.ibm.bi.admin.account.model.GlobalSetting;
import com.ibm.bi.admin.account.model.LdapUser;
import com.ibm.bi.admin.account.model.ModelMapping;
import com.ibm.bi.admin.account.utilities.AccountMessageKeys;
import com.ibm.bi.admin.account.utilities.AccountUtils;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.utilities.AdminLogger;
import com.ibm.bi.admin.commons.utilities.AdminLoggerFactory;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Service for a user's preference
 * 
 */

public class AccountPreferenceService {

	/**
	 * Used only to log the preference payload at debug level before it is written.
	 */
	private static final AdminLogger logger = AdminLoggerFactory.getLogger(AccountPreferenceService.class);

	/**
	 * Injected per call; every service client, BiBus lookup and error locale in this class is
	 * taken from it.
	 */
	@Context
	protected HttpServletRequest request;
	@Context
	protected HttpServletResponse response;

	/**
	 * Converts CMAccount, CMAccountPreference, LdapUser and GlobalSetting objects to and from
	 * JSON.
	 */
	@Inject
	protected JsonEngine engine;

	/**
	 * Passed to every CMAccountService that getCMAccountService creates; it stays null unless
	 * setNamespacePath was called.
	 */
	private String namespacePath;

	/**
	 * Maps a preference key to the option type written to the content manager. In
	 * seperateProperties its keys mark payload entries as preference data, and
	 * handleOptionsProperty moves those keys into the "options" array.
	 */
	protected static final Map<String, String> optionsMap  = new HashMap<String, String>();
	static {
		optionsMap.put("linesPerPage", "portalOptionInt");
		optionsMap.put("automaticPageRefresh","portalOptionInt");
		optionsMap.put("showOptionSummary","portalOptionBoolean");
		optionsMap.put("listViewSeparator","portalOptionListSeparator");
		optionsMap.put("displayMode","portalOptionDisplayMode");
		optionsMap.put("columnsPerPage","portalOptionInt");
		optionsMap.put("showWelcomePage","portalOptionBoolean");
		optionsMap.put("showHiddenObjects","portalOptionBoolean");
		optionsMap.put("cmmPortal","portalOptionXMLEncodedXML");
		optionsMap.put("homePage","portalOptionString");
		optionsMap.put("accessibilityFeatures", "genericOptionBoolean");
		optionsMap.put("biDirectionalFeaturesEnabled", "genericOptionBoolean");
		optionsMap.put("baseTextDirection", "genericOptionAnyURI");
		// A skin value is turned into a portal skin search path by formChildOptions, not stored as
		// given.
		optionsMap.put("skin", "portalOptionSearchPathSingleObject");


        // A payload key already in its full URI form is also recognised; formChildOptions leaves
        // such a name unchanged, because only the short key gets a prefix.
        optionsMap.put("http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures", "genericOptionBoolean");
	}
	// Common capbilities
	private static final String[] CAPABILITY_MANAGE_USERS = {"canUseUsersGroupsAndRolesTool"};


	/**
	 * A new SOAP bridge client is built on each call, and any failure, including getting the
	 * BiBus, is wrapped in AdminException.
	 */
	protected CMClientService<CMAccount> getCMAccountService()
			throws AdminException {

		CMAccountService cmAccountService = null;
		try {
			SoapBridgeClient client = new SoapBridgeClient(
					BiBusUtils.getBiBus(request));
			cmAccountService = new CMAccountService(client);
			cmAccountService.setNamespace(namespacePath);
			return cmAccountService;
		} catch (Exception e) {

			throw new AdminException(e);
		}
	}

    /**
     * Returns 404 if the account or its preference is missing. Returns 204 if the preference still
     * has no children after a profile copy, and 200 with the preference JSON otherwise.
     */
    public Response  queryById(String storeId, EndpointProperty ep) {
        ResponseBuilder responseBuilder = null;

        // The account is looked up first, so an unknown store id gives 404 before any preference
        // lookup.
        CMAccount preAccount = getCMAccountService().getByStoreId(storeId, ep);
        if (preAccount == null) {
        	return Response
        			.status(Status.NOT_FOUND)
            		.entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(request.getLocale()))
            		.build();
        }
        CMAccountPreference accountPreference = getAccountPreferenceService()
                .getByStoreId(storeId, ep);

        if(accountPreference == null){
            responseBuilder = Response
            		.status(Status.NOT_FOUND)
            		.entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(request.getLocale()));
        }
        else if (!accountPreference.isHasChildren()){
        	//if have account, but preference is not created
        	//force to create a preference, and return
            try {
            	// Copies the model account's content onto this account; the preference is then
            	// fetched again because the object already in hand predates the copy.
            	createProfileByPath(accountPreference.getSearchPath());
    			CMAccountPreference accountPreferenceSec = getAccountPreferenceService()
    					.getByStoreId(storeId, ep);
    			// The copy did not produce any preference content, so the reply has no body.
    			if(!accountPreferenceSec.isHasChildren()){
    				return Response.noContent().build();
    			}
				responseBuilder = processUserPref(request, accountPreferenceSec);
			} catch (Exception e) {
				// Wraps failures from the copy or the re-read, including a null second lookup.
				throw new AdminException(e);
			}

        }
        else{
        	responseBuilder = processUserPref(request, accountPreference);
        }
        // Every branch that reaches here has assigned responseBuilder.
        return responseBuilder.build();
    }

    /**
     * Update user information with account and account preference information
     * @param userService
     * @param accountService
     * @param perfJsonStr
     * @param targetAccountId
     * @param endPoint
     * @param capabilities
     * @return
     */
    public Response updateAccountPreferences(UserService userService,
                                             AccountService accountService,
                                             String perfJsonStr,
                                             String targetAccountId,
                                             EndpointProperty endPoint,
                                             UserCapabilities capabilities) {
        // We will need to separate JSON string to two part
        // One is for update user's basic information
        // The other is for update account preference

        StringBuffer userSB = new StringBuffer();
        // Filled by seperateProperties with the preference half of the payload; userSB gets the
        // user half.
        StringBuffer preferenceSB = new StringBuffer();

    	// The capability check comes first, so callers without user-management rights get 403
    	// before any input is read.
    	if (! capabilities.verify(CAPABILITY_MANAGE_USERS) )
        {
        	return Response.status(Status.FORBIDDEN).build();
        }

        //This is a validity check.
        if(perfJsonStr == null || "".equals(perfJsonStr)
        		|| targetAccountId == null || "".equals(targetAccountId))
        {
            // A missing payload or account id writes nothing and returns 204.
            return Response.noContent().build();
        }

        // Fetches the account whose search path decides below how the payload is split.
        CMAccount tmpAccount = accountService.getAccountById(targetAccountId,endPoint);
        if(tmpAccount == null){
        	return Response.status(Status.NOT_FOUND)
            		.entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(request.getLocale()))
            		.build();
        }
        try{
            // With the built-in LDAP started and a NorbeviaEx account, the user fields are written
            // first. The preference is written only after the user update ran.
            if(AccountConfig.isBuildInLDAPStarted() &&
                    tmpAccount.getSearchPath().contains("NorbeviaEx")){
                //separate the JSON string into user and preference parts
                seperateProperties(perfJsonStr, userSB, preferenceSB);
                // The user record is written before the preference, and the preference is written
                // only when this returns true.
                boolean updateOk = updateAccountUser(userService, accountService, tmpAccount.getUserName(), userSB.toString(), endPoint);
                if (updateOk){
                	updateAccountPreference(targetAccountId, preferenceSB.toString());
                }
            } else if (tmpAccount.getSearchPath().equalsIgnoreCase("CAMID(\"::Anonymous\")")){
            	// For the anonymous account the whole payload goes to the preference without
            	// splitting; updateAccountPreference still drops "owner" and folds the option
            	// keys.
            	updateAccountPreference(targetAccountId, perfJsonStr);
            } else {
                //separate the JSON string into user and preference parts
                seperateProperties(perfJsonStr, userSB, preferenceSB);
                // For other accounts the user half is discarded and only the preference half is
                // written.
                updateAccountPreference(targetAccountId, preferenceSB.toString());
            }
        } catch (JSONException|UnsupportedEncodingException ex){
            throw new AdminException(ex);
        }
        // The reply echoes the submitted payload, not what the content manager stored.
        return Response.ok(engine.toJson(perfJsonStr)).build();
    }

	/**
	 * Creates a fresh client on each call; unlike the account service, no namespace is set on it.
	 */
	protected CMClientService<CMAccountPreference> getAccountPreferenceService()
			throws AdminException {
		CMAccountPreferenceService accountPreferenceService = null;
		try {
			SoapBridgeClient client = new SoapBridgeClient(
					BiBusUtils.getBiBus(request));
			accountPreferenceService = new CMAccountPreferenceService(client);
			return accountPreferenceService;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
     * Process using preference, we will extract it to a method for convenience consideration
     * @param request
     * @param accountPreferenceSec
     * @return
     */
    private ResponseBuilder processUserPref(
			HttpServletRequest request,
			CMAccountPreference accountPreferenceSec) {
        AccountUtils.handleAccountOwner(request, accountPreferenceSec);

        JSONObject responseJson = null;

        try {
	        responseJson = AccountUtils.handleOptionsProperty(
	                accountPreferenceSec, request);

            // A missing global setting still yields a "globalSetting" key, holding an empty
            // object.
            GlobalSetting setting = GlobalSetting.parseFrom(request);

            responseJson.put("globalSetting", setting == null ?
                    new JSONObject() : new JSONObject(engine.toJson(setting)));
		} catch (JSONException e) {
			throw new AdminException(e);
		}
        return Response.ok(responseJson);
	}

    /**
     * The path id is written into the JSON after parsing, so it replaces any "id" in the payload.
     * The result is mapped to CMAccountPreference and sent, and the service's return value becomes
     * the 200 body.
     */
    private Response update(final String id, String jsonString) {
        ResponseBuilder responseBuilder = null;
        try{
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonObject.put("id", id);
            CMAccountPreference accountPreference = engine.fromJson(jsonObject.toString(), CMAccountPreference.class);
            responseBuilder = Response.ok(getAccountPreferenceService().update(accountPreference));
        } catch (org.apache.commons.json.JSONException ex){
            throw new AdminException(ex);
        }
        return responseBuilder.build();
    }

	public String getNamespacePath() {
		return namespacePath;
	}

	public void setNamespacePath(String namespacePath) {
		this.namespacePath = namespacePath;
	}

    /**
     * Seperate the preference properties into two groups
     * One is internal user's preference, which includes the following: <br>
     * 1--properties for account_user<br>
     *    such as: description, userName, etc.<br>
     * 2--properties for account_preference<br>
     *    such as: skinName, lines_per_page, etc.
     * @param payloadString
     * @param accountUserString -- Properties for update user
     * @param preferenceString --Properties for update preference
     */
    private void seperateProperties(String payloadString,
			StringBuffer accountUserString,
			StringBuffer preferenceString) {
        try {
			// Invalid payload JSON is wrapped in AdminException by the catch below.
			JSONObject jsonObject = new JSONObject(payloadString);

		    JSONObject accountUser = new JSONObject();
		    JSONObject accountPreference = new JSONObject();

			// getDeclaredFields skips inherited fields, which is why the CMBaseObject field names
			// are collected into a set of their own.
			Set<String> userfieldNameSet = getPropertySet(new CMAccount());
		    Set<String> preferencefieldNameSet = getPropertySet(new CMAccountPreference());
		    Set<String> baseObjectNameSet = getPropertySet(new CMBaseObject());

		    Set<String> keyset = jsonObject.keySet();

		    for(String key : keyset){
		    	// User fields are checked first, so a key declared on both CMAccount and
		    	// CMAccountPreference goes only to the user part.
		    	if(userfieldNameSet.contains(key)){
		    		accountUser.put(key, jsonObject.get(key));
		    	} else if ((preferencefieldNameSet.contains(key)
                        || optionsMap.keySet().contains(key) // accessibilityFeatures, biDirectionalFeaturesEnabled, baseTextDirection belong to account preference
                        || baseObjectNameSet.contains(key)) && !key.equalsIgnoreCase("owner")){  // owner is never sent with the preference
		    		// "owner" is excluded in any letter case, and keys matching none of the sets
		    		// are dropped from both parts.
		    		accountPreference.put(key, jsonObject.get(key));
		    	}
		    	else {
		    		//drop other property
		    	}
		    }
		    // Both buffers are appended to, not replaced, so callers pass empty buffers.
		    accountUserString.append(accountUser.toString());
		    preferenceString.append(accountPreference.toString());
		} catch (JSONException ex) {
			throw new AdminException(ex);
		}
	}

    /**
     * Every optionsMap key found in the object is removed from the top level and added to the
     * array as a typed option. For example, {"linesPerPage":"15","x":1} becomes
     * {"x":1,"options":[{"type":"portalOptionInt","name":"linesPerPage","value":"15"}]}. "options"
     * is put even when no key matched, replacing any existing value with an empty array.
     */
    private void handleOptionsProperty(JSONObject object) throws JSONException {
    	Set<String> keySet = object.keySet();
    	Set<String> optionsKeySet = optionsMap.keySet();
    	JSONArray optionsArray = new JSONArray();
    	//将所有的option中option属性放到
    	 String childOptions = "";
    	for(String key : optionsKeySet){
    		if(keySet.contains(key)){
    			// optString turns non-string values into text, so an integer 15 is sent as "15".
    			childOptions = formChildOptions(key, optionsMap.get(key), object.optString(key));
    			object.remove(key);
    			// The option built as a string is parsed back into a JSONObject for the array.
    			optionsArray.add(new JSONObject(childOptions));
    		}
    	}
    	object.put("options", optionsArray);
	}
    /**
     * Build a single option as a JSON string
     * @param key
     * @param type
     * @param value
     * @return
     */
	private String formChildOptions(String key, String type,
			String value) {
		StringBuilder builder = new StringBuilder();
        String tmpKey = key;
        // Only the short accessibility and bidirectional keys get a namespace URI prefixed to
        // their name; every other key is used unchanged.
        if (key.equalsIgnoreCase("accessibilityFeatures")){
            tmpKey = "http://developer.norbevia.com/ceba/constants/systemOptionEnum#" + key;
        } else if (key.equalsIgnoreCase("biDirectionalFeaturesEnabled")) {
            tmpKey = "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#" + key;
        } else if (key.equalsIgnoreCase("baseTextDirection")) {
            tmpKey = "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#" + key;
        }
        String tmpValue = value;
        if (key.equalsIgnoreCase("skin")) {
              // For example, skin "corporate" becomes
              // /portal/portalSkinFolder[@name='Styles']/portalSkin[@name='corporate']. A null
              // value becomes the quoted text null through String.valueOf.
              tmpValue = "/portal/portalSkinFolder[@name='Styles']/portalSkin[@name=" + quoteSearchPathLiteral(String.valueOf(value), '\'') + "]";

        } else if (key.equalsIgnoreCase("baseTextDirection")) {
            // The direction value gets a URI prefix in front; a null value yields the prefix
            // followed by "null".
            tmpValue = "http://developer.norbevia.com/ceba/constants/baseTextDirectionEnum#" + value;
        }
        // This is reached with null only for keys other than skin and baseTextDirection, and the
        // text "null" is stored.
        if (tmpValue == null) {
            tmpValue = "null";
        }
        JSONObject option = new JSONObject();
        try {
            option.put("type", type);
            option.put("name", tmpKey);
            option.put("value", tmpValue);
        } catch (JSONException e) {
            throw new AdminException(e);
        }
        builder.append(option.toString());
		return builder.toString();
	}

    /**
     * Quote a value as a search path string literal, using the preferred
     * quote character unless the value contains it.
     */
    private static String quoteSearchPathLiteral(String value, char preferredQuote) {
        // Example with '\'' preferred: abc becomes 'abc', and O'Brien becomes "O'Brien". A value
        // holding both quote characters cannot be quoted and is rejected.
        char otherQuote = preferredQuote == '"' ? '\'' : '"';
        if (value.indexOf(preferredQuote) < 0) {
            return preferredQuote + value + preferredQuote;
        }
        if (value.indexOf(otherQuote) < 0) {
            return otherQuote + value + otherQuote;
        }
        throw new AdminException(new IllegalArgumentException("Value cannot be used in a search path: " + value));
    }


    /**
     * Use reflection to extract the field name from a certain object
     * @param heriClass
     * @return
     */
	private Set<String> getPropertySet(CMBaseObject heriClass) {
		// Collects declared fields only, including private and static ones, but no inherited
		// fields.
		Field[] fields = heriClass.getClass().getDeclaredFields();
		Set<String> retSet = new HashSet<String>();
		if(fields == null || fields.length == 0){
			return retSet;
		}
		for (Field field : fields){
			retSet.add(field.getName());
		}
		return retSet;
	}
    /**
     * Update user information
     * @param userService
     * @param accountService
     * @param userName
     * @param jsonString
     * @param endPoint
     * @throws UnsupportedEncodingException 
     */
    private boolean updateAccountUser(
    		UserService userService,
    		AccountService accountService,
    		String userName,
    		String jsonString,
    		EndpointProperty endPoint) throws UnsupportedEncodingException {

    	boolean updateOk = false;

		CMAccount account = null;
		InputStream ldapUserStream = null;
		LdapUser user = null;

		// A null or empty user part skips the call and returns false.
		if(jsonString != null && !jsonString.isEmpty()){
		    account = engine.fromJson(jsonString, CMAccount.class);
		    // The account JSON is mapped to an LdapUser, serialised as UTF-8 bytes and passed as a
		    // stream to the user service, keyed by the existing user name.
		    user = ModelMapping.mapUserFrom(account);
		    ldapUserStream = new ByteArrayInputStream(
		            engine.toJson(user).getBytes("UTF-8"));

		    userService.update(userName, ldapUserStream, endPoint, null);
		    // Set only after userService.update returns; exceptions from it propagate instead.
		    updateOk = true;
		}
		return updateOk;
    }

    /**
     * Update preference
     *
     * @param accountID
     * @param jsonString
     * @throws org.apache.commons.json.JSONException
     */
    private void updateAccountPreference(String accountID, String jsonString) throws JSONException {

    	// A null or empty preference string writes nothing.
    	if(jsonString != null && !jsonString.isEmpty()){
	        logger.debug("Update preference info: " + jsonString);
	        JSONObject jsonObject = new JSONObject(jsonString);
	        //remove owner property
	        //preference service will return 400 if there is incorrect property
	        jsonObject.remove("owner");

            // Options must be folded before the update, so the preference payload carries them
            // only under "options".
            handleOptionsProperty(jsonObject);
            update(accountID, jsonObject.toString());
    	}
    }


    /**
     * Exactly one content manager match for the store id is required; zero or several matches give
     * 404. On success the profile is copied and the reply is "{}".
     */
    public Response createProfile(String storeid)
    {
    	String targetAccountPath="";
        try{
	        BiBus biBus                      = BiBusUtils.getBiBus(request);
	        // The store id is quoted with double quotes, or single quotes if it contains one; a
	        // value with both throws, and the catch wraps it.
	        List<?> retData = (List<?>) biBus.contentManager.query("storeID(" + quoteSearchPathLiteral(String.valueOf(storeid), '"') + ")", new JsonArray(new Object[]{"searchPath"}), null, null);
	        if (retData != null && retData.size()==1)
	        {
	        	JsonObject o = (JsonObject) retData.get(0);
	        	targetAccountPath = (String) o.get("searchPath");
	        }
	        else
	        {
	        	return Response.status(Status.NOT_FOUND)
	        			.entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(request.getLocale()))
	        			.build();
	        }

	        createProfileByPath(targetAccountPath);

        } catch(Exception e){
        	throw new AdminException(e);
        }

        Response.ResponseBuilder builder = Response.ok("{}");
        return builder.build();
    }

    /**
     * Copies folders, pages and preferences from the fixed model account path onto the target
     * path. Exceptions are passed to the caller unwrapped.
     */
    public void createProfileByPath(String targetAccountPath) throws Exception
    {
		// sourceAccountPath should be read from the configuration resource
        // modelAccountPath (modelAccountPath = /configuration/account[@tenantID=''])
		String sourceAccountPath = "/configuration/account[@tenantID='']";

        BiBus biBus                      = BiBusUtils.getBiBus(request);
        java.util.Map options =  new HashMap();
        options.put("folders", true);
        options.put("pages", true);
        options.put("preferences", true);
        biBus.contentManager.copyAccount(sourceAccountPath, targetAccountPath, options);

    }

    /**
     * Returns the shared static map itself, so changes made through it affect every instance and
     * both option-handling methods.
     */
    public static Map<String, String> getOptionsMap() {
		return optionsMap;
	}




}
