package com.ibm.bi.predict.sa.suggestion.rules.reader;

/**
 * Row and column indices are zero-based, and row 0 holds the header when a sheet has one. Absent
 * cells appear as null entries in the returned arrays.
 */
public interface ExcelReader {
    /**
     * Reads the cells of given row in given sheet
     * @param sheetName name of sheet
     * @param row row index
     *
     * @return an array of cell string values.
     */
    String[] readRow(String sheetName, int row);

    /**
     * Read the given sheet with formatting of table:
     *  - Only numeric and string cells
     *  - All lines are read to one length, with missing cells as nulls
     *
     * @param sheetName             name of sheet
     * @param numExpectedColumns number of expected columns in each row
     * @param hasHeader             flag signifying header is present in first row
     * @param missingColumnsNull    pad columns not found on a line with nulls
     *
     * @return a table of cell string values with width of numExpectedColumns.
     */
    String[][] readTable(String sheetName, int numExpectedColumns, boolean hasHeader, boolean missingColumnsNull);
}
