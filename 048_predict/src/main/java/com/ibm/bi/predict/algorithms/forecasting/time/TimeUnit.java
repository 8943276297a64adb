package com.ibm.bi.predict.algorithms.forecasting.time;

import java.time.temporal.ChronoUnit;

/**
 * Units of time, declared from the finest to the coarsest so that natural order compares their size.
 * UNKNOWN comes first; PERIOD (a generic nested period) comes last.
 */
public enum TimeUnit {
    UNKNOWN(null),
    MILLISECOND(ChronoUnit.MILLIS),
    SECOND(ChronoUnit.SECONDS),
    MINUTE(ChronoUnit.MINUTES),
    HOUR(ChronoUnit.HOURS),
    DAY(ChronoUnit.DAYS),
    WEEK(ChronoUnit.WEEKS),
    MONTH(ChronoUnit.MONTHS),
    /**
     * Counted in months; callers multiply quarter steps by 3.
     */
    QUARTER(ChronoUnit.MONTHS),
    YEAR(ChronoUnit.YEARS),
    CENTURY(ChronoUnit.CENTURIES),
    PERIOD(null);

    private final ChronoUnit chronoUnit;

    TimeUnit(ChronoUnit chronoUnit) {
        this.chronoUnit = chronoUnit;
    }

    /**
     * @return the ChronoUnit for this unit, or null when the unit has none (UNKNOWN, PERIOD)
     */
    public ChronoUnit getChronoUnit() {
        return chronoUnit;
    }
}
