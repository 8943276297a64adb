package com.ibm.bi.predict.explore.frf.joingraph;

import com.ibm.bi.predict.explore.frf.datamodel.Cardinality;
import com.ibm.bi.predict.explore.frf.datamodel.DatabaseProvider;
import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.IdentifierUtilities;
import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Parser for the join graph that builds table characteristics from its groups,
 * connectors and query items.
 *
 */
public class JoinGraphParser {
	
	/**
	 * LOGGER for JoinGraphParser.
	 */
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(JoinGraphParser.class);
	

	/**
	 * Query items carry only ids and group ids here, so every field gets this fixed data type.
	 */
	private static final String FIELD_DATATYPE = "VARCHAR(255)";
	
	/**
	 * Internal map of table ids and their characteristics.
	 */
	private final Map<String, TableCharacteristics> tables = new HashMap<String, TableCharacteristics>();

	/**
	 * Static method to invoke the parsing of the join graph logic within this class.
	 * @param obj - JSONObject from which the JoinGraph is to be extracted
	 * @param isFMPackage - boolean flag of type Package
	 * @return Map<String, TableCharacteristics> - Map of String and TableCharacteristics of JoinGraph
	 */
	public static Map<String, TableCharacteristics> parseJoinGraph(JSONObject obj, boolean isFMPackage) {
		// Each call parses with a fresh instance, so the tables map is never shared between calls.
		// Any failure is logged and rethrown unchecked, and no partial map is returned.
		try {
			return new JoinGraphParser().parse(obj, isFMPackage);
		} catch (Exception e) {
			LOGGER.error("Error parsing JoinGraph JSON", e);
			throw new RuntimeException("Error parsing JoinGraph JSON", e);
		}
	}
	
	private JoinGraphParser() {
		// uninstantiable
	}

	/**
	 * Method to parse JSONObject contained within this class returning the JoinGraph 
	 * @param obj - JSONObject containing the JoinGraph
	 * @param isFMPackage - boolean flag of type Package
	 * @return Map<String, TableCharacteristics> - Map of String and TableCharacteristics of JoinGraph
	 */
	private Map<String, TableCharacteristics> parse(JSONObject obj, boolean isFMPackage) throws JSONException {
		// Groups are defined first, but connectors and query items also go through defineTable. An
		// id missing from "group" therefore still gets a table.
		parseGroups(obj.getJSONArray("group"));
		parseConnectors(obj.getJSONArray("connector"), isFMPackage);
		parseQueryItems(obj.getJSONArray("queryitem"));
		return tables;
	}

	/**
	 * Method to parse/enumerate groups in the join graph
	 * @param groupIds - JSONArray containing the groups 
	 */
	private void parseGroups(JSONArray groupIds) throws JSONException {
		for (int i = 0; i < groupIds.size(); ++i) {
			defineTable(groupIds.getString(i));
		}
	}

	
	/**
	 * This method reads group id's from the JSONArray, creates TableCharacteristics and key value pair
	 * with Groupid and updates map. 
	 * @param groupId -String which is group id read from JSON
	 * @return TableCharacteristics - built from the groupId
	 */
	private TableCharacteristics defineTable(String groupId) {
		// Repeated ids return the existing table, so fields and relationships already attached are
		// kept, not reset. New tables start with an UNKNOWN provider.
		if (!tables.containsKey(groupId)) {
			tables.put(groupId, new TableCharacteristics(groupId, DatabaseProvider.UNKNOWN, null));
		}
		return tables.get(groupId);
	}

	/**
	 * Function to define relationships between tables. 
	 * This method reads connectors information: source and target and Creates relation between them. It updates 
	 * infromation tom both table characteristics objects.
	 * @param connectors - JSONArray data containing information about the connectors
	 */
	private void parseConnectors(JSONArray connectors, boolean isFMPackage) throws JSONException {
		for (int i = 0; i < connectors.size(); ++i) {
			JSONObject connector = connectors.getJSONObject(i);
			String leftId = connector.getString("leftId");
			String rightId = connector.getString("rightId");
			// For FM packages every join is treated as many-to-many, and the connector's
			// "cardinality" value is not read.
			Cardinality card = isFMPackage ? Cardinality.MANY_TO_MANY : Cardinality.joinGraphValueOf(connector.getString("cardinality"));
			TableCharacteristics left = defineTable(leftId);
			TableCharacteristics right = defineTable(rightId);
			// The relationship is recorded on both the left and the right table.
			TableCharacteristics.defineRelationship(left, right, card);
		}
	}

	/**
	 * This function reads fieldids and respective group and assigns fields within table characteristics
	 * @param queryitems - JSONArray containing query items
	 */
	private void parseQueryItems(JSONArray queryitems) throws JSONException {
		for (int i = 0; i < queryitems.size(); ++i) {
			JSONObject queryitem = queryitems.getJSONObject(i);
			// Each key is a field id mapping to an array of group ids.
			Iterator<String> it = queryitem.keys();
			while (it.hasNext()) {
				String id = it.next();
				// serializedName is derived from the field id
				String serializedName = IdentifierUtilities.fieldNameFromFieldId(id);
				FieldCharacteristics field = new FieldCharacteristics(id, serializedName, FIELD_DATATYPE);
				JSONArray groupIds = queryitem.getJSONArray(id);
				// One FieldCharacteristics instance is added to every listed table, so those
				// tables share the same object.
				for (int j = 0; j < groupIds.size(); ++j) {
					TableCharacteristics table = defineTable(groupIds.getString(j));
					table.addField(field);
				}
			}
		}
	}
}
