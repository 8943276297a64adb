package com.ibm.bi.predict.algorithms.forecasting.util;

import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.concepts.validation.ConceptValidationResult;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for time concepts, labels and time values; the private constructor stops
 * instances being made.
 */
public class TimeUtils {
    public static final int SECONDS_IN_HOUR=3600;
    public static final int SECONDS_IN_MINUTE=60;
    public static final int DAYS_IN_WEEK=7;
    public static final int MONTHS_IN_YEAR=12;
    public static final int MONTHS_PER_QUARTER=3;

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(TimeUtils.class);

    private TimeUtils(){

    }

    /**
     * Obtain information about the values of the target field at the given
     * column index. Key pieces of information are the numerical order of the
     * puttative time concept and whether the target values are numeric or not.
     *
     * @param dataColumn the column from which to obtain the information.
     * @param concept a time concept that has based on naive/range-based
     *                observations been identified as a concept that may match
     *                the data in the target column
     * @param indexInTimeDimension what column index this is in the time dimension
     *                i.e. if there are two time concepts selected, the one with the
     *                smaller datacolumn index value is column 0
     * @return a container for the information about the values of the target
     *         field in the given column.
     */
    public static ConceptValidationResult getFieldValuesInformation(
            DataColumn dataColumn, TimeConcept concept, int indexInTimeDimension) {

        // Get information about the data in the target column.
        final int rowCount = dataColumn.rowCount();

        // LinkedHashMap keeps each distinct value in the order it is first seen.
        HashMap<String, Integer> valueFrequencyMap = new LinkedHashMap<>();

        String value;
        boolean numeric = true;
        boolean zeroIndexed = concept.isZeroIndexed();
        boolean treatAsCat = false;
        int numVals = 0;
        int numMisVals = 0;

        // datetimes may arrive either as categoricals or as DATETIME; both are read as category strings
        boolean isCategoricalType = dataColumn.getType() == FieldType.CATEGORICAL
                || dataColumn.getType() == FieldType.DATETIME;

        for (int rowInd=0; rowInd<rowCount; rowInd++) {
            value = getValue(dataColumn, isCategoricalType, rowInd);

            // Missing rows are counted here but still go through the numeric test and into the
            // frequency map below.
            if(value.equals("") || value.equals("PREDICTNOVALUECAT_4847aaa3-2eac-4489-b1d8-1ebc8146f1aa_PREDICTNOVALUECAT")) {
                numMisVals++;
            }

            // This is replaced on every row; only the count decides the final type further down.
            numeric = NumericUtils.tryParseDouble(value);
            if (numeric) {
                numVals++;
                // On a zero-indexed concept, a value at or above the cycle length means the values
                // cannot be 0 to cycle length-1. With cycle length 12, a value of 12 clears the
                // flag.
                if ((NumericUtils.equals(concept.getCycleLength(), Double.parseDouble(value)) ||
                        Double.parseDouble(value) > concept.getCycleLength()) &&
                        concept.isZeroIndexed()) {
                    // value reaches the cycle length, so the index cannot run from 0 to cycle length-1
                    zeroIndexed = false;
                }
                else if (NumericUtils.isZero(Double.parseDouble(value)) && !concept.isZeroIndexed() &&
                        concept != TimeConcept.YEAR) {
                    // index can only be zero if it is zero indexed
                    zeroIndexed = true;
                }
            }

            if (valueFrequencyMap.containsKey(value)) {
                valueFrequencyMap.put(value, valueFrequencyMap.get(value) + 1);
            }
            else {
                valueFrequencyMap.put(value, 1);
            }
        }

        // Rows that are neither numeric nor missing. With 10 rows, 6 numeric and 1 missing, this
        // is 3.
        final int numCatVals = rowCount - numVals - numMisVals;

        // For an indexing column, a single non-numeric row is enough to make the whole column
        // categorical.
        if(ConceptUtils.isIndexing(indexInTimeDimension) && numCatVals > 0) {
            // this is indexing but there are non-numeric rows in the data, it must be a categorical
            numeric = false;
            zeroIndexed = false;
            treatAsCat = true; // this is required as data can only be one type, so indexing that contains categoricals
            // must be treated as categorical
        }
        else {
            // the still non-numeric but may still not be treated as categorical in this situation if there are fewee
            // non-numeric rows that there are numeric in the data
            if (numVals > numCatVals) {
                numeric = true;
            } else {
                numeric = false;
                zeroIndexed = false;
            }
        }

        ConceptValidationResult conceptValidationResult = new ConceptValidationResult(concept);
        conceptValidationResult.setValueFrequencyMap(valueFrequencyMap);
        conceptValidationResult.setIsNumeric(numeric);
        conceptValidationResult.setIsZeroIndexed(zeroIndexed);
        conceptValidationResult.setTreatAsCategorical(treatAsCat);

        return conceptValidationResult;
    }

    /**
     * Get the value from a dataColumn as a string at a given index
     * @param dataColumn The datacolumn to get the values from
     * @param isCategoricalType whether the datacolumn is considered
     *                          categorical or not
     * @param rowInd Index to get the data from
     * @return value from the data column as a string
     */
    private static String getValue(DataColumn dataColumn, boolean isCategoricalType, int rowInd) {
        // DATETIME columns also go through the category path, so their values are read as category
        // strings.
        String value;
        if (isCategoricalType) {
            final Category category = dataColumn.getCategoryByDataIndex(rowInd);
            value = category.toString();
        }
        else {
            final Double doubleValue = dataColumn.getValue(rowInd);
            value = doubleValue.toString();
        }
        return value;
    }

