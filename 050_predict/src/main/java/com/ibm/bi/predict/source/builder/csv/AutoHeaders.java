package com.ibm.bi.predict.source.builder.csv;

import com.ibm.bi.predict.math.NumericUtils;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVRecord;

/**
 * Guess if a CSV file has headers or not.
 */
public class AutoHeaders {

    /**
     * Fraction of the columns whose header score needs to be summed
     * in order to say we have a first row of headers.
     */
    private static final double FRACTION_GOOD_TO_USE_AS_HEADERS = 0.75;

    /**
     * Inspect the values in the given records and select whether
     * the first row is likely to consist of headers or data.
     * @param records records to inspect for likely headers or data
     * @return column naming option - first row headers or no headers
     */
    public static CSVtoSourceComponents.HeaderHandling firstCSVRowIsLikelyHeaders(List<CSVRecord> records) {
        // With no records there is nothing to name, so the first row is treated as data.
        if (records.isEmpty()) {
            return CSVtoSourceComponents.HeaderHandling.noHeaders;
        }
        CSVRecord record = records.get(0);
        final int nHeaders = record.size();
        double goodHeaderScore = 0;
        for (int i = 0; i < record.size(); i++) {
            final int columnIndex = i;
            // Skips the candidate row itself and compares only rows as wide as it. The stream is
            // built afresh per column because isGoodHeader consumes it.
            Stream<String> items = records.stream().skip(1).filter(r -> r.size() == nHeaders).map(row -> row.get(columnIndex));
            goodHeaderScore += isGoodHeader(record.get(i), items);
        }
        // Strictly more than 75% of the column count is needed. Example: 4 columns need over 3.0;
        // three unseen text names (3.0) plus one blank (0.55) give 3.55, so firstRow.
        return (goodHeaderScore > (FRACTION_GOOD_TO_USE_AS_HEADERS * record.size())) ? CSVtoSourceComponents.HeaderHandling.firstRow : CSVtoSourceComponents.HeaderHandling.noHeaders;
    }

    /**
     * Determine likelihood that the candidate cell is a good column header
     * rather than an item of the column's data.
     * @param candidate cell in a candidate header row from a CSV file
     * @param items column data Stream
     * @return 0 for a numeric candidate, otherwise the likelihood that the given candidate is a header
     */
    private static double isGoodHeader(String candidate, Stream<String> items) {
        if ((candidate == null) || candidate.isEmpty()) {
            return 0.55;  // try not to be awful if somebody missed the column name
        }
        // A numeric value is taken to be data, not a header
        if (NumericUtils.tryParseDouble(candidate)) {
            return 0;
        }
        // A name that also occurs as data in its column scores under half. A name unseen in the
        // data scores fully.
        return items.anyMatch(candidate::equals) ? 0.45 : 1.0;
    }
}
