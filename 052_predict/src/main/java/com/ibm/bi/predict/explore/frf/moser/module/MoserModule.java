/*
 * Parses a JSON data module into a per-table view: the fields of each table, each table's first
 * ref segment, package namespaces and table-to-table relationships. The constructor first reads
 * the "useSpec" entries, which namespace resolution needs. It then walks query subjects and
 * calculations into field lists, filling the namespace and ref maps as it goes. Finally it builds
 * relationships from those maps. The accessors return the live internal maps, and the parser reads
 * them afterwards to create table characteristics.
 */
package com.ibm.bi.predict.explore.frf.moser.module;

import com.ibm.bi.predict.explore.frf.datamodel.Cardinality;
import com.ibm.bi.predict.explore.frf.datamodel.IdentifierUtilities;
import com.ibm.bi.predict.explore.frf.datamodel.Relationship;
import com.ibm.bi.predict.fastpattern.exceptions.FastPatternException;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class MoserModule {
	private final static Logger LOGGER = PredictLoggerFactory.getLogger(MoserModule.class);
	
	private static final String FOLDER = "folder";
	private static final String QUERYITEM = "queryItem";
	private static final String ITEM = "item";
	private static final String IDENTIFIER = "identifier";
	private static final String SOURCE_CATEGORY = "sourceCategory";
	
	private final JSONObject jsonModule;
	/**
	 * Keyed by table identifier; the key set is the table set exposed by tableIds().
	 */
	private final Map<String, List<JSONObject>> fields;
	/**
	 * Namespace id to the tables in it, filled while fields are built and read when relationships
	 * are built.
	 */
	private Map<String, List<String>> namespaceMap = new HashMap<>();
	/**
	 * Table identifier to the first dot segment of its first ref, or "" when it has none.
	 */
	private Map<String,String> tableRef = new HashMap<>();
	private Map<String, UseSpec> useSpecs = new HashMap<>();
	private final Map<String, List<Relationship>> relationships;

	/**
	 * The order is required: makeFields resolves namespaces through useSpecs, and
	 * makeRelationships reads namespaceMap and fields.
	 */
	public MoserModule(final JSONObject jsonModule) throws JSONException {
		this.jsonModule = jsonModule;
		this.useSpecs = getUseSpecs();
		this.fields = makeFields();
		relationships = makeRelationships();
	}

	public Set<String> tableIds() {
		return fields.keySet();
	}

	public List<JSONObject> fields(final String tableId) {
		return fields.get(tableId);
	}

	public Map<String, List<Relationship>> relationships() {
		return relationships;
	}

	public Map<String, String> tableRefs() {
		return tableRef;
	}

	public Map<String, UseSpec> useSpecs() {
		return useSpecs;
	}
	
	/**
	 * With a package use spec, "pkg.ns.t" gives "pkg.ns" when the spec identifier is "pkg", and
	 * "pkg" otherwise. Any other case gives "", meaning no namespace.
	 */
	public String namespaceId(String tableId, String ref) {
		UseSpec useSpec = useSpecId(tableId, ref);
		if(null != useSpec && useSpec.getType() == UseSpecType.PACKAGE) {
			String[] names = tableId.split("\\.");
			if(useSpec.getIdentifier().equals(names[0])) {
				return names[0] + "." + names[1];
			}
			return names[0];
		}
		return "";
	}
	
	/**
	 * Maps the identifier of each "database" use spec to its storeID. The type test is
	 * case-sensitive. Any failure is logged and yields an empty map.
	 */
	public Map<String, String> getUseSpecStoreIds() {
		try {
			Map<String, String> result = new HashMap<>();
			JSONArray useSpecs = getArrayFromModule("useSpec"); 
			for(int i = 0; i< useSpecs.size(); i++) {
				JSONObject useSpec = useSpecs.getJSONObject(i);
				String providerType = useSpec.getString("type");
				if("database".equals(providerType)){
					String identifier = useSpec.getString("identifier");
					String schemaStoreId = useSpec.getString("storeID");
					result.put(identifier, schemaStoreId);
				}
			}
			return result;
		} catch (Exception e) {
			LOGGER.debug("Failed collecting use spec information, returning empty map", e);
			return Collections.emptyMap();
		}
	}
	

	/**
	 * Turns a missing or non-array key into a FastPatternException that names the key.
	 */
	private JSONArray getArrayFromModule(String key) {
		try {
			return jsonModule.getJSONArray(key);
		} catch (JSONException e) {
			throw new FastPatternException(String.format("Could not find array for key: %s in data module", key), e);
		}
	}

	/**
	 * Explicit relationships are stored in both directions. Each direction takes its cardinality
	 * from its own maxcard first and the other side's second.
	 */
	private Map<String, List<Relationship>> makeRelationships() throws JSONException {
		final Map<String, List<Relationship>> tableRelations = new HashMap<>();
		if(jsonModule.has("relationship")) {
			JSONArray relationships = getArrayFromModule("relationship");
			for (int i = 0; i < relationships.length(); ++i) {
				final JSONObject item = relationships.getJSONObject(i);
				final JSONObject left = item.getJSONObject("left");
				final JSONObject right = item.getJSONObject("right");

				addRelationship(tableRelations, left, right);
				addRelationship(tableRelations, right, left);
			}
		} else {
			addFMPackageInternalRelationships(tableRelations);
		}
		return tableRelations;
	}

	/**
	 * Links every pair of tables in a namespace many-to-many both ways, so a namespace of 3 tables
	 * adds 6 entries. When the namespace id is itself a table, each other member is also linked to
	 * it.
	 */
	protected void addFMPackageInternalRelationships(Map<String, List<Relationship>> tableRelations) {
		for(Map.Entry<String, List<String>> entry : namespaceMap.entrySet()) {
			final String namespaceId = entry.getKey();
			final List<String> tables = entry.getValue();
			for (int i = 0; i < tables.size(); ++i) {
				for (int j = i + 1; j < tables.size(); ++j) {
					final String left = tables.get(i);
					final String right = tables.get(j);

					addManyToManyRelationship(tableRelations, left, right);
					addManyToManyRelationship(tableRelations, right, left);
				}
				if (fields.get(namespaceId) != null && !tables.get(i).equals(namespaceId)) {
					addManyToManyRelationship(tableRelations, tables.get(i), namespaceId);
					addManyToManyRelationship(tableRelations, namespaceId, tables.get(i));
				}
			}
		}
	}

	/**
	 * Appends without checking for an existing entry, so repeated calls add repeated
	 * relationships.
	 */
	private void addManyToManyRelationship(final Map<String, List<Relationship>> tableRelations, final String id, final String to) {
		List<Relationship> tableRelation = tableRelations.get(id);
		if (tableRelation == null) {
			tableRelation = new ArrayList<>();
		}
		tableRelation.add(new Relationship(to, Cardinality.MANY_TO_MANY));
		tableRelations.put(id, tableRelation);
	}

	/**
	 * The entry is keyed by the "from" side's ref.
	 */
	private void addRelationship(final Map<String, List<Relationship>> tableRelations, final JSONObject from, final JSONObject to) throws JSONException {
		final String id = from.getString("ref");
		List<Relationship> tableRelation = tableRelations.get(id);
				
		if (tableRelation == null) {
			tableRelation = new ArrayList<>();
		}
		tableRelation.add(new Relationship(to.getString("ref"), Cardinality.valueOf(from.getString("maxcard"), to.getString("maxcard"))));
		
		tableRelations.put(id, tableRelation);
	}

	private Map<String, List<JSONObject>> makeFields() throws JSONException {

		final Map<String, List<JSONObject>> fieldsMap = new HashMap<>();

		// A module without "querySubject" fails here with FastPatternException.
		final JSONArray tables = getArrayFromModule("querySubject");
		for (int tableIdx = 0; tableIdx < tables.length(); ++tableIdx) {
			final JSONObject item = tables.getJSONObject(tableIdx);

			/* Only pull database tables, not OLAP */
			if (!isOLAP(item)) {
				// A repeated identifier replaces the earlier field list.
				String tableId = item.getString(IDENTIFIER);
				// Unlike calculations, query subjects always get an entry in tableRef, holding the
				// parsed ref, which may be "".
				fieldsMap.put(tableId, fields(item));
				String ref = parseRef(item, "ref");
				String namespaceId = namespaceId(tableId, ref);
				
				if(!namespaceId.isEmpty()) {
					List<String> namespace = namespaceMap.getOrDefault(namespaceId,new ArrayList<>());
					namespace.add(tableId);
					namespaceMap.put(namespaceId, namespace);
				}
				
				tableRef.put(tableId, ref);
			}
		}
		
		if(jsonModule.containsKey("calculation")) {
			final JSONArray calcArray = getArrayFromModule("calculation");
			for (int i = 0; i < calcArray.length(); i++) {
				String idForExpression = calcArray.getJSONObject(i).getString("idForExpression");
				String calcTableId = IdentifierUtilities.tableIdFromFieldId(idForExpression);
				// A calculation belongs to the table named by its idForExpression. A table seen
				// only through calculations gets an empty field list and an empty ref.
				if(isValidCalcTable(calcTableId)) {
					if (!fieldsMap.containsKey(calcTableId)) {
						fieldsMap.put(calcTableId, new ArrayList<>());
						tableRef.put(calcTableId,"");
					}
					List<JSONObject> calcFields = fieldsMap.get(calcTableId);
					calcFields.add(calcArray.getJSONObject(i));
					fieldsMap.put(calcTableId, calcFields);
				}
			}
		}
		
		return fieldsMap;
	}
	
	/**
	 * Valid when the id is already a namespace, or when it resolves to one. In the second case the
	 * table is added to that namespace once, so it joins the package-internal relationships.
	 */
	private boolean isValidCalcTable(String calcTableId) {
		if(namespaceMap.containsKey(calcTableId)) {
			return true;
		}
		// An empty ref makes useSpecId use the table id's first segment.
		String namespaceId = namespaceId(calcTableId, "");
		if(!namespaceId.isEmpty()) {
			List<String> namespace = namespaceMap.get(namespaceId);
			if(null == namespace) {
				namespace = new ArrayList<>();
			}
			if(!namespace.contains(calcTableId)) {
				namespace.add(calcTableId);
			}
			namespaceMap.put(namespaceId, namespace);
			return true;
		}
		return false;
	}

	private boolean isOLAP(JSONObject item) throws JSONException {
		return item.containsKey(SOURCE_CATEGORY) && item.getString(SOURCE_CATEGORY).startsWith("dimension");
	}
	
	/**
	 * With zero or one use spec, only the one keyed "ES" is returned, and null otherwise. With
	 * several, the first dot segment picks the spec: "pkg" from ref "pkg", or "pkg" from table id
	 * "pkg.ns.t" when ref is empty.
	 */
	private UseSpec useSpecId(String tableId, String ref) {
		if (useSpecs.size() <= 1) {
			return useSpecs.get("ES");
		} else {
			String [] names;
			if (!ref.isEmpty()) {
				names = ref.split("\\.");
			} else {
				names = tableId.split("\\.");
			}
			return useSpecs.get(names[0]);
		}
	}

	/**
	 * Takes the first element of the array under key and cuts it at the first dot, so "pkg.x"
	 * gives "pkg". A missing key or any parsing failure gives "".
	 */
	private static String parseRef(JSONObject item, String key) {
		if (!item.containsKey(key)) {
			return "";
		}
		try {
			String id = item.getJSONArray(key).getString(0);
			if(id.indexOf('.') != -1) {
				id = id.substring(0, id.indexOf('.'));
			}
			return id;
		} catch (Exception e) {
			LOGGER.debug("Exception parsing the 'ref' of a MoserModule, possibly an unexpected module syntax", e);
			return "";
		}
	}

	/**
	 * Needs an "item" array. Top-level query items whose identifier ends in "_row_id" are dropped,
	 * and folders are flattened.
	 */
	private static List<JSONObject> fields(final JSONObject item) throws JSONException {

		final List<JSONObject> fields = new ArrayList<>();
		final JSONArray querySubjectItem = item.getJSONArray(ITEM);
		for (int j = 0; j < querySubjectItem.length(); ++j) {
			JSONObject json = querySubjectItem.getJSONObject(j);
			if (json.containsKey(QUERYITEM)) {
				final JSONObject queryItem = querySubjectItem.getJSONObject(j).getJSONObject(QUERYITEM);
				String fieldName = queryItem.getString(IDENTIFIER);

				/* skip _row_id fields */
				if (!fieldName.endsWith("_row_id")) {
					fields.add(queryItem);
				}
			} else if(json.containsKey(FOLDER)) {
				JSONObject yy = json.getJSONObject(FOLDER);
				fields.addAll(getFolderQueryItems(yy));
			} 
		}

		return fields;
	}
	
	/**
	 * Flattens nested folders depth-first. A folder without "item" contributes nothing, and
	 * entries that are neither query items nor folders are ignored. Folder contents are not
	 * filtered for "_row_id".
	 */
	private static List<JSONObject> getFolderQueryItems(JSONObject folder) throws JSONException {
		List<JSONObject> fields = new ArrayList<>();
		JSONArray items = folder.containsKey(ITEM) ? folder.getJSONArray(ITEM) : new JSONArray();
		for(int j = 0; j < items.length(); j++) {
			JSONObject json = items.getJSONObject(j);
			if(json.containsKey(QUERYITEM)) {
				fields.add(json.getJSONObject(QUERYITEM));
			} else if (json.containsKey(FOLDER)){
				fields.addAll(getFolderQueryItems(json.getJSONObject(FOLDER)));
			}
		}
		return fields;
	}

	/**
	 * A later use spec with the same identifier replaces the earlier one. An unknown type string
	 * is stored as a null type.
	 */
	private Map<String, UseSpec> getUseSpecs() throws JSONException {
		JSONArray useSpecArray = getArrayFromModule("useSpec");
		Map<String, UseSpec> useSpecMap = new HashMap<>();
		for (int i = 0; i < useSpecArray.size(); i++) {
			JSONObject jsonUseSpec = useSpecArray.getJSONObject(i);
			String identifier = jsonUseSpec.getString(IDENTIFIER);
			UseSpecType type = UseSpecType.fromString(jsonUseSpec.getString("type"));
			String schemaStoreId = jsonUseSpec.getString("storeID");
			useSpecMap.put(identifier, new UseSpec(identifier,type, schemaStoreId));
		}
		return useSpecMap;
	}
}
