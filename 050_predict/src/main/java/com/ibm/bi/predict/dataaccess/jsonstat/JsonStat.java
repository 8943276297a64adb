package com.ibm.bi.predict.dataaccess.jsonstat;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Class for handling JSON-stat objects
 *
 */
public class JsonStat {

	/* Supported JSON-stat versions */
	public static final Set<String> SUPPORTED_VERSIONS = Collections.unmodifiableSet(Sets.newHashSet("2.0"));

	/* Supported JSON-stat version for dataset export */
	public static final String VERSION = "2.0";

	/* Keys relating to the JSON-stat format */
	public static final String VERSION_KEY = "version";
	public static final String ID_KEY = "id";
	public static final String SIZE_KEY = "size";
	public static final String VALUE_KEY = "value";
	public static final String TIME_KEY = "time";
	public static final String METRIC_KEY = "metric";
	public static final String ROLE_KEY = "role";
	public static final String CATEGORY_KEY = "category";
	public static final Object INDEX_KEY = "index";
	public static final String DIMENSION_KEY = "dimension";

	/* Raw dataset array */
	private final double[] data;

	/* Time information */
	private JsonStatTime time;

	/* Series hierarchy information */
	private JsonStatSeriesHierarchy seriesHierarchy;


	/**
	 * JsonStat constructor to parse a JSON-stat dataset.
	 *
	 * @param jsonStat the JSON-stat dataset
	 */
	public JsonStat(JSONObject jsonStat) {

		// Extract time information from the metric dataset JSON
		this.time = buildTime(jsonStat);

		// Extract series hierarchy information from the metric dataset JSON
		this.seriesHierarchy = buildForecastingHierarchy(jsonStat);

		// Extract and create the reordered data array
		this.data = buildData(jsonStat);
		
	}
	
	/**
	 * Builds the internal values in the correct order
	 * @param jsonStat the JSON-stat dataset
	 * @return the correctly ordered vector of values as held internally
	 */
	private double[] buildData(JSONObject jsonStat) {
		
		// get the raw value array from the JSON
		double[] inputValueArray = getValueArray(jsonStat);
		
		// create an output data array the same size as the input
		double[] outputDataArray = new double[inputValueArray.length];
		
		// get the size of each field
		int[] sizeArray = getSizeArray(jsonStat);
		
		// generate a skeletal field increment for the original data
		int[] fieldIncrement = getFieldIncrements(sizeArray);

		// get each field pos from the incremented input and write the data into the correct place in the output array
		
		// data handling
		// time dim indices map 0 to n-1 e.g. 0,1,2,3
		// next dim indices map  n to n+m-1 e.g. 4,5,6
		// etc.
	
		// calculate the new dimension ordering
		int[] dimIndexMap = getDimIndexMap();
		// determine the new dimensional size based on the new ordering
		int[] newSizeArray = new int[dimIndexMap.length];
		// Reorders the source sizes so time dimensions come first, then series dimensions. Series
		// dimensions with fewer than two categories are left out; one of size 1 always has
		// position 0, so it adds nothing to an ordinal. Example: ids [geo, time], sizes [3,4], map
		// [1,0] gives [4,3].
		for (int i = 0; i < dimIndexMap.length; i++) {
			newSizeArray[i] = sizeArray[dimIndexMap[i]];
		}

		// Reused for every value; each pass overwrites every slot before it is read.
		int[]newPos = new int[newSizeArray.length];
		
		// walk through the field incremented data
		for (int i=0;i<inputValueArray.length;i++) {
			// calculate the array of positional values
			int[] pos = getPos(i, fieldIncrement);
			// apply mapping the new positional values
			for (int j=0;j<newSizeArray.length;j++) newPos[j]=pos[dimIndexMap[j]];
			// calculate the target offset using the new positions
			int newOrdinal = getOrdinal(newPos, getFieldIncrements(newSizeArray));
			// write the field increment value to the new offset
			outputDataArray[newOrdinal] = inputValueArray[i];
		}
		
	
		// Worked example for ids [geo, time], sizes [3,4]. Input ordinal 5 has increments [4,1],
		// so pos is [1,1]. newPos is [1,1] with increments [3,1], so it lands at output 4:
		// time-major order.
		return outputDataArray;
	}

