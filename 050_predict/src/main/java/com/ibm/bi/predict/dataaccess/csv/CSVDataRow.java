package com.ibm.bi.predict.dataaccess.csv;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;

/**
 * A row of data.
 */
public class CSVDataRow implements DataRow {
    private double[] values;

    public CSVDataRow(double[] values) {
        this.values = values;
    }

    @Override
    public double getValue(int columnIndex) throws IllegalDataAccessRequest {
        // An out-of-range index raises IllegalDataAccessRequest instead of
        // ArrayIndexOutOfBoundsException.
        if (columnIndex < 0 || columnIndex >= values.length ) {
            throw new IllegalDataAccessRequest();
        }
        return values[columnIndex];
    }

    @Override
    public double getStatistic(String statisticName, int columnIndex) throws IllegalDataAccessRequest {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns this data row as an array
     * @return data row as an array
     */
    public double[] getRowAsArray() {
        // Returns the internal array, so writes to it change this row.
        return values;
    }
}
