package com.ibm.bi.predict.source.builder.csv;

import com.ibm.bi.predict.source.Category;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;
import java.util.Locale;

/**
 * Implementation of a deduced format for a date column.
 */
public class DeducedDateFormat
{
    /** The prefix for WACA concepts. */
    private static final String CONCEPT_PREFIX = "http://www.ibm.com/ontologies/waca/domain/common#";
    /** The date format pattern. */
    private final String pattern;
    /** The strategy used to parse the date. */
    private final TemporalQuery<TemporalAccessor> toTemporal;
    /** The concept name. */
    private final String conceptName;
    /** The date formatter. */
    private final DateTimeFormatter formatter;

    /**
     * Create an instance with the specified arguments.
     * 
     * @param pattern a date format pattern.
     * @param locale the locale for the deduced format.
     * @param toTemporal the temporal query.
     * @param conceptShortName the concept name.
     */
    public DeducedDateFormat(final String pattern,
                             final Locale locale,
                             final TemporalQuery<TemporalAccessor> toTemporal,
                             final String conceptShortName)
    {
        this.pattern = pattern;
        this.toTemporal = toTemporal;
        // The short name is appended to the prefix as given, with no separator added; a null short
        // name appends the text "null".
        this.conceptName = CONCEPT_PREFIX + conceptShortName;
        // Strict resolution rejects out-of-range values such as a 31st of April instead of
        // adjusting them. The UTC zone is used when the parsed text carries no zone of its own.
        formatter = DateTimeFormatter.ofPattern(pattern, locale).withZone(ZoneId.of("UTC")).withResolverStyle(ResolverStyle.STRICT);
    }

    /**
     * @param text a candidate date representation
     * 
     * @return true if the text can be parsed as a date using this format
     */
    public boolean canParse(final String text)
    {
        // Any exception means the text cannot be parsed. This includes a null text, which makes
        // the formatter throw.
        try
        {
            // A query that returns null also counts as unparseable here, unlike in parseDate.
            return parse(text) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Construct a date from the object supplied, if possible.
     * 
     * @param value a date representation
     * 
     * @return a new Category instance if the value can be parsed as a date.
     */
    public Category parseDate(final Object value)
    {
        if (value == null) { return null; }
        try
        {
            // The same text is parsed and passed on with the result, so the category keeps the
            // input exactly as written.
            final String text = value.toString();
            // The formatter reports failures of the query as DateTimeParseException, so catching
            // only that type still covers bad dates.
            final TemporalAccessor t = parse(text);
            return new Category(t, text);
        }
        catch (DateTimeParseException e)
        {
            return null;
        }
    }

    /**
     * @return the date format pattern.
     */
    public String pattern()
    {
        return pattern;
    }

    /**
     * @return the concept name.
     */
    public String conceptName()
    {
        return conceptName;
    }

    /**
     * Parse a date time using the deduced format.
     * 
     * @param text a date representation.
     * 
     * @return the parsed date time instance.
     */
    private TemporalAccessor parse(final String text)
    {
        return formatter.parse(text, toTemporal);
    }
}
