package com.ibm.bi.platform.synchromesh.core.utils;

import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Time format methods.
 */
public class TimeUtil {

    /**
     * Requires a four-digit year, two-digit month and day, a 'T', a time without any dot, an
     * optional dot with exactly three fraction digits, then a mandatory zone, either Z or a signed
     * hh:mm. A missing zone or any other fraction length fails the match.
     */
    private static final Pattern XSD_DATE_TIME_PATTERN =
            Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}T[^.]+([.][0-9]{3}|)(Z|[+-][0-9]{2}:[0-9]{2})");

    /**
     * Created once in the static block below and shared by every method.
     */
    private static DatatypeFactory datatypeFactory = null;

    static {
        try {
            datatypeFactory = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e /* NOSONAR */) {
            LogAdapter.error(DatatypeFactory.class, e.getLocalizedMessage(), e /* NOSONAR */);
        }
    }

    /**
     * Only static helpers; no instances.
     */
    private TimeUtil() {

    }

    /**
     * Get the timestamp of current local time.
     *
     * @return {@code XMLGregorianCalendar} reflecting the current local time.
     */
    public static XMLGregorianCalendar getCurrentTimeGregorian() {
        return getTimeGregorian(System.currentTimeMillis());
    }

    /**
     * Get the timestamp of current universal coordinated time (UTC).
     *
     * @return {@code XMLGregorianCalendar} reflecting the current time.
     */
    public static XMLGregorianCalendar getCurrentTimeGregorianUTC() {
        return getTimeGregorianUTC(System.currentTimeMillis());
    }

    /**
     * Converts a timestamp to a timestamp object with zone.
     *
     * @param ms time stamp in epoch milliseconds.
     * @return {@code XMLGregorianCalendar} reflecting the timestamp time.
     * with local time zone.
     */
    public static XMLGregorianCalendar getTimeGregorian(long ms) {
        final GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(ms);
        // Default timezone for c'str is system default.
        return datatypeFactory.newXMLGregorianCalendar(date);
    }

    /**
     * Converts a timestamp to a timestamp with UTC hardcoded zone.
     *
     * @param ms time stamp in epoch milliseconds.
     * @return {@code XMLGregorianCalendar} reflecting the timestamp time.
     * with UTC time zone.
     */
    public static XMLGregorianCalendar getTimeGregorianUTC(long ms) {
        final GregorianCalendar date = new GregorianCalendar();
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTimeInMillis(ms);
        final XMLGregorianCalendar time = datatypeFactory.newXMLGregorianCalendar(date);
        // The offset is in minutes; 0 matches the UTC zone set above and makes it explicit on the
        // result.
        time.setTimezone(0);
        return time;
    }

    /**
     * Converts a formatted XSD timestamp into a {@code XMLGregorianCalendar}
     * timestamp object. Returns {@code null} if formatting is not correct.
     *
     * @param xsdDateTime timestamp as {@code String} value.
     * @return {@code XMLGregorianCalendar} timestamp object.
     */
    public static XMLGregorianCalendar getTimeGregorian(String xsdDateTime) {

        // Check pattern.
        if (xsdDateTime == null || xsdDateTime.isEmpty() || !XSD_DATE_TIME_PATTERN.matcher(xsdDateTime).matches()) {
            // Null, empty or non-matching input gives null here instead of reaching the factory,
            // which throws IllegalArgumentException for strings it cannot parse.
            return null;
        }

        return datatypeFactory.newXMLGregorianCalendar(xsdDateTime);
    }

    /**
     * Formats the date part of a timestamp in a default short format.
     *
     * @param calendar Timestamp value to be formatted.
     * @param locale Locale to which the item is formatted.
     * @return Formatted date only.
     */
    public static String formatDate(XMLGregorianCalendar calendar, Locale locale) {
        return formatDate(calendar, DateFormat.SHORT, locale);
    }

    /**
     * Formats the date part of a timestamp.
     *
     * @param calendar Timestamp value to be formatted.
     * @param style Date format style to be used.
     * @param locale Locale to which the item is formatted.
     * @return Formatted date only.
     */
    private static String formatDate(XMLGregorianCalendar calendar, int style, Locale locale) {
        DateFormat df = DateFormat.getDateInstance(style, locale);
        // getTimezone is the offset in minutes and getTimeZone turns it into a zone, so the date
        // shows in the timestamp's own offset; with no offset set, the JVM default zone is used.
        df.setTimeZone(calendar.getTimeZone(calendar.getTimezone()));
        return df.format(calendar.toGregorianCalendar().getTime());
    }

    /**
     * Formats a timestamp in a default short format.
     *
     * @param calendar Timestamp value to be formatted.
     * @param locale Locale to which the item is formatted.
     * @return Formatted date.
     */
    public static String formatDateTime(XMLGregorianCalendar calendar, Locale locale) {
        return formatDateTime(calendar, DateFormat.SHORT, locale);
    }

    /**
     * Formats a timestamp.
     *
     * @param calendar Timestamp value to be formatted.
     * @param style Date format style to be used.
     * @param locale Locale to which the item is formatted.
     * @return Formatted date.
     */
    private static String formatDateTime(XMLGregorianCalendar calendar,
            int style,
            Locale locale) {

        // The same style applies to both the date and the time part.
        DateFormat df = DateFormat.getDateTimeInstance(
                style,
                style,
                locale);
        df.setTimeZone(calendar.getTimeZone(calendar.getTimezone()));
        return df.format(calendar.toGregorianCalendar().getTime());
    }

    /**
     * Returns an absolute timestamp value in epoch milliseconds for the given
     * timestamp as xsd value.
     *
     * @param xsdDateTime Timestamp as {@code String} value.
     * @return epoch time in milliseconds.
     */
    public static long getTimeInMillis(String xsdDateTime) {
        final XMLGregorianCalendar cal = getTimeGregorian(xsdDateTime);

        if (cal == null) {
            // Null or non-matching input gives 0, the same value as the epoch itself, so callers
            // cannot tell the two apart.
            return 0;
        }
        else {
            // toGregorianCalendar keeps the parsed offset, so the result is absolute: a time with
            // offset +02:00 gives two hours fewer than the same clock time at Z.
            return cal.toGregorianCalendar().getTimeInMillis();
        }
    }
}
