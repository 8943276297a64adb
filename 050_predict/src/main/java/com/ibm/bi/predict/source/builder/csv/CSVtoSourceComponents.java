package com.ibm.bi.predict.source.builder.csv;

import com.ibm.bi.predict.dataaccess.csv.CSVBadDataException;
import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.ColumnIdentifier;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * This class reads from a CSV file and parses each of the rows to data received.
 * Here the possibility that the first row of our CSV file may have header names is
 * handled, and the resulting column IDs and data rows inspected to deduce useful
 * pieces of metadata.
 */
public class CSVtoSourceComponents {

    public enum HeaderHandling {
        firstRow,       // definitely use the first row as headers
        noHeaders,      // definitely do not use the first row for headers
        autoDetect      // figure it out
    }

    public enum Problem {
        blank,              // line is empty
        lengthMismatch      // line is the wrong length
    }

    /**
     * Date parser.
     */
    public static final AutoDateFormat DATE_PARSER = new AutoDateFormat(Locale.US);

    /**
     * Number of rows from which to deduce column types.
     */
    private final int rowsToUseForAnalysis;

    private final double fractionNeededForNumeric;

    /**
     * A TreeMap, so problems are reported in ascending line order.
     */
    private final Map<Integer,Problem> problems;

    private ColumnNaming columnNaming;

    private DeducedDateFormat[] dateFormats;

    private Integer[] numericPlaces;

    /**
     * @param rowsToUseForAnalysis number of rows inspected to deduce column types
     * @param fractionNeededForNumeric fraction of inspected values that must parse as numbers for a numeric column
     */
    public CSVtoSourceComponents(int rowsToUseForAnalysis, double fractionNeededForNumeric) {
        this.rowsToUseForAnalysis = rowsToUseForAnalysis;
        this.fractionNeededForNumeric = fractionNeededForNumeric;
        this.problems = new TreeMap<>();
    }

    private List<Object[]> rows;

    public List<Object[]> rows() {
        return rows;
    }

    public DeducedDateFormat[] dateFormats() {
        return dateFormats;
    }

    public ColumnIdentifier[] columnNames() {
        return columnNaming.names();
    }

    public Integer[] decimalPlacesForNumericColumn() {
        return numericPlaces;
    }

    public Map<Integer, Problem> problems() {
        return problems;
    }

    public int rowCount() {
        return rows.size();
    }

    /**
     * usePath must run first. Steps run in a fixed order. Blanks become null before the length
     * check, so an empty line shows up as one null. Ragged rows go before type detection. Dates
     * are found before numbers, because numeric detection skips date columns. Typing comes last,
     * because the earlier steps cast values to String.
     */
    public CSVtoSourceComponents process() {
        this.replaceEmptyWithMissing();
        this.removeLinesOfWrongLength();
        this.findDateColumns();
        this.findNumericColumns();
        this.replaceDataWithTyped();
        return this;
    }

    /**
     * Prepare the set of data rows to use when computing categories for string columns and dates.
     * @param path to csv file
     * @param hasHeaders whether headers are in first row
     * @throws IOException when the file cannot be read
     * @return this object, to allow chaining
     */
    public CSVtoSourceComponents usePath(Path path, HeaderHandling hasHeaders) throws IOException {
        Objects.requireNonNull(hasHeaders, "HeaderHandling must be defined");
        final Charset charset = AutoCharset.guess(path);
        // Empty lines are kept so they can be reported as blank problems rather than silently
        // dropped.
        final CSVFormat csvFormat = CSVFormat.DEFAULT.withIgnoreEmptyLines(false).withIgnoreSurroundingSpaces();
        try (CSVParser parser = CSVParser.parse(path, charset, csvFormat)) {
            final Iterator<CSVRecord> iterator = parser.iterator();
            List<CSVRecord> initialRecords = new ArrayList<>();
            // The first rowsToUseForAnalysis records are buffered for header detection. readRows
            // continues from the same iterator, so it must run before the parser is closed.
            while (iterator.hasNext() && (initialRecords.size() < rowsToUseForAnalysis)) {
                initialRecords.add(iterator.next());
            }
            initialRecords = handleHeaders(hasHeaders, initialRecords);
            rows = readRows(initialRecords, iterator);
        } catch (Exception e) {
            // Every failure is wrapped, including an empty file, which fails in handleHeaders on
            // get(0).
            throw new CSVBadDataException("Error parsing file as CSV: " + path, e);
        }
        return this;
    }



