/*
 * Loads an account from the content store together with per-property schema metadata, and turns
 * the store's "_meta.schemaInfo" block into the preference's modifiable map. Listing, search and
 * writes are inherited from CMBaseClientService; only getByStoreId is overridden. That method
 * parses the first returned item, then reshapes schemaInfo in a fixed order: it strips unused
 * flags, optionally marks account properties modifiable, and finally spreads the "options" entry
 * onto each preference option key.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.account.commons.CMParser;
import com.ibm.bi.admin.account.configuration.AccountConfig;
import com.ibm.bi.admin.account.model.CMAccount;
import com.ibm.bi.admin.account.model.CMAccountPreference;
import com.ibm.bi.admin.account.service.AccountPreferenceService;
import com.ibm.bi.admin.account.utilities.AccountMessageKeys;
import com.ibm.bi.admin.commons.contentclient.ClientService;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.utilities.AdminUtil;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class CMAccountPreferenceService extends CMBaseClientService<CMAccountPreference> {
	
	public CMAccountPreferenceService(ClientService clientService) {
		super(clientService);
	}

	@Override
	protected Class<CMAccountPreference> getClazz() {
		return CMAccountPreference.class;
	}
		
	@Override
	protected CMAccountPreference getInstance(String spec) {
		CMParser cmParser= new CMParser();
		return cmParser.parse(spec, CMAccountPreference.class);
	}
	
	@Override
	protected String getObjectClass() {
		
		return "account";
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public CMAccountPreference getByStoreId(String id, EndpointProperty ep) {
		String content = "";
		try {
			List<String> propertyList = new ArrayList<String>();
			propertyList.add("*");
			Map<String,String> optionsMap = new HashMap<String,String>();
			optionsMap.put("schemaInfo", "true");
			content = clientService.queryObjectWithOptions(AdminUtil.getSearchPathFromId(id), propertyList, null, optionsMap, ep);
			JSONObject object = new JSONObject(content);
			JSONObject queryResult = (JSONObject) object.get("queryResult");
			JSONArray item = queryResult.getJSONArray("item");
			if (item.size() == 0) {
				throw new AdminException(AccountMessageKeys.NO_ACCOUNT_FOUND, id);
			}
			
			CMAccountPreference instance = getInstance(item.get(0).toString());
			
			//add modifiable meta data to json object
			JSONObject modifiableObj = item.getJSONObject(0).getJSONObject("_meta").getJSONObject("schemaInfo");
			removeUnusedSchemaInfo(modifiableObj);
			String searchPath = instance.getSearchPath();
			// mark basic account schema attributes modifiable when buildin LDAP started.
			if(searchPath!=null && searchPath!="" && AccountConfig.isBuildInLDAPStarted() && searchPath.contains("NorbeviaEx")){
				markAccountSchemaInfoModifiable(modifiableObj);
			}
			retriveChildOptionsInfo(modifiableObj);
			instance.setModifiable(modifiableObj);
			return instance;
		} catch (Exception ex) {
			throw new AdminException(ex);
		}
	}

	/**
	 * Each schemaInfo entry is re-parsed from its string form and stored back under the same key
	 * without "acquirable", "searchable" and "acquired".
	 */
	private void removeUnusedSchemaInfo(JSONObject schemaInfo) throws JSONException{
		Set<String> modifiableSet = schemaInfo.keySet();
		for(String key : modifiableSet){
			JSONObject tmpObject = new JSONObject(schemaInfo.optString(key));
			//remove unused schemaInfo element 
			tmpObject.remove("acquirable");
			tmpObject.remove("searchable");
			tmpObject.remove("acquired");
			schemaInfo.put(key, tmpObject);
		}
	}

	//substitute the key "options" to its child element
	@SuppressWarnings("static-access")
	private void retriveChildOptionsInfo(JSONObject schemaInfoJsonObject) throws JSONException{
		// For each key of the preference options map, an object built from the "options" entry is
		// stored under that key, so every option key gets the same content; "options" itself is
		// then removed. For example, option keys a and b both end up holding the former "options"
		// value.
		Set<String> keySet = AccountPreferenceService.getOptionsMap().keySet();
		
		for(String key: keySet){
			JSONObject object = new JSONObject(schemaInfoJsonObject.opt("options"));
			schemaInfoJsonObject.put(key, object);
		}
		schemaInfoJsonObject.remove("options");
	}
	
	/**
	 * Sets "modifiable" to true on each schemaInfo entry whose key is a CMAccount field name or
	 * "permissions". Names that are absent from schemaInfo are skipped, not added.
	 */
	private void markAccountSchemaInfoModifiable(JSONObject modifiableJson) throws JSONException {
		Set<String> accountPros = getPropertySet(new CMAccount());
		Set<String> allPros = modifiableJson.keySet();
		
		for(String key: accountPros){
			if(allPros.contains(key)){
				JSONObject modifyTrue = new JSONObject(modifiableJson.opt(key));
				modifyTrue.put("modifiable", true);
				modifiableJson.put(key, modifyTrue);
			}
		}
	}

	/**
	 * Collects only the fields declared directly on CMAccount, so inherited properties are not
	 * marked; "permissions" is added explicitly.
	 */
	private Set<String> getPropertySet(CMAccount account) {
		Field[] fields = account.getClass().getDeclaredFields();
		Set<String> retSet = new HashSet<String>();
		if( fields != null && fields.length != 0){
			for(Field field : fields){
				retSet.add(field.getName());
			}
		}
		//append "permissions" property
		retSet.add("permissions");
		return retSet;
	}
	

}
