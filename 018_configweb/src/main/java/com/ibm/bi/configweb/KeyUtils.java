/*
 * Flattens a nested JsonObject into a list of slash-joined key and string-value pairs, recursing
 * into every nested object. harvestKeyValues drops leaves whose full key the access definition
 * blocks, while harvestKeyValuesSkipACL keeps them all.
 */
package com.ibm.bi.configweb;

import com.ibm.bi.config.acl.AccessDefinition;
import com.ibm.bi.json.JsonObject;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyUtils {
	private static final Logger LOG = LoggerFactory.getLogger(KeyUtils.class);
	
	/**
	 * dir is the path prefix built so far; null or empty means top level. The block check applies
	 * to the full leaf path, e.g. "a/b", never to intermediate objects, and values are stored
	 * through toString.
	 */
	public static void harvestKeyValues(List<Map.Entry<String,String>> pairs, String dir, JsonObject objectIn, AccessDefinition aclDefInst)
	{
		for (Object key: objectIn.keySet()){
			String keystr=(String)key;
			String newkey=keystr;
			if (!StringUtils.isEmpty(dir))
				newkey = dir + "/" + keystr;
			if (objectIn.get(key) instanceof JsonObject){
				harvestKeyValues(pairs, newkey, (JsonObject)objectIn.get(keystr), aclDefInst);
			}else {
				//if update of the key is not allowed, skip this key
				if (aclDefInst.blockUpdate(newkey))
				{
					LOG.error("Key, {}, is not allowed to be created or updated, and is skipped.", newkey);
					continue;
				}
				
				pairs.add(entryOf(newkey, objectIn.get(key).toString()));
			}
		}
	}
	
	public static void harvestKeyValuesSkipACL(List<Map.Entry<String,String>> pairs, String dir, JsonObject objectIn){
		for (Object key: objectIn.keySet()){
			String keystr=(String)key;
			String newkey=keystr;
			if (!StringUtils.isEmpty(dir))
				newkey = dir + "/" + keystr;
			if (objectIn.get(key) instanceof JsonObject){
				harvestKeyValuesSkipACL(pairs, newkey, (JsonObject)objectIn.get(keystr));
			}else {
				pairs.add(entryOf(newkey, objectIn.get(key).toString()));
			}
		}
	}
	
	/**
	 * Entries are mutable SimpleEntry objects, which lets encryptPredefinedSecureKeys rewrite
	 * values in place.
	 */
	static Map.Entry<String,String> entryOf(String key, String value) {
		return new AbstractMap.SimpleEntry<String, String>(key, value); 
	}
}
