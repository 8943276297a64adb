/*
 * Wraps one decoded row as a plain array of doubles that is read by column index; an index outside
 * the array raises IllegalDataAccessRequest, and statistics are not supported.
 */
package com.ibm.bi.predict.dataaccess.jsonstat;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;

/**
 * Class to provide methods for getting row information from a JSON object
 *
 */
public class JsonStatDataRow implements DataRow {

	private double[] values;

	/**
	 * Keeps the caller's array itself, not a copy.
	 */
	public JsonStatDataRow(double[] values) {
		this.values = values;
	}

	@Override
	public double getValue(int columnIndex) {
		if ((columnIndex < 0) || (columnIndex >= values.length)) {
			throw new IllegalDataAccessRequest();			
		}
		return values[columnIndex];
	}

	@Override
	public double getStatistic(String statisticName, int columnIndex) {
		throw new UnsupportedOperationException();
	}

}
