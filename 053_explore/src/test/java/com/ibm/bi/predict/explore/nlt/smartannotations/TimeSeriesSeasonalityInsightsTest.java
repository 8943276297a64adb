/*
 * Checks that getSuitableSeasonalLabel, given a May date, the QUARTER unit and a period of 4,
 * labels the date "Q2" in English.
 */
package com.ibm.bi.predict.explore.nlt.smartannotations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;

import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class TimeSeriesSeasonalityInsightsTest {

    @Test
    void quarterlyLabelNamesTheQuarterOfTheDate() {
        // The date is the first of May at midnight UTC, and May falls in the second quarter, April
        // to June.
        Date may = Date.from(Instant.parse("2019-05-01T00:00:00Z"));
        assertEquals("Q2", TimeSeriesSeasonalityInsights.getSuitableSeasonalLabel(may, TimeUnit.QUARTER, 4, Locale.ENGLISH));
    }
}