	/**
	 * Calculates the dimension index map for restructuring of offsets
	 * @return the dimension map
	 */
	private int[] getDimIndexMap() {
		// build map of time dims -> internal dims
		// the output map is used to connect output dimensions to input dimensions
		JsonStatDimension[] timeDims = time.getDimensions();
		// Each entry holds the dimension's position in the source id array. Time dimensions go
		// first, series second. JsonStatDataIterator reads the data array in this same order.
		JsonStatDimension[] seriesDims = seriesHierarchy.getDims();
		int[] dimIndexMap = new int[timeDims.length + seriesDims.length];
		int newIndex = 0;
		for (JsonStatDimension dim : timeDims) {
			dimIndexMap[newIndex] = dim.getIndex();
			newIndex++;
		}
		for (JsonStatDimension dim : seriesDims) {
			dimIndexMap[newIndex] = dim.getIndex();
			newIndex++;
		}
		return dimIndexMap;
	}

	/**
	 * Calculate the ordinal value from the positional data and the increment vector
	 * @param pos the positional vector
	 * @param fieldIncrement the field increments
	 * @return the ordinal value
	 */
	private int getOrdinal(int[] pos, int[] fieldIncrement) {
		// Row-major offset: pos [1,2] with increments [3,1] gives 1*3 + 2*1 = 5.
		int value=0;
		for (int i=0;i<fieldIncrement.length;i++) {
			value+=pos[i]*fieldIncrement[i];
		}
		return value;
	}

	/**
	 * Calculates field increments.
	 * This function calculates the field increments (offsets) for each dimension. The last dimension is always 1, 
	 * each earlier dimension is the product of the sizes of all following dimensions.
	 * @param sizeArray the size array
	 * @return the field increments
	 */
	private static int[] getFieldIncrements(int[] sizeArray) {
		// Example: sizes [2,3,4] give [12,4,1]. An empty size array gives an empty result.
		int[] fieldIncrement = new int[sizeArray.length];
		for (int fieldIndex = 0; fieldIndex < sizeArray.length; fieldIndex++) {
			fieldIncrement[fieldIndex] = 1;
			for (int j = fieldIndex + 1; j < sizeArray.length; j++) {
				fieldIncrement[fieldIndex] *= sizeArray[j];
			}
		}
		return fieldIncrement;
	}
	
	/**
	 * Calculate a position given an ordinal offset and the increment array
	 * @param ordinal the offset
	 * @param fieldIncrement the increment array
	 * @return the positional array
	 */
	private static int[] getPos(int ordinal, int[] fieldIncrement) {
		// Inverse of getOrdinal. Ordinal 17 with [12,4,1]: 17/12 = 1 rem 5, 5/4 = 1 rem 1, 1/1 =
		// 1, so [1,1,1].
		int[] indices = new int[fieldIncrement.length];
		for (int i=0;i<fieldIncrement.length;i++) {
			indices[i] = ordinal / fieldIncrement[i];
			ordinal = ordinal % fieldIncrement[i];
		}
		return indices;
	}
	
	
	/**
	 * JsonStat constructor to parse a JSON-stat dataset.
	 *
	 * @param jsonStatString the JSON-stat dataset as a String
	 * @throws JSONException if the string is not valid JSON
	 */
	public JsonStat(String jsonStatString) throws JSONException {
		this(new JSONObject(jsonStatString));
	}

	/**
	 * JsonStat constructor to create a JSON-stat dataset from a DataAccessProvider.
	 *
	 * @param provider the provider over the JSON-stat dataset
	 * @param timeId the ID of the dimension to treat as time
	 * @param hierarchy the JSON describing the forecasting hierarchy
	 * @throws JSONException if the hierarchy JSON lacks the dimension object
	 */
	public JsonStat(DataAccessProvider provider, String timeId,
			JSONObject hierarchy) throws JSONException {

		// Get the data indices
		int[] dataIndices = getDataIndices(provider, hierarchy);

		// Extract time information from the IBMPA dataset
		this.time = buildTime(provider, timeId);

		// Extract data values from the IBMPA dataset
		this.data = getValueArray(provider, dataIndices);

		// Extract series hierarchy information from the hierarchy JSON string
		Set<String> metrics = hierarchy.getJSONObject(DIMENSION_KEY).keySet();
		// Only the first key of the dimension object is used. Index 1 places the series dimension
		// after the single time dimension that buildTime sets at index 0.
		this.seriesHierarchy = new JsonStatSeriesHierarchy(getDimension(hierarchy, metrics.iterator().next(), 1));
	}