    /**
     * Parse the values from numerical and generic text data that can have a "+" and an integer
     * displacement. Example: reference+10
     * @param label - String to be parsed
     * @param concept - time concept
     * @return a tuple containing the item on the left of the + (which may not have a "+")
     *         and a signed integer value on the right, which is 0 when there is none
     */
    public static Tuple<String, Integer> parsePlusLabels(String label,
            TimeConcept concept) {

        // Timestamp labels are never split, so any '+' inside them stays part of the label.
        if (concept.isTimestamp()) {
            return Tuple.of(label, 0);
        }

        // String.split drops trailing empty parts, so "ref+" gives one part with offset 0, and "+"
        // gives no parts and throws. "+10" gives an empty label with offset 10.
        String[] labelParts = label.split("\\+");

        // More than one '+' is rejected, as in "a+1+2".
        if (labelParts.length > 2 || labelParts.length == 0) {
            throw new ForecastingParametersException("Unexpected label format",
                    ForecastingParametersExceptionKey.DATA_VALUE);
        }
        // simplest case where it is just a reference label
        else if (labelParts.length == 1) {
            return Tuple.of(labelParts[0], 0);
        }
        else {
            if (NumericUtils.tryParseInt(labelParts[1])) {
                int plusNum = Integer.parseInt(labelParts[1]);
                return Tuple.of(labelParts[0], plusNum);
            }
            else {
                // must be some generic text
                LOGGER.debug("Second part of label not parsable as int");
                throw new ForecastingParametersException("Unexpected label format",
                        ForecastingParametersExceptionKey.DATA_VALUE);
            }
        }
    }


    /**
     * Convert time value to the precision of seconds
     * @param cat Time value
     * @param format The time format, e.g. "HH:mm"
     * @return double with total time in seconds
     */
    public static double getTimeValueToPrecisionOfSeconds(final String cat, final String format) {
        // LocalTime.parse throws if the text does not fit the pattern. The result is always in
        // 0..86399.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        LocalTime time = LocalTime.parse(cat, formatter);
        // Example: "01:02:03" with "HH:mm:ss" gives 3 + 2*60 + 1*3600 = 3723.
        return (double) (time.getSecond() + time.getMinute() * SECONDS_IN_MINUTE +
                time.getHour() * SECONDS_IN_HOUR);
    }

    /**
     * Tests if the TimeUnit is one of the units of time i.e. MILLISECOND, SECOND, MINUTE or HOUR
     * Does not include day, month etc
     */
    public static boolean isUnitOfTime(TimeUnit deltaUnit) {
        return deltaUnit == TimeUnit.MILLISECOND || deltaUnit == TimeUnit.SECOND ||
                deltaUnit == TimeUnit.MINUTE || deltaUnit == TimeUnit.HOUR;
    }

    /**
     * Helper function to parse a string by grouping together individual characters. A regex expression
     * specifies how to group together the strings by either number groups or not number groups.
     * RegEx specifies the groups of strings within a field to match.
     * group is the group to assign to the variable that is returned
     *
     */
    private static int parser(String quarterStr, String regex, int expectedGroup) throws NumberFormatException {
        // Calls find expectedGroup+1 times and parses the last match. If no match is left, group()
        // throws IllegalStateException. A non-digit match makes parseInt throw
        // NumberFormatException. The caller catches both.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(quarterStr);

        // find the appropriate group
        for (int i=0; i<=expectedGroup; i++) {
            m.find();
        }

        // Then get the string from the position found.
        String intString = m.group();

        // Convert the substring.
        return Integer.parseInt(intString);
    }

    /*
     * Try to parse a quarter for a string that contains a quarter
     */
    public static Tuple<String, Integer> parseQuarter(String quarterStr) {
        // Parse the quarter by building up individual numbers and letters.
        // Keep checking if a number is parsable
        // If number found, the strings are complete. Return strings up to that point and the number.
        int i = 0;
        // Two layouts are tried in turn. If both fail, the method throws.
        int maxTries = 2;
        // Layout 0 takes the first token, which is either a run of digits or one non-digit
        // character, so it only parses when the text starts with digits ("3Q" gives 3 and "Q").
        // Layout 1 takes the second token, which is the trailing digits after a non-digit run
        // ("Q3" gives "Q" and 3).
        String[] regexs = {"\\d+|[^0-9]", "[^0-9]+|\\d+$"};

        while (true) {
            try {
                int q = parser(quarterStr, regexs[i], i);
                // This is the first place where the decimal text of q appears in the input.
                int index = quarterStr.indexOf(String.valueOf(q));

                if (i == 0) {
                    // either number is first and the field is the rest of the string along to the right
                    return Tuple.of(quarterStr.substring(index + String.valueOf(q).length()), q);
                } else {
                    // or number is second to last and the field is the bit that comes before the number
                    return Tuple.of(quarterStr.substring(0, index), q);
                }
            } catch (Exception e) {
                // try second option
                if (++i == maxTries) {
                    LOGGER.debug("Unable to parse quarter", e);
                    throw new ForecastingParametersException("Could not parse quarter",
                            ForecastingParametersExceptionKey.DATA_VALUE);
                }
            }
        }
    }


    /**
     * Truncates toward zero: 1999999 ns gives 1 ms.
     */
    public static int nanosToMillis(int nanos) {
        return (int) java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(nanos);
    }


    /**
     * Method to get a zoned date time for a given date and a given zone
     *
     * @param date      java.util.Date object
     * @param zoneId    ZoneId object
     * @return          ZonedDateTime object
     */
    public static ZonedDateTime getZonedDateTime(Date date, ZoneId zoneId) {
        return ZonedDateTime.ofInstant(date.toInstant(), zoneId);
    }

}
