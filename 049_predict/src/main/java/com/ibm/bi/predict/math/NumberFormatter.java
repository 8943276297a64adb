package com.ibm.bi.predict.math;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * A collection of number formatting helpers.
 *
 * Numbers are formatted by requesting a certain number of significant digits as specified by
 * {@link #DESIRED_SIGNIFICANT_DIGITS}. This means that if numbers get smaller,
 * additional digits will be formatted after the decimal place.
 *
 * Numbers smaller than 1e-5 and larger than 1e15 are formatted using scientific notation. This avoids
 * rounding or extraordinarily long strings like 0.00000. Numbers smaller than {@link #ALWAYS_SHOW_AS_ZERO}
 * will always be shown as zero.
 *
 * A NumberFormat object is cached for each combination of locale, grouping setting and number of digits after
 * the decimal place.
 */
public class NumberFormatter {


    private static final double ALWAYS_SHOW_AS_ZERO = 1e-18;
    private static final int DESIRED_SIGNIFICANT_DIGITS = 4;
    private static final int DESIRED_PERCENT_DECIMAL_DIGITS = 1;
    private static final int DESIRED_DECIMAL_DIGITS_FOR_COUNT = 1;
    private static final double TOO_BIG_FOR_DECIMAL = 15.0;
    private static final double TOO_SMALL_FOR_DECIMAL = -5.0;
    private static final double MIN_FOR_COMMA_FORMAT = 10000;
    private static final double TOO_SMALL_FOR_COUNT = 0.1;
    private static final double TOO_LARGE_FOR_COUNT = 1e15;
    private static final double ROUNDING_THRESHOLD_FOR_COUNT = 1000;

    /**
     * This cache is a plain HashMap shared by all callers; the public methods that read it are
     * synchronized.
     */
    private static final Map<FormatKey, NumberFormat> formats = new HashMap<>();
    /**
     * This format is built with the default locale's symbols, so the locale passed to format is
     * not applied to scientific output.
     */
    private static final DecimalFormat SCIENTIFIC = new DecimalFormat("0.###E0");

    private NumberFormatter() {
    }

    /**
     * Format a double using digit grouping if appropriate and a 'smart' representation.
     * The number of digits after the decimal point is chosen to provide more or less four
     * significant digits, if the number is smaller. Numbers above 10,000 are formatted
     * avoiding use of the decimal point.
     *
     * @param locale the locale to use.
     * @param grouping whether digit grouping may be used.
     * @param v the value to format.
     *
     * @return string representation of value.
     */
    public static synchronized String format(Locale locale, boolean grouping, double v) {
        // NaN and infinities bypass locale formatting and come out as "NaN", "Infinity" or
        // "-Infinity".
        if (!Double.isFinite(v))
            return Double.toString(v);

        double sign = Math.signum(v);
        double a = Math.abs(v);

        // Any magnitude below 1e-18 prints as zero and loses its sign, e.g. -1e-20 gives "0".
        if (a < ALWAYS_SHOW_AS_ZERO) {
            FormatKey key = new FormatKey(locale, 0, false);
            return formats.computeIfAbsent(key, NumberFormatter::makeDecimalFormat).format(0);
        }

        double pow10 = Math.log10(a);

        // A log10 below -5 or above 15 switches to scientific notation, e.g. 3e-7 gives "3E-7" and
        // 1.23456e20 gives "1.235E20".
        if (pow10 < TOO_SMALL_FOR_DECIMAL || pow10 > TOO_BIG_FOR_DECIMAL) {
            return SCIENTIFIC.format(sign * a);
        }

        // Fraction digits aim at four significant digits. For 0.01234, ceil(log10) is -1, giving 5
        // places. For 123.4, it is 3, giving 1 place. For 1234.5, it is 4, giving 0 places, so it
        // prints "1235". Values from 10,000 up get 0 places.
        int places = Math.max(0, DESIRED_SIGNIFICANT_DIGITS-(int)Math.ceil(pow10));
        // Grouping only applies from 10,000 up, so 1234.5 never gets a separator even when
        // grouping is true.
        FormatKey key = new FormatKey(locale, places, grouping && a >= MIN_FOR_COMMA_FORMAT);

        return formats.computeIfAbsent(key, NumberFormatter::makeDecimalFormat).format(v);
    }

    /**
     * Format a value suitable for a count. Values from 0.1 up to 1000 are represented with
     * one decimal place, larger values up to 1e15 are rounded to whole numbers, and all other
     * values are formatted as by {@link #format(Locale, boolean, double)}.
     *
     * @param locale the locale.
     * @param grouping whether digit grouping may be used.
     * @param v the count value.
     * @return a suitable representation.
     */
    public static synchronized String formatCount(Locale locale, boolean grouping, double v) {
        // Negative counts, counts below 0.1 and counts above 1e15 fall back to the general format.
        if (v < TOO_SMALL_FOR_COUNT || v > TOO_LARGE_FOR_COUNT) {
            return format(locale, grouping, v);
        } else if (v > ROUNDING_THRESHOLD_FOR_COUNT) {
            // Round the number to a whole value
            return format(locale, grouping, Math.round(v));
        } else {
            // For cases that are 'not too small' and 'not too large', and less than 1000 or so,
            // we simply use a single decimal place.

            FormatKey key = new FormatKey(locale, DESIRED_DECIMAL_DIGITS_FOR_COUNT, grouping);
            // Here grouping is applied as requested, unlike format, which suppresses it below
            // 10,000.
            return formats.computeIfAbsent(key, NumberFormatter::makeDecimalFormat).format(v);
        }
    }

    /**
     * Format percentages with a single decimal place
     */
    public static synchronized String formatAsPercent(Locale locale, double v) {
        FormatKey key = new FormatKey(locale, DESIRED_PERCENT_DECIMAL_DIGITS, false);
        // No scaling and no percent sign are applied; the value is printed as a number with one
        // decimal place, so 12.34 gives "12.3".
        return formats.computeIfAbsent(key, NumberFormatter::makeDecimalFormat).format(v);
    }

    /**
     * Produce a "percent" formatting for a value. Unlike
     * {@link #formatAsPercent(Locale, double)}, the value is multiplied by 100 and
     * formatted with a percent sign and a single decimal place. If the formatted result
     * reads back as {@link NumericUtils#isZero(double) zero}, zero itself is formatted instead.
     *
     * @param locale the locale.
     * @param v the value to format.
     *
     * @return string representation.
     */
    public static String percentFormat(Locale locale, double v) {
        // This format is not cached, so a fresh percent formatter is built on every call and no
        // lock is needed.
        FormatKey key = new FormatKey(locale, DESIRED_PERCENT_DECIMAL_DIGITS, false);
        NumberFormat formatter = makePercentFormat(key);

        // The percent instance multiplies by 100, so 0.1234 gives "12.3%".
        String formatted = formatter.format(v);
        try {
            // Reading the text back detects results that rounded to zero, such as -0.0004 giving
            // "-0%", and replaces them with the formatted 0.
            if (!NumericUtils.isZero(formatter.parse(formatted).doubleValue()))
                return formatted;

            // Otherwise, round to zero.
            return formatter.format(0);
        } catch (ParseException e) {
            // If the text cannot be read back, the unverified formatting is returned as is.
            return formatted;
        }
    }

    /**
     * Computes how many digits after the decimal place are required to
     * meaningfully represent the original numbers, at least enough to represent
     * the smallest non-zero of the two values and their difference with at least one
     * significant digit.
     *
     * @param min the minimum value allowed, inclusive.
     * @param max the maximum value allowed, inclusive.
     *
     * @return the number of decimal places.
     */
    public static int decimalPlacesForRange(double min, double max) {
        // A TreeSet sorts ascending and drops duplicates, so first() is the smallest non-zero
        // magnitude.
        TreeSet<Double> consider = new TreeSet<>();

        if (!NumericUtils.equals(min, 0))
            consider.add(Math.abs(min));
        if (!NumericUtils.equals(max, 0))
            consider.add(Math.abs(max));
        if (!NumericUtils.equals(max-min, 0))
            consider.add(Math.abs(max-min));

        if (consider.isEmpty())
            return 0;

        // For example, min 0.5 and max 0.52 give candidates 0.5, 0.52 and 0.02; floor(log10(0.02))
        // is -2, so the result is 2 places. Magnitudes of 10 or more give negative counts, e.g. 0
        // and 250 give -2.
        return -(int)Math.floor(Math.log10(consider.first()));
    }

    private static NumberFormat makeDecimalFormat(FormatKey key) {
        NumberFormat format = NumberFormat.getNumberInstance(key.locale);
        format.setGroupingUsed(key.useGrouping);
        // Only the maximum is set, so trailing zeros are dropped: 2.5 with 2 places prints "2.5".
        format.setMaximumFractionDigits(key.places);

        return format;
    }

    private static NumberFormat makePercentFormat(FormatKey key) {
        NumberFormat format = NumberFormat.getPercentInstance(key.locale);
        format.setGroupingUsed(key.useGrouping);
        format.setMaximumFractionDigits(key.places);

        return format;
    }

    /**
     * Cache key. equals and hashCode cover all three fields so that differing settings never share
     * a formatter.
     */
    private static final class FormatKey {
        private final Locale locale;
        private final int places;
        private final boolean useGrouping;

        private FormatKey(Locale locale, int places, boolean useGrouping) {
            this.locale = locale;
            this.places = places;
            this.useGrouping = useGrouping;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FormatKey formatKey = (FormatKey) o;

            if (places != formatKey.places) return false;
            if (useGrouping != formatKey.useGrouping) return false;
            return locale.equals(formatKey.locale);
        }

        @Override
        public int hashCode() {
            int result = locale.hashCode();
            result = 31 * result + places;
            result = 31 * result + (useGrouping ? 1 : 0);
            return result;
        }
    }
}
