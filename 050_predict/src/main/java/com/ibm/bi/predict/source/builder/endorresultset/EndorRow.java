/*
 * Turns the data part of an Endor result set into rows of doubles with category lookups. parse
 * flattens the grouped item lists into one column per item and precomputes, per column, a mapping
 * array and a category array. buildRow then reads each record's "pt" array, where one entry per
 * group fills every column of that group. All rows share the same category arrays.
 */
package com.ibm.bi.predict.source.builder.endorresultset;

import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class EndorRow extends Row {

  private final double[] values;
  private final Category[][] categories;

  private EndorRow(double[] values, Category[][] categories) {
    this.values = values;
    this.categories = categories;
  }

  @Override
  public double valueAt(int index) {
    return this.values[index];
  }

  @Override
  public Category categoryAt(int index) {
    // The stored value is truncated to an int and used as an index into this column's categories,
    // so it must lie within that array.
    return categories[index][(int) this.values[index]];
  }

  /**
   * Parses the data part of the Endor RestResultSet JSON and creates new objects for every row of
   * the data.
   *
   * @return List of {@see Row}s for each record in the data part of the provided JSONObject.
   * @throws JSONException
   */
  public static List<Row> parse(JSONArray data, List<List<EndorDataItem>> endorItems)
      throws JSONException {

    // Holds the column count of each group, e.g. [2, 1] for a group of two items followed by a
    // group of one.
    int[] columnsPerGroup = endorItems.stream().mapToInt(List::size).toArray();

    List<EndorDataItem> flatItems =
        endorItems.stream().flatMap(Collection::stream).collect(Collectors.toList());

    int nColumns = flatItems.size();

    int[][] maps = new int[nColumns][];
    Category[][] cats = new Category[nColumns][];

    for (int i = 0; i < nColumns; i++) {
      EndorDataItem item = flatItems.get(i);
      if (item.items().isPresent()) {
        maps[i] = item.items().get().mappingArray();
        cats[i] = item.items().get().categories().stream().toArray(Category[]::new);
      } else {
        // Empty arrays mark a column without items, so buildRow stores the raw pt value unchanged.
        maps[i] = new int[0];
        cats[i] = new Category[0];
      }
    }

    List<Row> result = new ArrayList<Row>();

    for (int i = 0; i < data.size(); i++) {

      // Every row receives the same maps and cats arrays rather than copies.
      result.add(buildRow(data.getJSONObject(i), nColumns, columnsPerGroup, maps, cats));
    }
    return result;
  }

  private static EndorRow buildRow(
      JSONObject data, int nColumns, int[] columnsPerGroup, int[][] maps, Category[][] cats)
      throws JSONException {

    JSONArray pt = data.getJSONArray("pt");

    double[] values = new double[nColumns];
    int c = 0;
    // c runs across all groups. With [2, 1], pt[0] fills columns 0 and 1 and pt[1] fills column 2.
    for (int g = 0; g < columnsPerGroup.length; g++) {
      double ptV = getValue(pt, g);
      for (int i = 0; i < columnsPerGroup[g]; i++, c++) {
        // The pt value is truncated to an int and translated through the column's mapping array.
        if (maps[c].length > 0) values[c] = maps[c][(int) ptV];
        else values[c] = ptV;
      }
    }
    return new EndorRow(values, cats);
  }

  /**
   * Accepts either a bare number or an object with a numeric "v". Any other object yields NaN, and
   * any other type throws.
   */
  private static double getValue(JSONArray pt, int index) throws JSONException {
    Object o = pt.get(index);
    if (o instanceof Number) {
      return ((Number) o).doubleValue();
    }
    if (o instanceof JSONObject) {
      JSONObject obj = (JSONObject) o;
      if (obj.containsKey("v") && obj.get("v") instanceof Number) {
        return ((JSONObject) o).getDouble("v");
      } else {
        return Double.NaN;
      }
    }
    throw new JSONException(
        "Unexpected structure of 'pt' array in 'data' section, expected number " + "or object");
  }
}
