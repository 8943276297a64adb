package com.ibm.bi.predict.dataaccess;

/**
 * A row of data.
 *
 */
public interface DataRow {

    /**
     * Gets a value (value) from this row.
     *
     * @param columnIndex 0-based column index of value to get.
     * @return the raw data value from {@code columnIndex} column.
     */
    double getValue(final int columnIndex);

    /**
     * Gets the value of {@code statisticName} statistic value from this row.
     *
     * @param statisticName the name of the statistic that is needed.
     * @param columnIndex   0-based column index of value to get.
     * @return Returns the value of the requested statistic at {@code columnIndex}
     * column, or {@link Double#NaN}, if this statistic is not available.
     */
    double getStatistic(String statisticName, int columnIndex);
}
