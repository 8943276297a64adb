package com.ibm.bi.predict.dataaccess.json;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Self contained Json row Should be created by the iterator
 * 
 */
public class JsonDataRow implements DataRow {
	
	/**
	 * Cells are either a bare number (category index) or an object {"v": number} (continuous
	 * value), matching what JsonDecorator.addDataRow writes.
	 */
	private static final Logger logger = PredictLoggerFactory.getLogger(JsonDataRow.class);

	/**
	 * The row array
	 */
	private JSONArray rowArray;

	/**
	 * The Json row parser
	 */
	private DataJsonParser parser;

	/**
	 * Should be created only by the iterator
	 * 
	 * @param parser
	 *            row parser
	 * @param rowArray
	 *            row JSon array
	 */
	public JsonDataRow(DataJsonParser parser, JSONArray rowArray) {
		this.parser = parser;
		this.rowArray = rowArray;
	}

	@Override
	public double getValue(int columnIndex) {
		// Both a negative index and one past the end throw. This includes -1 from
		// getStatisticColumnIdx when no statistic column matches.
		if ((columnIndex < rowArray.size()) && (columnIndex >= 0)) {
			Object o = rowArray.get(columnIndex);
			return extractValue(o).doubleValue();
		} else {
			throw new IllegalDataAccessRequest("Attempting to access non-existent column index");
		}
	}

	@Override
	public double getStatistic(String statisticName, int columnIndex) {
		// The statistic is a separate column whose id is "<statisticName>:<fieldId>". Any failure,
		// including a missing column, is logged and wrapped.
		try {
			String statisticId = createStatisticId(statisticName, columnIndex);
			int statisticColumnIdx = getStatisticColumnIdx(statisticId);
			return getValue(statisticColumnIdx);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new IllegalDataAccessRequest("Attempting to access non-existent column index", e);
		}
	}

	/**
	 * extracts the value in the row
	 * 
	 * @param o
	 * @return
	 */
	private Number extractValue(Object o) {
		// For example, 2 gives 2.0, {"v": 3.5} gives 3.5, and a string or null gives NaN.
		if (o instanceof Number) {
			// category index
			return extractCategoryIndex(o);
		} else if (o instanceof JSONObject) {
			return extractContinuousValue(o);
		} else {
			return Double.NaN;
		}
	}

	private Number extractCategoryIndex(Object o) {
		// A fractional number is truncated, so 2.7 becomes category index 2.
		return ((Number) o).intValue();
	}

	/**
	 * gets a continuous value of the input row object.
	 * 
	 * @param o
	 * @return
	 */
	private Number extractContinuousValue(Object o) {
		try {
			JSONObject obj = (JSONObject) o;
			// A missing or non-numeric "v" yields NaN instead of an exception.
			if (!obj.containsKey("v")
					|| !(obj.get("v") instanceof Number)) {
				return Double.NaN;
			} else {
				Double numValue = obj.getDouble("v");
				return numValue;
			}
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalDataAccessRequest("Attempting to access non-existent value", e);
		}
	}

	/**
	 * Creates a statistic id suitable for look up. 
	 *
	 * @param statisticName the statistic name
	 * @param columnIdx the column index
	 * @return the statistic ID
	 */
	private String createStatisticId(String statisticName, int columnIdx) {
		// For example, statistic "mean" on a column with id "age" gives "mean:age".
		String fieldId = parser.getColumnId(columnIdx); 
		return statisticName + ":" + fieldId;
	}

	/**
	 * Get the statistic column index.
	 * 
	 * @param statisticId the statistic ID.
	 * 
	 * @return statistic column index
	 */
	private int getStatisticColumnIdx(String statisticId) {
		JSONArray columnsArr = parser.getColumnsArray();
		// Linear scan over all columns on every lookup. The first matching id wins.
		for (int i = 0; i < columnsArr.size(); i++) {
			String columnId = parser.getColumnId(i);
			if (statisticId.equals(columnId)) {
				return i;
			}
		}
		return -1;
	}

}