	/**
	 * JsonStat constructor to set the data, time, and series hierarchy.
	 *
	 * @param data the data of the JSON-stat
	 * @param time the time of the JSON-stat
	 * @param seriesHierarchy the series hierarchy of the JSON-stat
	 */
	public JsonStat(double[] data, JsonStatTime time, JsonStatSeriesHierarchy seriesHierarchy) {
		this.data = data;
		this.time = time;
		this.seriesHierarchy = seriesHierarchy;
	}

	/**
	 * Gets the series hierarchy
	 *
	 * @return the series hierarchy
	 */
	public JsonStatSeriesHierarchy getSeriesHierarchy() {
		return seriesHierarchy;
	}

	/**
	 * Gets the time
	 *
	 * @return the time
	 */
	public JsonStatTime getTime() {
		return time;
	}

	/**
	 * Extracts the series hierarchy information from a JSON-stat object
	 *
	 * @param jsonStat the JSON object to extract the hierarchy from
	 * @return the series hierarchy of all non-time dimensions with more than one category
	 */
	private static JsonStatSeriesHierarchy buildForecastingHierarchy(JSONObject jsonStat) {
		String[] idArray = getIdArray(jsonStat);
		int[] sizeArray = getSizeArray(jsonStat);
		String[] timeArray = getTimeArray(jsonStat);
		List<JsonStatDimension> dims = new ArrayList<>();

		for (int i = 0; i < idArray.length; i++) {
			// Time dimensions go to JsonStatTime, not to the series hierarchy.
			if (isTimeDimension(idArray, timeArray, i)) continue;
			// A dimension with fewer than two categories gives no separate series.
			if (sizeArray[i] < 2) continue;
			dims.add(getDimension(jsonStat, idArray[i], i));
		}
		
		// Also thrown when every non-time dimension has fewer than two categories.
		if (dims.isEmpty()) throw new IllegalDataAccessRequest("Invalid input - all time dimensions");

		return new JsonStatSeriesHierarchy(dims.toArray(new JsonStatDimension[dims.size()]));
	}

	/**
	 * Determines whether an identifier is a time dimension
	 *
	 * @param idArray the array of all identifiers
	 * @param timeArray the array of time identifiers
	 * @param i the index of the identifier to check
	 * @return true if a time identifier, false otherwise
	 */
	private static boolean isTimeDimension(String[] idArray, String[] timeArray, int i) {
		boolean isTime = false;
		for (int j = 0; j < timeArray.length; j++) {
			// Ids must match exactly and case-sensitively.
			if (idArray[i].equals(timeArray[j])) {
				isTime = true;
				break;
			}
		}
		return isTime;
	}

	/**
	 * Exracts time information from a DataAccessProvider
	 *
	 * @param provider the provider to extract time information from
	 * @param timeId the time dimension
	 * @return the time information extracted
	 */
	private static JsonStatTime buildTime(DataAccessProvider provider, String timeId) {

		int timeIndex = getTimeIndex(provider, timeId);

		String[] categories = null;
		// Categorical fields keep their labels. Numerical and datetime fields get one synthetic
		// label per row, t0 to t(n-1). Any other type leaves the categories null.
		switch (provider.getMetaData().getFieldType(timeIndex)) {
		case CATEGORICAL:
			categories = IntStream.range(0, provider.getMetaData().getFieldCategories(timeIndex)).mapToObj(i -> {
				return provider.getMetaData().getFieldCategoryLabel(timeIndex, i);
			}).toArray(String[]::new);
			break;
		case NUMERICAL:
		case DATETIME:
			categories = IntStream.range(0, provider.getMetaData().rowCount()).mapToObj(i -> "t" + i).toArray(String[]::new);
			break;
		default:
			break;
		}

		return new JsonStatTime(new JsonStatDimension[] {new JsonStatDimension(timeId, 0, categories, null)});
	}