    int columnCount() {
        return columnNaming.columnCount();
    }

    /**
     * A column's one tolerated non-numeric value parses to null here. computeIfAbsent stores
     * nothing for null, so that cell ends up missing.
     */
    private Double parseDouble(Object s) {
        try {
            return Double.parseDouble((String)s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Replaces the raw values with numbers, dates or categories according to the column type.
     */
    private void replaceDataWithTyped() {
        // Repeated raw values are parsed once. Equal strings share one Category instance.
        Map<Object, Double> numericCache = new HashMap<>();
        Map<Object, Category> dateCache = new HashMap<>();
        Map<Object, Category> stringCache = new HashMap<>();
        int nColumns = columnCount();
        for (Object[] row : rows) {
            for (int c = 0; c < nColumns; c++) {
                if (row[c] != null) {
                    // At most one of these is set per column, because placesForNumeric returns
                    // null for date columns.
                    if (numericPlaces[c] != null) {
                        row[c] = numericCache.computeIfAbsent(row[c], this::parseDouble);
                    } else if (dateFormats[c] != null) {
                        row[c] = dateCache.computeIfAbsent(row[c], dateFormats[c]::parseDate);
                    } else {
                        row[c] = stringCache.computeIfAbsent(row[c], o -> new Category(o, o.toString()));
                    }
                }
            }
        }
    }

    /**
     * Empty CSV values are treated as missing.
     */
     private void replaceEmptyWithMissing() {
        for (Object[] data : rows) {
            for (int i = 0; i < data.length; i++) {
                // Runs first, while every cell is still a non-null parsed string.
                if (data[i].equals("")) {
                    data[i] = null;
                }
            }
        }
    }

    /**
     * Inspect the values in the CSV rows and select date columns.
     */
    private void findDateColumns() {
        // Only the first rowsToUseForAnalysis surviving rows are examined per column.
        dateFormats = IntStream.range(0, columnCount()).
                mapToObj(i -> rows.stream().limit(rowsToUseForAnalysis).map(row -> (String) row[i])).
                map(DATE_PARSER::findBest).map(opt -> opt.orElse(null)).toArray(DeducedDateFormat[]::new);
    }

    private void findNumericColumns() {
        /* Cache the numbers to avoid re-parsing.
         */
        final Set<String> knownGood = new HashSet<>();
        numericPlaces = IntStream.range(0, columnCount()).mapToObj(i -> placesForNumeric(i, knownGood)).toArray(Integer[]::new);
    }

    /**
     * Determine how many decimal places should be used to to render a number in the given column.
     *
     * @param i - Column in which to count
     * @param knownGood values already known to parse as numbers
     * @return Number of decimal places if it looks like most of the data is numeric, else null for not
     */
    private Integer placesForNumeric(int i, Set<String> knownGood) {
        if (dateFormats[i] != null) {
            return null;
        }
        String exceptionCategory = null;
        int validCount = 0;
        int successCount = 0;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (Object[] row : rows) {
            Object s = row[i];
            if (s == null) {
                continue;
            }
            String value = (String)s;
            if (knownGood.contains(value)) {
                final double d = Double.parseDouble(value);
                if (Double.isFinite(d)) {
                    min = Math.min(min, d);
                    max = Math.max(max, d);
                }
                successCount += 1;
            } else {
                try {
                    final double d = Double.parseDouble(value);
                    knownGood.add(value);
                    // Double.parseDouble accepts "NaN" and "Infinity". These count as successes
                    // but do not widen the range used for decimal places.
                    if (Double.isFinite(d)) {
                        min = Math.min(min, d);
                        max = Math.max(max, d);
                    }
                    successCount += 1;
                } catch (NumberFormatException e) {
                    // As with dates, one repeated non-numeric value is tolerated. A second
                    // distinct one means the column is not numeric.
                    if (exceptionCategory == null) {
                        exceptionCategory = value;
                    } else if (!exceptionCategory.equals(value)) {
                        return null;
                    }
                }
            }
            // Missing cells count neither toward the sample size nor toward the analysis limit.
            validCount += 1;
            if (validCount == rowsToUseForAnalysis) {
                break;
            }
        }
        // Example: with a fraction of 0.9 and 20 sampled values, 18 must parse.
        if (successCount >= (fractionNeededForNumeric * validCount)) {
            return NumberFormatter.decimalPlacesForRange(min, max);
        }
        return null;
    }

    /**
     * Some CSV lines are empty or ragged.  Remove them.
     */
    private void removeLinesOfWrongLength() {
        final ListIterator<Object[]> rowsIt = this.rows.listIterator();
        // Problem keys count from the first record of the file. When the header record was
        // consumed, 1 is added to step over it.
        final int offset = columnNaming.usedFirstLine() ? 1 : 0;
        int removed = 0;
        while (rowsIt.hasNext()) {
            final Object[] data = rowsIt.next();
            int length = data.length;
            if ((length == 0) || ((length == 1) && (data[0] == null))) {
                /*
                 * A blank line arrives as no values or as a single missing value.
                 */
                problems.put(rowsIt.previousIndex() + offset + removed++, Problem.blank);
                rowsIt.remove();
            } else if (length != this.columnCount()) {
                problems.put(rowsIt.previousIndex() + offset + removed++, Problem.lengthMismatch);
                rowsIt.remove();
            }
        }
    }

    /**
     * Use the CSV header logic to decide whether or not to use the first row to name the columns.
     * The first row is removed from the set of rows to process when it is detected to be headers.
     * The columnNaming variable is set as a side effect of this method.
     * @param hasHeaders firstRow or noHeaders, or autoDetect to decide from the records
     * @param initialRecords records in the file
     * @return records with possible header records removed
     */
    private List<CSVRecord> handleHeaders(HeaderHandling hasHeaders, List<CSVRecord> initialRecords) {
        if (hasHeaders == HeaderHandling.autoDetect) {
            hasHeaders = AutoHeaders.firstCSVRowIsLikelyHeaders(initialRecords);
        }
        // initialRecords must be non-empty. The column count comes from the first record even when
        // it is data, and rows of other widths are removed later.
        final CSVRecord firstRecord = initialRecords.get(0);
        if (hasHeaders == HeaderHandling.firstRow) {
            columnNaming = new ColumnNaming(firstRecord.size(), firstRecord.iterator());
            // A view of the buffered list that excludes the header record.
            initialRecords = initialRecords.subList(1, initialRecords.size());
        } else {
            columnNaming = new ColumnNaming(firstRecord.size());
        }
        return initialRecords;
    }

    /**
     * Read the rows in a CSV file, starting from a given collection of records and an iterator.
     * @param initialRecords initial records read from CSV file
     * @param iterator iterator over the rest of the records
     * @return List of all rows in the full CSV file
     */
    private List<Object[]> readRows(List<CSVRecord> initialRecords, Iterator<CSVRecord> iterator) {
        final Map<String,String> cache = new HashMap<>();
        final List<Object[]> rows = new ArrayList<>(initialRecords.size());
        for (CSVRecord record : initialRecords) {
            rows.add(rowFromCSVRecord(record, cache));
        }
        while (iterator.hasNext()) {
            final CSVRecord record = iterator.next();
            rows.add(rowFromCSVRecord(record, cache));
        }
        return rows;
    }

    /**
     * Extract a row of data from a CSV record.  This handles caching to allow more efficient
     * processing when values repeat.
     * @param record Technical CSV record for a line of data that needs to be processed
     * @param cache  String cache
     * @return Row of data from CSV record
     */
    private Object[] rowFromCSVRecord(CSVRecord record, final Map<String, String> cache) {
        final Object[] result = new Object[record.size()];
        for (int i = 0; i < result.length; i++) {
            // Equal strings are stored as one shared instance. This saves memory and lets the
            // typing caches hit on repeated values.
            result[i] = cache.computeIfAbsent(record.get(i), key -> key);
        }
        return result;
    }
}
