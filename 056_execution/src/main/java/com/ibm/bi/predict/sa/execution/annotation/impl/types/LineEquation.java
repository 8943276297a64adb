/*
 * Pairs a fit-line type with a function that renders the equation text for a given Locale, so the
 * text is produced only on demand. equals and hashCode compare the function object by its own
 * equals, which for lambdas is identity. Two instances that produce the same text are therefore
 * equal only if they share one function instance.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl.types;

import java.util.Locale;
import java.util.function.Function;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class LineEquation {
    private final FitLineType fitLineType;
    private final Function<Locale, String> equationProvider;

    public LineEquation(FitLineType type, Function<Locale, String> equationProvider) {
        this.fitLineType = type;
        this.equationProvider = equationProvider;
    }

    public FitLineType getType() {
        return this.fitLineType;
    }

    public String getEquation(Locale locale) {
        // The function runs on every call; the result is not cached.
        return equationProvider.apply(locale);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(fitLineType).append(equationProvider).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LineEquation)) {
            return false;
        }

        LineEquation other = LineEquation.class.cast(obj);
        return new EqualsBuilder()
                .append(fitLineType, other.fitLineType)
                .append(equationProvider, other.equationProvider)
                .isEquals();
    }

    @Override
    public String toString() {
        // Uses the JVM default locale, so number formatting in this text can differ between
        // machines.
        return String.format("[type: %s, equation: %s]",
                fitLineType,
                equationProvider.apply(Locale.getDefault()));
    }
}
