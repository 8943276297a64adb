/*
 * Builds a ChartInsightsContext from the "dictionary" object in request parameters. The dictionary
 * holds parallel lists of data item ids and roles, an optional parallel list of types, the module
 * and temp-module ids, and the shaped-module flag. Role checks are strict: a length mismatch or an
 * unknown role throws. Types are lenient on length, since a mismatched list just yields no types,
 * but an unknown type string still throws.
 */
package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.service.PredictContextFactory;
import com.ibm.bi.predict.types.DataItemType;
import com.ibm.bi.predict.types.RoleType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ChartInsightsContextFactory implements PredictContextFactory {
	public static final String DICTIONARY_KEY = "dictionary";
	public static final String DATAITEMS_KEY = "dataItems";
	public static final String ROLES_KEY = "roles";
	public static final String DATA_ITEM_TYPES_KEY = "dataItemsTypes";
	public static final String MODULE_ID_KEY = "moduleAssetId";
	public static final String TEMP_MODULE_KEY = "tempModule";
	public static final String SHAPED_MODULE_KEY = "shapedModule";

	@Override
	public Context make(JSONObject parameters) throws JSONException {
		return makeFromJson(parameters);
	}

	/**
	 * Sets only the roles and the smart-annotation flag; the types, tree, module settings and
	 * reaggregation keep their defaults.
	 */
	public static ChartInsightsContext create(Map<String, RoleType> roleMap, boolean doSmartAnnotations) {
		ChartInsightsContext derived = new ChartInsightsContext();
		derived.setRoles(roleMap);
		derived.doSmartAnnotations(doSmartAnnotations);
		return derived;
	}

	/**
	 * Create the context from a JSONObject holding the data dictionary
	 * 
	 * @param parameters The JSONObject containing the dictionary
	 * @return the derived context
	 */
	public static ChartInsightsContext makeFromJson(JSONObject parameters) {
    	JSONObject dictionary = JsonHelpers.getObject(parameters, DICTIONARY_KEY);
		List<String> dataItems = JsonHelpers.getStringList(dictionary, DATAITEMS_KEY);
		List<String> roles = JsonHelpers.getStringList(dictionary, ROLES_KEY);
		Optional<String> moduleId = JsonHelpers.optString(dictionary, MODULE_ID_KEY);
		Optional<String> tempModule = JsonHelpers.optString(dictionary, TEMP_MODULE_KEY);
        boolean shapedModule = false;
        // The flag is read only when the key exists, so a dictionary without it gives false.
        if (dictionary.containsKey(SHAPED_MODULE_KEY))
            shapedModule = JsonHelpers.getBoolean(dictionary, SHAPED_MODULE_KEY);
		
		// Ids and roles are paired by position. For example, dataItems ["a","b"] with roles ["x"]
		// throws here rather than leaving "b" without a role.
		if (dataItems.size() != roles.size()) {
			throw new IllegalArgumentException("dataItems and roles are not the same length");
		}
		
		Map<String, RoleType> roleMap = new HashMap<>();
		for (int i = 0; i < dataItems.size(); i++) {
			String id = dataItems.get(i);
			RoleType r = RoleType.fromString(roles.get(i));
			if (r == null) {
				throw new IllegalArgumentException("Unknown role '" + roles.get(i) + "'");
			}
			// A repeated id keeps the role from its last position.
			roleMap.put(id, r);
		}
		
		return new ChartInsightsContext()
		        .setRoles(roleMap)
		        .setTypes(dataItemTypes(dictionary))
		        .setModuleId(moduleId.orElse(null))
		        .setShapedModule(shapedModule)
		        .setTempModule(tempModule.orElse(null));
	}
	
	/**
	 * Uses the same positional pairing as the roles. A types list whose length differs from
	 * dataItems gives an empty map, so getType returns null for every id. An unrecognized type
	 * string still throws.
	 */
	private static Map<String, DataItemType> dataItemTypes(JSONObject dictionary) {
		List<String> dataItems = JsonHelpers.getStringList(dictionary, DATAITEMS_KEY);
		List<String> dataItemTypes = JsonHelpers.optStringList(dictionary, DATA_ITEM_TYPES_KEY);
		if (dataItems.size() != dataItemTypes.size()) {
			return Collections.emptyMap();
		}
		
		Map<String, DataItemType> typesMap = new HashMap<>();
		for (int i = 0; i < dataItems.size(); i++) {
			String id = dataItems.get(i);
			DataItemType t = DataItemType.fromString(dataItemTypes.get(i));
			if (t == null) {
				throw new IllegalArgumentException("Unknown type '" + dataItemTypes.get(i) + "'");
			}
			typesMap.put(id, t);
		}
		
		return typesMap;
	}
}
