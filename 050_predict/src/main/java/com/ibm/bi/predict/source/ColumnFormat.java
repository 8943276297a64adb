/*
 * Describes how a numeric or date column is shown: a decimal count, an optional symbol with its
 * position, and an optional date-time pattern. Instances come only from the three factory methods,
 * and the constructor enforces that symbol and position are both set or both null. Equality and
 * hashing use all four fields.
 */
package com.ibm.bi.predict.source;

import com.ibm.bi.predict.exceptions.BadParametersException;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Captures formatting of a numeric or date column. This class is immutable.
 */
public class ColumnFormat {
    public enum SymbolPosition {
        start, end,
    }

    /**
     * Shared instance for string columns: zero decimals, an empty symbol at the start, and no
     * date-time pattern.
     */
    private static final ColumnFormat NO_FORMAT = new ColumnFormat(0, "", SymbolPosition.start, null);

    private final int decimals;
    private final String symbol;
    private final SymbolPosition position;
    private final String dateTimePattern;

    public static ColumnFormat formatForString() {
        return NO_FORMAT;
    }

    public static ColumnFormat formatForNumber(final int decimals,
                                               final String symbol,
                                               final SymbolPosition position) {
        // The date pattern is always null here; passing both symbol and position as null is
        // allowed, but only one of them null throws.
        return new ColumnFormat(decimals, symbol, position, null);
    }

    public static ColumnFormat formatForDate(final String dateTimePattern) {
        // Date formats copy the shared instance's decimals, empty symbol and start position, so
        // only the pattern differs from the string format.
        return new ColumnFormat(NO_FORMAT.decimals, NO_FORMAT.symbol, NO_FORMAT.position, dateTimePattern);
    }

    private ColumnFormat(final int decimals,
                         final String symbol,
                         final SymbolPosition position,
                         final String dateTimePattern) {
        this.decimals = decimals;
        this.symbol = symbol;
        this.position = position;
        this.dateTimePattern = dateTimePattern;
        // Example: a symbol with a null position throws BadParametersException, and so does a null
        // symbol with a position set.
        if ((symbol == null) != (position == null)) {
            throw new BadParametersException("Either both or neither of symbol and position must be defined");
        }
    }

    public String dateTimePattern() {
        return dateTimePattern;
    }

    public int decimals() {
        return decimals;
    }

    public ColumnFormat.SymbolPosition position() {
        return position;
    }

    public String symbol() {
        return symbol;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ColumnFormat{");
        sb.append("decimals=").append(decimals);
        // Symbol and position are printed together; for example two decimals with a symbol at the
        // end print decimals=2, the quoted symbol, "@end".
        if (symbol != null) {
            sb.append(", symbol='").append(symbol).append('\'');
            sb.append('@').append(position);
        }
        if (dateTimePattern != null) {
            sb.append(", dateTimePattern='").append(dateTimePattern).append('\'');
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ColumnFormat)) {
            return false;
        }
        final ColumnFormat other = (ColumnFormat) obj;
        return new EqualsBuilder()
                .append(decimals, other.decimals)
                .append(symbol, other.symbol)
                .append(position, other.position)
                .append(dateTimePattern, other.dateTimePattern)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(decimals, symbol, position, dateTimePattern);
    }
}
