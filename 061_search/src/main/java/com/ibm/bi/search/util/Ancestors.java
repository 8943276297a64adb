package com.ibm.bi.search.util;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers for reading and ordering the ancestors of a document.
 */
public class Ancestors{

	private static final String ANCESTORS_FIELD = FieldNames.ANCESTORS.toString();
	private static final String ID_FIELD = FieldNames.ID.toString();
	private static final String SLASH = "/";
	/**
	 * Returned when a document has neither a string path nor a non-empty ancestors array.
	 */
	private static final String NO_ANCESTORS = null;
	
	private Ancestors() {
	}
	
	
	/** 
	 * Returns the FieldNames.ANCESTORS value for the given document.  
	 * 
	 * @param document a document associated with an event.
	 * @return the FieldNames.ANCESTORS value if available, null otherwise
	 */
	public static String getAncestorPath(JsonObject document){
		// The ancestors field may hold one path string, used as is, or an array of paths, of which
		// only the first is used.
		Object value = document.get(ANCESTORS_FIELD);
		if (value instanceof String){
			return (String)value;
		}
		return getFirstAncestorPath(document);
	}

	
	
	/**
	 * @param document
	 * @return the first ancestor path if available, null otherwise
	 */
	private static String getFirstAncestorPath(JsonObject document){
		JsonArray ancestors = document.getArray(ANCESTORS_FIELD);
		// A missing or empty array gives null.
		if (ancestors != null && !ancestors.isEmpty()){
			return ancestors.getString(0);
		}
		return NO_ANCESTORS;
	}

	/**
	 * Removes the leading and trailing "/" from the given ancestors value. e.g. 
	 * For "/celtibe-a/lakersID/C11E85E23C8B1AE0B75E50459F8E2CDB" the method will 
	 * return { celtibe-a, lakersID, C11E85E23C8B1AE0B75E50459F8E2CDB }
	 * 
	 * @param ancestorPath
	 * @return a List representing the ancestor IDs. 
	 */
	public static List<String> getAncestorIds(String ancestorPath){
		List<String> ids = Collections.emptyList();
		
		// Null, empty or "/" give an immutable empty list. Only one leading slash is removed, and
		// split drops trailing empty parts. Example: "/a/b/" gives [a, b], but "//a" gives ["",
		// a]. The list from Arrays.asList is fixed-size.
		if (!StringUtils.isEmpty(ancestorPath) && !SLASH.equals(ancestorPath)){
			ancestorPath = removeLeadingCharacterFromString(ancestorPath, SLASH);
			ids = Arrays.asList(ancestorPath.trim().split(SLASH));
		}
		
		return ids;
	}
	
	
	/**
	 * Removes the leading character from the given String.  For example,
	 * "/foo/" becomes "foo/"
	 * 
	 * @param word
	 * @param character
	 * @return input string without the leading character
	 */
	private static String removeLeadingCharacterFromString(String word, String character){
		String result = word;
		if (word.startsWith(character)){
			result = word.substring(1);
		}
		
		return result;
	}
	
	/**
	 * Returns the ancestor IDs for the given document.
	 * 
	 * @param document a document associated with an event.
	 * @return list of ancestor ids if available, empty list otherwise
	 */
	public static List<String> getAncestorIds(JsonObject document){
		String ancestorPath = getAncestorPath(document);
		return getAncestorIds(ancestorPath);
	}
	
	
	/**
	 * Returns the sorted JsonObject for a given path and unsorted Array
	 * 
	 * @param ancestorPath with IDs and then unsorted array of Ancestors
	 * @param originalAncestors array of Json Object which need to be sorted based on path
	 * @return A sorted map of ancestor path with ancestors (Array) if available, empty map otherwise
	 */
	public static Map<String, JsonObject> sortByPath(String ancestorPath, JsonArray originalAncestors){
	
		// The result follows the order of the path. IDs with no matching ancestor object are
		// skipped, and objects whose ID is not on the path are dropped.
		Map<String, JsonObject> unsortedAncestors = getUnsortedAncestors(originalAncestors);
		Map<String, JsonObject> sortedAncestors = new LinkedHashMap<>();
		List<String> orderedIds = getAncestorIds(ancestorPath);
		
		for (String id : orderedIds){
			if(unsortedAncestors.get(id) != null){
				sortedAncestors.put(id, unsortedAncestors.get(id));	
			}
		}
		return sortedAncestors;
	}
	
	/**
	 * gets an unsorted map of ancestors with the ID as they keys
	 * @param originalAncestors array of Json Object which need to be sorted based on path
	 * @return map of ancestors with ID keys
	 */
	private static Map<String, JsonObject> getUnsortedAncestors(JsonArray originalAncestors){
		Map<String, JsonObject> ancestors = new HashMap<>();
		for (Object o : originalAncestors){
			// Every element must be a JsonObject or the cast throws. With duplicate IDs the later
			// object wins.
			JsonObject ancestor = (JsonObject) o;
			ancestors.put(ancestor.getString(ID_FIELD), ancestor);
		}
		return ancestors;
	}
}