	/**
	 * Gets the time index 
	 *
	 * @param provider the provider to extract time information from
	 * @param timeId the time dimension
	 * @return the time index
	 */
	private static int getTimeIndex(DataAccessProvider provider, String timeId) {
		// When no field matches timeId, this falls back to field 0. When several match, the first
		// one wins.
		int timeIndex = 0;
		for (int i = 0; i < provider.getMetaData().fieldCount(); i++) {
			if (provider.getMetaData().getFieldIdentifier(i).equals(timeId)) {
				timeIndex = i;
				break;
			}
		}
		return timeIndex;
	}

	/**
	 * Extracts time information from a JSON object
	 *
	 * @param jsonStat the JSON object to extract time information from
	 * @return the time information extracted
	 */
	private static JsonStatTime buildTime(JSONObject jsonStat) {
		String[] timeArray = getTimeArray(jsonStat);
		JsonStatDimension[] dims = new JsonStatDimension[timeArray.length];
		for (int i = 0; i < dims.length; i++) {
			int dimIndex = -1;
			String[] idArray = getIdArray(jsonStat);
			for (int j = 0; j < idArray.length; j++) {
				// There is no break, so if an id appears twice the last match is used.
				if (timeArray[i].equals(idArray[j])) dimIndex = j;
			}
			if (dimIndex == -1) throw new IllegalDataAccessRequest("Invalid input - time id not found");
			dims[i] = getDimension(jsonStat, timeArray[i], dimIndex);
		}
		return new JsonStatTime(dims);
	}

	/**
	 * Gets the value indicies of the dataset
	 *
	 * @param provider the dataset 
	 * @param hierarchy the hierarchy to extract value indices from
	 * @return the value indices
	 */
	private static int[] getDataIndices(DataAccessProvider provider, JSONObject hierarchy) {
		List<Integer> indices = new ArrayList<>();
		try {
			Set<String> metrics = hierarchy.getJSONObject(DIMENSION_KEY).keySet();
			// The metric field names come from category.index of the first key in the dimension
			// object.
			JSONArray fieldsArray = hierarchy.getJSONObject(DIMENSION_KEY).getJSONObject(metrics.iterator()
					.next()).getJSONObject(CATEGORY_KEY).getJSONArray("index");
			for (Object field : fieldsArray) {
				for (int i = 0; i < provider.getMetaData().fieldCount(); i++) {
					// Names with no matching provider field are skipped, so the result can be
					// shorter than the index array. A repeated name yields a repeated index.
					if (provider.getMetaData().getFieldIdentifier(i).equals(field.toString())) {
						indices.add(i);
						break;
					}
				}
			}
			return indices.stream().mapToInt(v -> v).toArray();
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent metric value", e);
		}
	}

	/**
	 * Creates a data access provider from this JSON-stat object
	 *
	 * @return the data access provider
	 */
	public JsonStatDataAccessProvider asDataAccessProvider() {
		return new JsonStatDataAccessProvider(data, this.time, this.seriesHierarchy);
	}

	/**
	 * Coverts a provider to a data array
	 *
	 * @param provider the provider to extract values from
	 * @param dataIndices the value indices
	 * @return the data 
	 */
	private static double[] getValueArray(DataAccessProvider provider, int[] dataIndices) {
		// Values are laid out row by row, metrics within each row: row i, metric j goes to i*count
		// + j. With 3 rows and 2 metrics there are 6 values, and row 1, metric 0 sits at 2.
		int rows = provider.getMetaData().rowCount();
		double[] values = new double[rows * dataIndices.length];
		DataIterator iter = provider.getDataIterator();
		for (int i = 0; i < rows; i++) {
			DataRow row = iter.next();
			for (int j = 0; j < dataIndices.length; j++) {
				values[(i * dataIndices.length) + j] = row.getValue(dataIndices[j]);
			}
		}
		return values;
	}

	/**
	 * Extracts values from a JSON-stat object
	 *
	 * @param jsonStat the JSON-stat object to extract the values from
	 * @return the extracted data
	 */
	private static double[] getValueArray(JSONObject jsonStat) {
		try {
			JSONArray valueArray = jsonStat.getJSONArray(VALUE_KEY);
			double[] value = new double[valueArray.size()];
			for (int i = 0; i < valueArray.size(); i++) {
				value[i] = valueArray.getDouble(i);
			}
			return value;
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent value array", e);
		}
	}

