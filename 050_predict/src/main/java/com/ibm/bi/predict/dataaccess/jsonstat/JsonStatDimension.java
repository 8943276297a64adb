package com.ibm.bi.predict.dataaccess.jsonstat;

import java.util.List;
import java.util.Map;

/**
 * Class to provide methods for getting dimension information from a JSON object
 *
 */
public class JsonStatDimension {

	/* The dimension ID */
	private final String id;

	/* The dimension index */
	private final int index;

	/* The dimension categories */
	private final String[] categories;

	/*The map containing the metric versions for hierarchical data */
	private final Map<String, List<String>> childMap;

	
	/**
	 * Creates a new dimension.
	 *
	 * @param id the dimension ID
	 * @param index the dimension index
	 * @param categories the dimension categories
	 * @param childMap the map of children, may be {@code null}
	 */
	public JsonStatDimension(String id, int index, String[] categories,
			Map<String, List<String>> childMap) {
		this.id = id;
		// Position in the source id array. JsonStat uses it to reorder values with time first.
		this.index = index;
		// Arrays and maps are stored and returned without copying. childMap is null for
		// provider-built time dimensions.
		this.categories = categories;
		this.childMap = childMap;
	}

	/**
	 * @return the dimension ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the dimension index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @return the dimension categories
	 */
	public String[] getCategories() {
		return categories;
	}

	/**
	 * @return the map of children
	 */
	public Map<String, List<String>> getChildMap() {
		return childMap;
	}
	
}
