package com.ibm.bi.predict.source.writer;

import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.dataaccess.jsonstat.JsonStat;
import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.ColumnMetaData;
import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.Row;
import com.ibm.bi.predict.source.jsonstat.ColumnGroupType;
import com.ibm.bi.predict.source.jsonstat.OutputFormatType;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class JsonStatWriter {
  /**
   * AUTO writes sparse output when the share of NaN values exceeds this. With 10 rows, 4 NaN gives
   * sparse (4 > 3), while 3 NaN gives dense.
   */
  private static final double SPARSE_THRESHOLD = 0.3;

  private JsonStatWriter() {}

  /**
   * Writes {@link DataSource} object to a new JSONObject with JsonStat2 format.
   *
   * @param dataSource the DataSource object
   * @return JSONObject which represent JsonStat
   */
  public static JSONObject toJsonStat(DataSource dataSource, OutputFormatType outputFormat) {
    JSONObject json = new JSONObject();
    try {

      // add version
      json.put("version", "2.0");

      // A null outputFormat matches neither branch and yields dense output. AUTO reads all rows
      // once more to decide.
      if (OutputFormatType.JSONSTAT_SPARSE == outputFormat
          || (OutputFormatType.AUTO == outputFormat && isSparse(dataSource))) {

        putValueSparse(dataSource, json);
      } else {
        putValueDense(dataSource, json);
      }

      // add role
      putRoleInfo(dataSource.groups(), json);

      // per column in data source
      ColumnIdentifier valueColumn = valueColumn(dataSource);
      // Dimensions are appended to 'id' and 'size' in column metadata order.
      for (ColumnMetaData col : dataSource.meta().columnMetaData()) {
        // Reference comparison, so the value column is skipped only when metadata and group return
        // the same identifier instance.
        if (col.identifier() == valueColumn) {
          continue; // don't put the value column in json stat
        }
        putDimensionInfo(col, json);
      }
    } catch (JSONException e) {
      throw new IllegalDataAccessRequest("Error generating JSON for a JsonStat object", e);
    }
    return json;
  }

  /**
   * An empty source gives 0 > 0, which is false, so it is treated as dense.
   */
  private static boolean isSparse(DataSource dataSource) {
    ColumnIdentifier valueColumn = valueColumn(dataSource);
    int nullCount = 0;
    int totalCount = 0;
    for (Iterator<Row> it = dataSource.rowIterator(); it.hasNext(); ) {
      Row row = it.next();
      double value = row.valueOf(valueColumn);
      if (Double.isNaN(value)) {
        nullCount++;
      }
      totalCount++;
    }
    return (nullCount > totalCount * SPARSE_THRESHOLD);
  }

  static void putValueDense(DataSource dataSource, JSONObject json) throws JSONException {
    ColumnIdentifier valueColumn = valueColumn(dataSource);
    JSONArray valueArray = new JSONArray();
    for (Iterator<Row> it = dataSource.rowIterator(); it.hasNext(); ) {
      Row row = it.next();
      double value = row.valueOf(valueColumn);
      if (!Double.isNaN(value)) {
        valueArray.add(value);
      } else {
        // NaN is written as JSON null so each array position stays equal to the row ordinal.
        valueArray.add(null);
      }
    }
    json.put("value", valueArray);
  }

  static void putValueSparse(DataSource dataSource, JSONObject json) throws JSONException {
    ColumnIdentifier valueColumn = valueColumn(dataSource);
    JSONObject valueObject = new JSONObject();
    int ordinal = 0;
    // The ordinal advances for every row, including NaN ones, so keys are row positions. Values
    // [1, NaN, 3] give {"0":1, "2":3}.
    for (Iterator<Row> it = dataSource.rowIterator(); it.hasNext(); ordinal++) {
      Row row = it.next();
      double value = row.valueOf(valueColumn);
      if (!Double.isNaN(value)) {
        valueObject.put(String.valueOf(ordinal), value);
      }
    }
    json.put("value", valueObject);
  }

  /**
   * Returns the {@link ColumnIdentifier} of the single value column in the {@link DataSource}.
   *
   * @param dataSource the DataSource
   * @return the value column in the DataSource
   */
  private static ColumnIdentifier valueColumn(DataSource dataSource) {
    // Uses the first column of the first VALUE group. Optional.get throws NoSuchElementException
    // when no group has VALUE.
    return dataSource
        .groups()
        .stream()
        .filter(group -> group.hasProperty(ColumnGroupType.VALUE))
        .findFirst()
        .get()
        .columns()
        .get(0);
  }

  /**
   * Adds role information to the provided {@code jsonStat JSONObject}
   *
   * @param groups the groups in the source
   * @param json the JSONObject to add json stat elements to
   * @throws JSONException
   */
  static void putRoleInfo(List<ColumnGroup> groups, JSONObject json) throws JSONException {
    // Roles are keyed by group id, so groups sharing an id append to the same array.
    for (ColumnGroup group : groups) {
      // category column role
      // Reserve ColumnGroupType.VALUE for value content
      if (group.hasProperty(ColumnGroupType.VALUE)) {
        continue;
      }
      for (ColumnIdentifier col : group.columns()) {
        role(json, group.id().toString()).add(col.id());
      }
    }
  }

  /**
   * Adds json stat dimension information for the specified {@link ColumnMetaData} to the provide
   * {@link JSONObject}
   *
   * @param column the column to be added
   * @param jsonStat the JSONObject to add to
   * @throws JSONException
   */
  static void putDimensionInfo(ColumnMetaData column, JSONObject jsonStat) throws JSONException {
    // Get id JSONArray and add this column id
    id(jsonStat).add(column.identifier().id());
    // Get size JSONArray and add this column size which is the number of categories
    size(jsonStat).add(column.categoryCount());

    // Dimension
    JSONObject category = new JSONObject();
    // Maps each category id to its position; a repeated id keeps the later position.
    JSONObject index = new JSONObject();
    for (int i = 0; i < column.categoryCount(); i++) {
      Category cat = column.categories().get(i);
      index.put(cat.id().toString(), Integer.valueOf(i));
    }
    category.put(JsonStat.INDEX_KEY, index);
    // Handle Dimension Hierarchies
    JSONObject children = new JSONObject();
    for (Category cat : column.categories()) {
      // Only categories with children are listed, and the "child" key is omitted when none have
      // any.
      if (!cat.children().isEmpty()) {
        children.put(
            cat.id(),
            new JSONArray(
                cat.children().stream().map(child -> child.id()).collect(Collectors.toList())));
      }
    }
    if (!children.isEmpty()) {
      category.put("child", children);
    }

    JSONObject dimValue = new JSONObject();
    dimValue.put("category", category);
    // Get dimension json object and add this column dimension object to it
    JSONObject dimension = dimension(jsonStat);
    dimension.put(column.identifier().id(), dimValue);
  }

  /**
   * Gets or if not available, creates the 'id' of jsonStat
   *
   * @param jsonStat the target jsonStat object
   * @return the ids
   * @throws JSONException
   */
  private static JSONArray id(JSONObject jsonStat) throws JSONException {
    return getOrCreateArray(jsonStat, "id");
  }

  /**
   * Gets or if not available, creates the 'size' of jsonStat
   *
   * @param jsonStat the target jsonStat object
   * @return the size
   * @throws JSONException
   */
  private static JSONArray size(JSONObject jsonStat) throws JSONException {
    return getOrCreateArray(jsonStat, "size");
  }

  /**
   * Gets or if not available, creates the role identified by role {@code key}.
   *
   * @param jsonStat the target jsonStat object
   * @param role the role key
   * @return the json stat 'role'
   * @throws JSONException
   */
  private static JSONArray role(JSONObject jsonStat, String role) throws JSONException {
    JSONObject roleObject = getOrCreateObject(jsonStat, "role");
    return getOrCreateArray(roleObject, role);
  }

  /**
   * Gets or if not available, creates 'dimension' of jsonStat
   *
   * @param jsonStat the target jsonStat object
   * @return the 'dimension' object
   * @throws JSONException
   */
  private static JSONObject dimension(JSONObject jsonStat) throws JSONException {
    return getOrCreateObject(jsonStat, "dimension");
  }

  /**
   * Gets or if not available, creates a {@link JSONObject} with the specified {@code name} from the
   * specified {@link JSONObject}.
   *
   * @param json the JSONObject to work with
   * @param key the name of the JSONObject being requested
   * @return the JSONObject
   * @throws JSONException
   */
  private static JSONObject getOrCreateObject(JSONObject json, String key) throws JSONException {
    // Get-or-create lets repeated calls append to one shared object instead of replacing it.
    if (json.has(key)) {
      return json.getJSONObject(key);
    } else {
      // put returns this JSONObject, so the new entry is read straight back.
      return json.put(key, new JSONObject()).getJSONObject(key);
    }
  }

  /**
   * Gets or if not available, creates a {@code JSONArray} with specified {@code key name}
   *
   * @param json the json object to find the key from
   * @param key the key name
   * @return the array of the {@code key} in the given {@code JSONObject json}
   * @throws JSONException
   */
  private static JSONArray getOrCreateArray(JSONObject json, String key) throws JSONException {
    // Get-or-create lets repeated calls append to one shared array instead of replacing it.
    if (json.has(key)) {
      return json.getJSONArray(key);
    } else {
      return json.put(key, new JSONArray()).getJSONArray(key);
    }
  }
}
