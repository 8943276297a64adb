/*
 * Infers which date or time pattern best fits a column of sample strings by testing each value
 * against an ordered list of candidate patterns. The ISO-style patterns always use US conventions,
 * while the others use the locale given to the constructor for month and day names. findBest
 * builds a fresh tally for each candidate and feeds every sample through considerPossibleFormats.
 * A candidate may fail on one distinct value, however often it repeats, but it is dropped at a
 * second distinct failure. The surviving candidate with the most successes wins, and the earlier
 * entry wins a tie.
 */
package com.ibm.bi.predict.source.builder.csv;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Month;
import java.time.MonthDay;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Deduce the date format provided.
 */
public class AutoDateFormat {
    /**
     * Order matters here: it settles ties in findBest, so among equally good patterns the earlier
     * entry is chosen.
     */
    public final DeducedDateFormat[] candidateFormats;

    public AutoDateFormat(Locale locale) {
        candidateFormats = new DeducedDateFormat[] {
            /* ISO dates and times, with or without fractional seconds.
             */
            new DeducedDateFormat("u-M-d'T'H:m:s.SSS",    Locale.US,  ZonedDateTime::from, "DateTime"),
            new DeducedDateFormat("u-M-d'T'H:m:s",        Locale.US,  ZonedDateTime::from, "DateTime"),
            new DeducedDateFormat("u-M-d'T'H:m",          Locale.US,  ZonedDateTime::from, "DateTime"),
            new DeducedDateFormat("uuuu-MM-dd HH:mm:ss",  Locale.US,  ZonedDateTime::from, "DateTime"),

            new DeducedDateFormat("HH:mm:ss.SSS",         Locale.US,  LocalTime::from,     "Time"),
            new DeducedDateFormat("H:m:s",                Locale.US,  LocalTime::from,     "Time"),

            new DeducedDateFormat("MMM d, uuuu H:m:s",    locale,     ZonedDateTime::from, "DateTime"),

            new DeducedDateFormat("u-M-d",                locale,     LocalDate::from,     "Date"),
            new DeducedDateFormat("d-M-u",                locale,     LocalDate::from,     "Date"),
            new DeducedDateFormat("MMM d, uuuu",          locale,     LocalDate::from,     "Date"),

            new DeducedDateFormat("M/d/u H:m:s",          locale,     ZonedDateTime::from, "DateTime"),
            new DeducedDateFormat("d/M/u H:m:s",          locale,     ZonedDateTime::from, "DateTime"),
            new DeducedDateFormat("M-d-u H:m:s",          locale,     ZonedDateTime::from, "DateTime"),

            /* The following are all much the same, so the earlier they
             * appear here, the more likely they are to be used to parse
             * ambiguous names.
             */
            new DeducedDateFormat("M/d/u H:m",            locale,     ZonedDateTime::from, "DateTime"),
            new DeducedDateFormat("d-M-u H:m:s",          locale,     ZonedDateTime::from, "DateTime"),
            new DeducedDateFormat("d/M/u H:m",            locale,     ZonedDateTime::from, "DateTime"),
            new DeducedDateFormat("M-d-u H:m",            locale,     ZonedDateTime::from, "DateTime"),
            new DeducedDateFormat("d-M-u H:m",            locale,     ZonedDateTime::from, "DateTime"),

            new DeducedDateFormat("M/d/u",                locale,     LocalDate::from,     "Date"),
            new DeducedDateFormat("d/M/u",                locale,     LocalDate::from,     "Date"),

            new DeducedDateFormat("u-M",                  locale,     YearMonth::from,     "YearMonth"),

            new DeducedDateFormat("MMM d",                locale,     MonthDay::from,      "DayOfYear"),
            new DeducedDateFormat("d-M-u",                locale,     LocalDate::from,     "Date"),

            new DeducedDateFormat("M/d",                  locale,     MonthDay::from,      "DayOfYear"),
            new DeducedDateFormat("H:m",                  locale,     LocalTime::from,     "Time"),

            /* The following two can easily be ambiguous.
             */
            new DeducedDateFormat("MMMM",                 locale,     Month::from,         "Month"),
            new DeducedDateFormat("MMM",                  locale,     Month::from,         "Month"),

            new DeducedDateFormat("EEEE",                 locale,     DayOfWeek::from,     "DayOfWeek"),
            new DeducedDateFormat("EEE",                  locale,     DayOfWeek::from,     "DayOfWeek")
        };
    }

    /**
     * Consumes the stream once; each call starts with new tallies, so calls do not affect one
     * another.
     */
    public Optional<DeducedDateFormat> findBest(Stream<String> items) {
        List<PossibleFormat> possibles = Arrays.stream(candidateFormats).
                map(candidate -> new PossibleFormat(candidate)).
                collect(Collectors.toList());
        items.forEach(s -> considerPossibleFormats(possibles, s));
        // The list is empty when every candidate has failed on two different values.
        if (possibles.isEmpty()) {
            return Optional.empty();
        }
        // The strict comparison keeps the earliest candidate on a tie. For example, if both M/d/u
        // and d/M/u accept 1/2/2020 and 3/4/2020, each scores 2 and M/d/u wins.
        PossibleFormat best = possibles.get(0);
        for (PossibleFormat possible : possibles) {
            if (possible.successes > best.successes) {
                best = possible;
            }
        }
        // No success at all, such as when every sample is null or empty, means no date format.
        if (best.successes > 0) {
            return Optional.ofNullable(best.format);
        }
        return Optional.empty();
    }

    private void considerPossibleFormats(List<PossibleFormat> formats, String text) {
        // Null and empty cells are treated as missing: they neither score nor use up a candidate's
        // single allowed failure.
        if ((text == null) || text.isEmpty() || formats.isEmpty()) {
            return;
        }
        for (Iterator<PossibleFormat> it = formats.iterator(); it.hasNext();) {
            PossibleFormat possible = it.next();
            // A value equal to the one already tolerated is skipped, so a repeated placeholder
            // like "N/A" never removes a candidate.
            if (text.equals(possible.exception)) {
                continue;
            }
            if (possible.format.canParse(text)) {
                possible.successes += 1;
            } else if (possible.exception == null) {
                // The first text that fails to parse is remembered and forgiven.
                possible.exception = text;
            } else {
                // A second, different failing text rules the candidate out for the rest of the
                // stream.
                it.remove();
            }
        }
    }

    /**
     * Mutable per-call tally for one candidate: its success count and the one unparsable text it
     * has tolerated so far.
     */
    private static final class PossibleFormat {
        final DeducedDateFormat format;
        String exception;
        int successes;

        private PossibleFormat(DeducedDateFormat format) {
            this.format = format;
        }
    }
}