	/**
	 * Extracts sizes from a JSON-stat object
	 *
	 * @param jsonStat the JSON-stat object to extract the sizes information from
	 * @return the array containing the sizes information
	 */
	private static int[] getSizeArray(JSONObject jsonStat) {
		try {
			JSONArray sizeArray = jsonStat.getJSONArray(SIZE_KEY);
			int[] size = new int[sizeArray.length()];
			for (int i = 0; i < sizeArray.length(); i++) {
				size[i] = sizeArray.getInt(i);
			}
			return size;
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent size array", e);
		}
	}

	/**
	 * Extracts IDs from a JSON-stat object
	 *
	 * @param jsonStat the JSON-stat object to extract the IDs from
	 * @return the array containing the IDs
	 */
	private static String[] getIdArray(JSONObject jsonStat) {
		try {
			JSONArray idArray = jsonStat.getJSONArray(ID_KEY);
			String[] id = new String[idArray.length()];
			for (int i = 0; i < idArray.length(); i++) {
				id[i] = idArray.getString(i);
			}
			return id;
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent id array", e);
		}
	}

	/**
	 * Extracts dimension information from a JSON-stat object
	 *
	 * @param jsonStat the JSON-stat object to extract the dimensions information from
	 * @param dimId the ID of the dimension to extract
	 * @param index the index of the dimension to extract
	 * @return the dimension information extracted
	 */
	private static JsonStatDimension getDimension(JSONObject jsonStat, String dimId, int index) {
		return new JsonStatDimension(dimId, index, getFieldCategories(jsonStat, dimId),
				getChildMap(jsonStat, dimId));
	}

	/**
	 * Gets the field categories for a given field
	 *
	 * @param jsonStat the JSON-stat object to extract field categories from
	 * @param fieldId the ID of the field
	 * @return the field categories for the field
	 */
	private static String[] getFieldCategories(JSONObject jsonStat, String fieldId) {
		try {
			JSONObject field = jsonStat.getJSONObject(DIMENSION_KEY).getJSONObject(fieldId);
			JSONObject categoryObject = field.getJSONObject(CATEGORY_KEY);
			// With no index, the dimension gets zero categories.
			if (!categoryObject.containsKey(INDEX_KEY)) return new String[0];

			Object indexObject = categoryObject.get(INDEX_KEY);
			String[] categories;
			// The index may be an array in position order, or an object mapping each label to its
			// position.
			if (indexObject instanceof JSONArray) {
				JSONArray indexArray = (JSONArray)indexObject;
				categories = new String[indexArray.length()];
				for (int i = 0; i < indexArray.length(); i++) {
					categories[i] = indexArray.getString(i);
				}
			} else {
				JSONObject indexArray = ((JSONObject)indexObject);
				categories = new String[indexArray.entrySet().size()];
				Iterator<?> keyIter = indexArray.keys();
				while (keyIter.hasNext()) {
					String key = (String)keyIter.next();
					// Positions must cover 0 to n-1 exactly once. A gap leaves a null label, and
					// an out-of-range position throws. Example: {"a":1,"b":0} gives ["b","a"].
					categories[indexArray.getInt(key)] = key;
				}
			}
			return categories;
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent category index", e);
		}
	}

	/**
	 * Gets the metric version map, that is 2.0 children field
	 *
	 * @param jsonStat the JSON-stat object to extract the children map from
	 * @param fieldId the ID of the field with child relationships
	 * @return the map of children
	 */
	private static Map<String, List<String>> getChildMap(JSONObject jsonStat, String fieldId) {

		Map<String, List<String>> children = new HashMap<>();

		try {

			JSONObject child = jsonStat.getJSONObject(DIMENSION_KEY).getJSONObject(fieldId).getJSONObject(CATEGORY_KEY)
					.optJSONObject("child");

			// Returns an empty map, never null. Dimensions parsed from JSON therefore always write
			// a child object in toJson. Provider-built time dimensions have a null map and write
			// none.
			if (child == null) return new HashMap<String, List<String>>();

			for (Object key : child.keySet()) {
				JSONArray childrenJson = child.getJSONArray((String)key);
				List<String> childrenArray = new ArrayList<String>();
				for (int i = 0; i < childrenJson.length(); i++) {
					String label = childrenJson.getString(i);
					childrenArray.add(label);
				}
				children.put((String)key, childrenArray);
			}

			return children;

		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent category child", e);
		}
	}

