/*
 * Contract for a configuration service: path-based lookups returning JSON, single-value reads with
 * and without live sync, bulk writes and key deletion, and per-tenant resources addressed by a
 * scope and a subject.
 */
package com.ibm.bi.config;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IConfiguration {

	/**
	 * bSync selects a live lookup instead of a cached one.
	 */
	JSONObject get(String path, boolean bSync) throws Exception;
	
	JSONObject getall(String path) throws Exception;
	
	String getValue(String keyname);
	
	String getCachedValue(String keyname);
	
	JSONObject getMany(ArrayList<String> keys);

	void putMany(String path, List<Map.Entry<String, String>> settings) throws Exception;
	
	void deleteKey(String currentPath) throws Exception;
	
	void putTenantInfo(String path, List<Map.Entry<String,String>> settings, String subject) throws Exception;
	
	JSONObject getTenantResource(String path, String primaryKey);

	int deleteTenantResource (String tenantScope) throws Exception;
	
	JSONObject getPersistedKeys(String scope);
}
