/*
 * Static helpers for reading numeric labels and for building end-of-month day labels.
 * getDoubleValue screens text with a numeric check, then parses it whole with the given locale's
 * format and, failing that, with the default format. It returns whichever format succeeded, so
 * callers can write new values the same way. getEndOfMonthLabel uses it to read a month number and
 * returns the day count of the month reached after a number of steps.
 */
package com.ibm.bi.predict.algorithms.forecasting.labels;

import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.Month;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class LabelUtils {

    private static final Logger LOG = PredictLoggerFactory.getLogger(LabelUtils.class);

    /**
     * Holds only static methods, so no instances are made.
     */
    private LabelUtils(){

    }

    public static Optional<Tuple<NumberFormat, Double>> getDoubleValue(String label,
                                                                          NumberFormat numberFormat,
                                                                          NumberFormat defaultNumberFormat) {

        // Text that NumberUtils does not accept as a number, even with a comma read as the decimal
        // mark, yields empty without any parse attempt, so names such as month names stop here.
        if(!isNumber(label) && !isNumber(StringUtils.replaceChars(label, ',', '.')))
            return Optional.empty();

        try{

            // The locale format is tried first, so a label valid in both locales is read by it.
            double val = parseWhole(label, numberFormat);

            return Optional.of(Tuple.of(numberFormat, val));
        }
        catch(ParseException e) {

            try{

                LOG.info("Label does not match a double value in system locale" , e);

                double val = parseWhole(label, defaultNumberFormat);

                return Optional.of(Tuple.of(defaultNumberFormat, val));

            } catch (ParseException e1) {

              LOG.info("Label does not match a double value in default and system locale" , e1);

              return Optional.empty();

            }
        }

    }

    public static boolean isNumber(String label) {

        return NumberUtils.isNumber(label);
    }

    /**
     * Parses with a copy of the format, so grouping can be turned off without changing the
     * caller's format. It fails unless the whole label is consumed; for example, a parse of a
     * five-character label that stops after two characters throws.
     */
    private static double parseWhole(String label, NumberFormat format) throws ParseException {
        NumberFormat strict = (NumberFormat) format.clone();
        strict.setGroupingUsed(false);
        ParsePosition position = new ParsePosition(0);
        Number number = strict.parse(label, position);
        if (number == null || position.getIndex() != label.length())
            throw new ParseException(label, position.getIndex());
        return number.doubleValue();
    }

    public static Tuple<String, TimeDelta> getEndOfMonthLabel(TimeDelta distance, boolean isZeroIndexed,
                                                              int historical, int labelIndex,
                                                              String[] initialLabels, NumberFormat numberFormat,
                                                              NumberFormat defaultNumberFormat) {
        String initialMonth = initialLabels[0];

        //get month value accordingly

        Optional<Tuple<NumberFormat, Double>> initialValue = LabelUtils.getDoubleValue(initialMonth, numberFormat, defaultNumberFormat);

        if(!initialValue.isPresent())
            throw new ForecastingParametersException("Unexpected month label", ForecastingParametersExceptionKey.DATA_VALUE);

        // Any fractional part of the month number is dropped.
        int firstMonth = initialValue.get()._2.intValue();

        //take care of array indexed 0,1...11 in java
        firstMonth = isZeroIndexed? firstMonth+1: firstMonth;

        //get new month accordingly. Month 0 becomes 12
        int newMonth = (int) ((firstMonth + (historical + labelIndex) * distance.getSteps())%12L);
        // Months are 1-based here. Starting at 11 with historical 2, labelIndex 1 and one step
        // gives 14 mod 12 = 2. Landing on December gives 0, which is mapped back to 12.
        if (newMonth==0) newMonth=12;


        // Month.of throws for any value outside 1 to 12.
        Month month = Month.of(newMonth);

        //get last day of a month
        String dayOfMonth = Integer.toString(month.length(false));


        // The day count comes from length(false), which assumes a non-leap year, so February
        // always gives 28; it is paired with a zero-step MONTH delta.
        return Tuple.of(dayOfMonth, new TimeDelta(0, TimeUnit.MONTH));
    }
}