	/**
	 * Extracts the time fields from a JSON-stat object
	 *
	 * @param jsonStat the JSON-stat object to extract time fields from
	 * @return the time fields extracted
	 */
	private static String[] getTimeArray(JSONObject jsonStat) {
		try {
			JSONArray timeArray = jsonStat.getJSONObject(ROLE_KEY).getJSONArray(TIME_KEY);
			String[] strTimeArray = new String[timeArray.length()];
			for (int i = 0; i < timeArray.length(); i++) {
				strTimeArray[i] = timeArray.getString(i);
			}
			return strTimeArray;
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent time array", e);
		}
	}

	/**
	 * Converts this JSON-stat to a JSON object
	 *
	 * @return the JSON object converted
	 */
	public JSONObject toJson() {

		JSONObject json = new JSONObject();
		
		try {
			// Always written as 2.0, whatever version the source carried.
			json.put(VERSION_KEY, VERSION);

			JSONArray value = new JSONArray();
			for (int i = 0; i < data.length; i++) {
				// Values are written in internal order, time dimensions first. This matches the
				// ids and sizes order built below.
				value.add(data[i]);
			}
			json.put(VALUE_KEY, value);

			JSONObject dimension = new JSONObject();
			JSONArray ids = new JSONArray();
			JSONArray sizes = new JSONArray();
			JSONArray times = new JSONArray();
			JSONArray metrics = new JSONArray();

			// Time must be processed before series, or ids and sizes no longer match the layout of
			// the value array.
			processDims(time.getDimensions(), dimension, ids, sizes, times);
			processDims(seriesHierarchy.getDims(), dimension, ids, sizes, metrics);

			json.put(ID_KEY, ids);
			json.put(SIZE_KEY, sizes);

			JSONObject role = new JSONObject();
			role.put(TIME_KEY, times);
			role.put(METRIC_KEY, metrics);
			json.put(ROLE_KEY, role);

			json.put(DIMENSION_KEY, dimension);

			return json;
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Error generating JSON for a JsonStat object", e);
		}        
	}

	/**
	 * Creates a JSON representation for each JSON-State dimension and adds to the final JSON object
	 *
	 * @param dims the set of all dimensions
	 * @param dimension the JSON object containing all dimension information
	 * @param ids the JSON array of all dimension IDs
	 * @param sizes the JSON array of all dimension sizes
	 * @param opts the JSON array of all role options
	 * @throws JSONException if a JSON value cannot be written
	 */
	private void processDims(JsonStatDimension[] dims, JSONObject dimension, JSONArray ids, JSONArray sizes,
			JSONArray opts) throws JSONException {
		for (int i = 0; i < dims.length; i++) {
			ids.add(dims[i].getId());
			// The size comes from the category count, so it must equal the number of categories
			// written to the index.
			sizes.add(dims[i].getCategories().length);
			opts.add(dims[i].getId());

			Map<String, List<String>> childMap = dims[i].getChildMap();

			JSONObject dimValue = new JSONObject();

			JSONObject category = new JSONObject();

			JSONArray index = new JSONArray();
			JSONObject children = new JSONObject();

			for (int j = 0; j < dims[i].getCategories().length; j++) {
				index.add(dims[i].getCategories()[j]);
			}

			category.put(INDEX_KEY, index);

			// add the array of children for each member when a child map exists
			if (dims[i].getChildMap() != null) {
				Object[] metrics = dims[i].getChildMap().keySet().toArray();
				for (int j = 0; j < metrics.length; j++) {
					children.put((String)metrics[j], new JSONArray(childMap.get(metrics[j])));
				}
				category.put("child", children);
			}

			dimValue.put(CATEGORY_KEY, category);
			dimension.put(dims[i].getId(), dimValue);
		}
	}

}
