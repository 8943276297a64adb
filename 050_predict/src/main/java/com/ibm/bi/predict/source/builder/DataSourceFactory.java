/*
 * Builds a DataSource from either a CSV file or a JSON object. For CSV, CSVtoSourceComponents
 * first samples the file to work out columns, date formats and decimal places, then
 * SourceComponentsToDataSource turns those into metadata and rows; any failure in either phase is
 * rethrown as a RuntimeException naming the path. For JSON, only objects with both "id" and "size"
 * keys are accepted, and they are handed to JsonStatToDataSource.
 */
package com.ibm.bi.predict.source.builder;

import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.ColumnMetaData;
import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.Row;
import com.ibm.bi.predict.source.SourceMetaData;
import com.ibm.bi.predict.source.builder.csv.CSVtoSourceComponents;
import com.ibm.bi.predict.source.builder.csv.DeducedDateFormat;
import com.ibm.bi.predict.source.builder.csv.SourceComponentsToDataSource;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.json.JSONObject;

/**
 * Entry point to get a data source from various inputs
 */
public class DataSourceFactory {

    /**
     * Number of leading rows the default fromCSV overload asks CSVtoSourceComponents to analyse.
     */
    private static final int DEFAULT_ROWS_FOR_AUTO_ANALYSIS = 3333;
    /**
     * Passed to CSVtoSourceComponents as fractionNeededForNumeric by the default overload; 0.5 is
     * one half.
     */
    private static final double DEFAULT_FRACTION_NEEDED_FOR_AUTO_NUMERIC = 0.5d;

    /**
     * Returns a new factory on every call; the class has no fields, so instances share nothing.
     */
    public static DataSourceFactory instance() {
        return new DataSourceFactory();
    }

    /**
     * Reads a CSV file into a datasource, detecting headers automatically.
     *
     * @param path
     * @return A datasource built from the CSV file contents
     */
    public DataSource fromCSV(final Path path) {
        return fromCSV(path, CSVtoSourceComponents.HeaderHandling.autoDetect, DEFAULT_ROWS_FOR_AUTO_ANALYSIS, DEFAULT_FRACTION_NEEDED_FOR_AUTO_NUMERIC);
    }

    /**
     * Runs in two phases, each in its own try block, so the exception message tells whether
     * reading and analysing the file failed or assembling the result did.
     */
    public DataSource fromCSV(final Path path, CSVtoSourceComponents.HeaderHandling hasHeaders, int rowsToUseForAnalysis, double fractionNeededForNumeric) {
        CSVtoSourceComponents converter;
        try {
            converter = new CSVtoSourceComponents(rowsToUseForAnalysis, fractionNeededForNumeric).
                    usePath(path, hasHeaders).
                    process();
        } catch (Exception e) {
            throw new RuntimeException("Error extracting information from CSV file: " + path, e);
        }

        SourceMetaData meta;
        Collection<Row> rows;
        try {
            SourceComponentsToDataSource builder = new SourceComponentsToDataSource(
                    converter.rows());
            // The column names, deduced date formats and decimal places all come from the same
            // processed converter and are passed together to makeMetaData.
            ColumnIdentifier[] columnIdentifiers = converter.columnNames();
            DeducedDateFormat[] dateFormats = converter.dateFormats();
            Integer[] numericFormats = converter.decimalPlacesForNumericColumn();
            meta = builder.makeMetaData(columnIdentifiers, dateFormats, numericFormats);
            List<ColumnMetaData> columns = meta.columnMetaData();
            // Rows are built from the column metadata, so the metadata has to be created first.
            rows = builder.makeRows(columns);
        } catch (Exception e) {
            throw new RuntimeException("Error asembling info for CSV file: " + path, e);
        }

        return new DataSource(meta, rows);
    }

    /**
     * Creates a DataSource from a json stat document
     *
     * @param json JsonStat document
     * @return a DataSource implementation that projects the JsonStat document
     */
    public DataSource fromJSON(final JSONObject json) {
        Objects.requireNonNull(json, "Invalid input JSON data");

        // Detection only checks that both keys are present; full validation happens inside parse.
        if (isJsonStat(json)) {
            return new JsonStatToDataSource(json).parse();
        }

        // Any JSON that lacks "id" or "size" is rejected here.
        throw new IllegalArgumentException("Data passed in was not in a suitable format");
    }

    private boolean isJsonStat(final JSONObject json) {
        return json.containsKey("id") && json.containsKey("size");
    }

}
