package com.ibm.bi.predict.explore.nlt.smartannotations;

import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.es.ESDiagnostics;
import com.ibm.bi.predict.algorithms.forecasting.es.ESFit;
import com.ibm.bi.predict.algorithms.forecasting.es.ESMethod;
import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingStatisticalDetails;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.algorithms.forecasting.result.TimeValue;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.explore.Tag;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.messages.Messages;
import com.ibm.bi.predict.sa.execution.annotation.response.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.json.JSONObject;

public final class TimeSeriesSeasonalityInsights {

    private final static String MSG_KEY_PREFIX = "TIME_SERIES_SEASONALITY_";
    
    private final static String ANNUAL = "ANNUAL";
    private final static String DAILY = "DAILY";
    private final static String WEEKLY = "WEEKLY";
    private final static String WEEK = "WEEK";
    private final static String QUARTER = "QUARTER";
    private final static String PERIOD = "PERIOD"; // message key: extrema labelled by their position in the period
    private final static String UNKNOWN = "UNKNOWN"; // message key: extrema labelled together with the time header
    private final static String NUMERIC_PERIOD = "NUMERIC_PERIOD"; // time unit is PERIOD
    private final static String NUMERIC_KNOWN = "NUMERIC_KNOWN"; // known time unit, but period is not one of [annual, daily, weekly]
    private final static String NUMERIC_UNKNOWN = "NUMERIC_UNKNOWN"; // time unit is UNKNOWN
    
    private final static String TIME_UNIT_MESSAGE_KEY_PREFIX = "FORECASTING_TIME_UNIT_";
    
    private final static String STRONG = "STRONG";
    private final static String MODERATE = "MODERATE";
    private final static String WEAK = "WEAK";

    // thresholds defining the strength of seasonality
    private final static double STRONG_THRESHOLD = 0.5;
    private final static double MODERATE_THRESHOLD = 0.3;
    private final static double WEAK_THRESHOLD = 0.05;
    
    private final static String SMALLEST = "SMALLEST";
    private final static String LARGEST = "LARGEST";
    private final static String LARGEST_AND_SMALLEST = "LARGEST_AND_SMALLEST";
    
    
    private TimeSeriesSeasonalityInsights() {

    }
    
    /**
     * Factory method to get seasonality insights
     * @param sr fit result
     * @param params request
     * @param semantics semantics that defined / were used by the chart
     * @param message annotation request message
     * @return seasonality insights for given series result or an empty list if the result has no seasonality
     */
    public static List<ChartInsight> getSeasonalityInsights(SeriesResult sr, Request params, InsightSemantics semantics, Message message) {
        ForecastingStatisticalDetails statDetails = sr.getStatisticalDetails();
        
        // The NONE check runs first, so series without seasonality never reach the strength
        // calculation or its exception. Strength below 0.05 is treated as no seasonality.
        if (statDetails.getSeasonType() == ESMethod.Seasonality.NONE || getContributionStrength(sr) < WEAK_THRESHOLD) {
            return Collections.emptyList();
        }
        
        List<ChartInsight> insights = new ArrayList<ChartInsight>();
        
        // strength message
        String strengthMessage = getStrengthMessage(sr, params);
        
        // extrema message
        String extremaMessage = getExtremaMessage(sr, params);
        
        // Strength and extrema text are joined with a space. The extrema part may be empty, which
        // leaves a trailing space.
        insights.add(new ChartInsight(params, strengthMessage + " " + extremaMessage, new JSONObject(), Tag.getTags(message.type), message.type, semantics));
        
        return insights; 
    }
    
    /**
     * @param sr fit result
     * @param params request
     * @return message string describing the seasonal maximum and/or minimum, or an empty string if the
     * season unit is NUMERIC_UNKNOWN or neither extremum is available.
     */
    static String getExtremaMessage(SeriesResult sr, Request params) {

        TimeDelta delta = adjustUnitForQuarterOrWeek(sr.getTimeDimension());
        String seasonUnit = getSeasonUnit(sr, delta);
        
        // A series without a known time unit gets only the strength message.
        if (seasonUnit.equalsIgnoreCase(NUMERIC_UNKNOWN)) {
            // don't print annotation
            return "";
        }
        
        Locale locale = extractLocale(params);

        TimeValue max = getSeasonalMax(sr, locale, delta);
        TimeValue min = getSeasonalMin(sr, locale, delta);

        // Each extremum is dropped when the model rejects it or no label can be built for it.
        if (max == null && min == null) {
            // no valid extrema
            return "";
        }
        
        String extremaTypeKey = getExtremaTypeKey(max, min);
        String timeDeltaUnitKey = getTimeDeltaUnitKey(sr, seasonUnit, max, min, delta);

        Object[] msgArgs = getExtremaMsgArgs(timeDeltaUnitKey, sr, max, min, delta);
        Messages messageBundle = Messages.getMessagesFor("Predict_Insights", locale);

        return messageBundle.get(MSG_KEY_PREFIX + timeDeltaUnitKey + "_" + extremaTypeKey, msgArgs);        
    }

    static TimeDelta adjustUnitForQuarterOrWeek(TimeDimension timeDimension) {
        TimeDelta delta = timeDimension.getTimeDelta();
        TimeUnit unit = delta.getUnit();
        long steps = delta.getSteps();
        // A 3-month step with a quarter component but no month component is treated as one
        // quarter. The seasonality period is not rescaled, so later checks use 1 * p, for example
        // 1 * 4 = 4.
        if (unit == TimeUnit.MONTH && steps == 3 &&
                !timeDimension.getIndexOfUnit(TimeUnit.MONTH).isPresent() &&
                timeDimension.getIndexOfUnit(TimeUnit.QUARTER).isPresent()) {
            return new TimeDelta(1, TimeUnit.QUARTER); // adjust to quarter
        }
        
        // Likewise, a 7-day step with a week component but no day component becomes one week.
        if (unit == TimeUnit.DAY && steps == 7 && 
                !timeDimension.getIndexOfUnit(TimeUnit.DAY).isPresent() &&
                timeDimension.getIndexOfUnit(TimeUnit.WEEK).isPresent()) {
            return new TimeDelta(1, TimeUnit.WEEK); // adjust to week
        }
        return delta;
    }
    
    static String getExtremaTypeKey(TimeValue max, TimeValue min) {
        // at least one of max and min is expected to be set
        if (max == null) {
            return SMALLEST;
        } 
        if (min == null) {
            return LARGEST;
        } 
        return LARGEST_AND_SMALLEST;
    }
    
    // Given seasonality unit, period unit, and min/ max values, this method determines the 
    // time delta unit to be used. It returns a key for the message bundle.
    static String getTimeDeltaUnitKey(SeriesResult sr, String seasonUnit, TimeValue max, TimeValue min, TimeDelta delta) {
        
         String timeDeltaUnitKey = delta.getUnit().toString().toUpperCase();
         int period = sr.getStatisticalDetails().getSeasonalityPeriod();
        
        // 1. season unit is a known time unit without a supported period
        if (seasonUnit.equalsIgnoreCase(NUMERIC_KNOWN) ||
        // 2. weekly seasonality needs the day of the week
            (seasonUnit.equalsIgnoreCase(WEEKLY) && !sr.getTimeDimension().canDetermineDayOfWeek()) ||
        // 3. annual seasonality on daily level
            (seasonUnit.equalsIgnoreCase(ANNUAL) && timeDeltaUnitKey.equalsIgnoreCase(TimeUnit.DAY.toString())) ||
        // 4. quarterly and weekly units need a period matching one year
            (timeDeltaUnitKey.equalsIgnoreCase(QUARTER) && period != 4) ||
            (timeDeltaUnitKey.equalsIgnoreCase(WEEK) && period != 52 && period != 53) ||
        // 5. extrema without valid labels
            ((max != null && !max.hasValidLabels()) || (min != null && !min.hasValidLabels()))) { 
            timeDeltaUnitKey = PERIOD;
        }
        
        // This only fires while the key is still MONTH, so a PERIOD fallback above takes
        // precedence. Numeric month components in a multi-component dimension are labelled
        // together with the header.
        if (checkAnnualAndNumeric(seasonUnit, timeDeltaUnitKey, sr)) {
            timeDeltaUnitKey = UNKNOWN;
        }
        
        return timeDeltaUnitKey;
    }
    
    static boolean checkAnnualAndNumeric(String seasonUnit, String timeDeltaUnitKey, SeriesResult sr) {
        // true for annual seasonality on months when there are several time components and the month component is numeric
        Optional<Integer> index = sr.getTimeDimension().getIndexOfUnit(TimeUnit.MONTH);
        if (index.isPresent()) {
            return seasonUnit.equalsIgnoreCase(ANNUAL) && timeDeltaUnitKey.equalsIgnoreCase(TimeUnit.MONTH.toString()) && sr.getTimeDimension().getNumberOfComponents() > 1 &&
                    sr.getTimeDimension().isComponentNumeric(index.get());
        } else { // no month component
            return false;
        }
    }
    
    // Determines the season unit key for the given time delta and seasonality period.
    static String getSeasonUnit(SeriesResult sr, TimeDelta delta) {
        String timeUnit = delta.getUnit().toString();
        long d = delta.getSteps();
        int p = sr.getStatisticalDetails().getSeasonalityPeriod();
        
        return getTimeUnitKey(timeUnit, d, p, true);
    }
    
    // Creates a Object[] containing the arguments needed for extrema message.
    static Object[] getExtremaMsgArgs(String givenUnitKey, SeriesResult sr, TimeValue max, TimeValue min, TimeDelta delta){
        
        // The TimeValue objects passed in are modified in place. Index 0 becomes "1".
        if(givenUnitKey.contentEquals(PERIOD)){
            // label the extrema by their 1-based position in the period
            if (max != null) {
                max.setValues(new String[] {Integer.toString(max.getIndex() + 1)});
            }
            if (min != null) {
                min.setValues(new String[] {Integer.toString(min.getIndex() + 1)});
            }
        }
        
        // set default column name (could be overridden when the time unit is unavailable)
        String timeHeader = sr.getTimeDimension().getTimeColumnHeader();

        // With several time components, the header of the component matching the delta unit
        // replaces the overall time column header.
        if (givenUnitKey.equalsIgnoreCase(TimeUnit.UNKNOWN.toString()) && sr.getTimeDimension().getNumberOfComponents() >= 2) {
            TimeUnit deltaUnit = delta.getUnit();
            Optional<Integer> index = sr.getTimeDimension().getIndexOfUnit(deltaUnit);
            if (index.isPresent()) {
                timeHeader = sr.getTimeDimension().getTimeComponentHeader(index.get());
            }
        }
        
        boolean seasonalityIsUnknown = givenUnitKey.equalsIgnoreCase(TimeUnit.UNKNOWN.toString());
        
        return buildExtremaMsgArgs(timeHeader, max, min, seasonalityIsUnknown);
    }
    
    static Object[] buildExtremaMsgArgs(String timeHeader, TimeValue max, TimeValue min, boolean seasonalityIsUnknown) {
        Object[] msgArgs;

        // The argument order must match the placeholders of the chosen message key. When max is
        // null, min is non-null, because the caller returns early when both are null.
        if (max == null) {
            if (seasonalityIsUnknown) {
                msgArgs = new Object[] { timeHeader, min.toString() };
            } else {
                msgArgs = new Object[] { min.toString() };
            }
        } else if (min == null) {
            if (seasonalityIsUnknown) {
                msgArgs = new Object[] { timeHeader, max.toString() };
            } else {
                msgArgs = new Object[] { max.toString() };
            }
        } else {
            if (seasonalityIsUnknown) {
                // The header is repeated so that each extremum has its own header placeholder.
                msgArgs = new Object[] { timeHeader, max.toString(), timeHeader, min.toString() };
            } else {
                msgArgs = new Object[] { max.toString(), min.toString() };
            }
        }
        
        return msgArgs;
    }

    // Returns the seasonal maximum as a time value, or null if the model does not
    // accept it or no label can be made for it.
    static TimeValue getSeasonalMax(SeriesResult sr, Locale locale, TimeDelta delta) {
        TimeValue max = null;
        
        double[] meanS = sr.getESFit().getModel().getMeanSeasonalValues(); 
        int candidate = NumericUtils.argmax(meanS);
        
        // only use the candidate if the model accepts it as a seasonal maximum
        if (sr.getESFit().getModel().isValidSeasonalMax(candidate, STRONG_THRESHOLD)) {
            max = makeSeasonalTimeValueAtIndex(candidate, sr, locale, delta);
        }
       
        return max;
    }
        
    static TimeValue getSeasonalMin(SeriesResult sr, Locale locale, TimeDelta delta) {
        TimeValue min = null;
        double[] meanS = sr.getESFit().getModel().getMeanSeasonalValues(); 
        int candidate = NumericUtils.argmin(meanS);

        // only use the candidate if the model accepts it as a seasonal minimum
        if (sr.getESFit().getModel().isValidSeasonalMin(candidate, STRONG_THRESHOLD)) { 
            min = makeSeasonalTimeValueAtIndex(candidate, sr, locale, delta);
        }
        
        return min;
    }
    
    // Generates a time value object given the model result and the corresponding
    // row index.
    static TimeValue makeSeasonalTimeValueAtIndex(int candidate, SeriesResult sr, Locale locale, TimeDelta delta) {
        TimeDimension timeDimension = sr.getTimeDimension();
        TimeUnit unit = delta.getUnit();
        long d = delta.getSteps();
        int p = sr.getStatisticalDetails().getSeasonalityPeriod();

        // The candidate is a position in the seasonal cycle. The row order maps it to the data row
        // used for the label.
        int candidateRowIndex = timeDimension.getRowOrder()[candidate];
        String label = null;
        
        TimeConcept concept = timeDimension.concept(0);
        // The adjusted delta is used here, so a week-level dimension never takes the day-of-week
        // path.
        if (unit == TimeUnit.DAY && p*d == 7 && concept != null && concept.isTimestamp()) {
            label = timeDimension.getDayOfWeekFromTimestamp(candidateRowIndex, locale); // first time component is a timestamp
        } else if (unit == TimeUnit.DAY && p*d == 7) {
            label = timeDimension.getDayOfWeekFromNestedTime(candidateRowIndex, locale); // nested time components
        } else if (concept != null && concept.isTimestamp()) {
            Date date = timeDimension.getDate(candidateRowIndex);
            int period = sr.getESFit().period();
            // Cycle length in time units. For example, steps 1 * period 12 gives 12 and a month
            // name.
            long timeUnitPeriod = delta.getSteps()*period;
            label = getSuitableSeasonalLabel(date, delta.getUnit(), timeUnitPeriod, locale);
        }
        
        // If no seasonal label can be made, this falls back to the date label for the delta unit.
        // A null there drops the extremum.
        if (label == null || "".equals(label)) { 
            label = timeDimension.getDateLabel(candidateRowIndex, unit);
        }
        
        return label==null? null: new TimeValue(candidate, new String[] { label });
    }
    
    /**
     * Returns a message describing the strength of the seasonality.
     * @param sr fit result
     * @param params request
     * @return message string
     */
    static String getStrengthMessage(SeriesResult sr, Request params) {
        
        // compose message, get number of time units
        TimeDelta delta = adjustUnitForQuarterOrWeek(sr.getTimeDimension());
        long d = delta.getSteps();
        int p = sr.getStatisticalDetails().getSeasonalityPeriod();
        String timeUnitKey = getTimeUnitKey(delta.getUnit().toString(), d, p, false);
        
        // composed message key
        String strengthKey = getStrengthKey(getContributionStrength(sr));
        
        // prepare arguments
        String colLabel = getColumnLabel(params);
        Object[] msgArgs = getStrengtMsgArgs(sr, params, d, p, delta, timeUnitKey, colLabel);
        
        Messages messageBundle = Messages.getMessagesFor("Predict_Insights", extractLocale(params));
        
        return messageBundle.get(MSG_KEY_PREFIX + timeUnitKey + "_" + strengthKey, msgArgs);
    }

    static Object[] getStrengtMsgArgs(SeriesResult sr, Request params, long d, int p, TimeDelta delta, String timeUnitKey,
            String colLabel) {
        Object[] msgArgs;
        // NUMERIC_UNKNOWN gets the cycle length as a bare number. NUMERIC_PERIOD and NUMERIC_KNOWN
        // get an empty second argument and a localized unit label third.
        if (!timeUnitKey.contains("NUMERIC")) {
            // only the column label is required
            msgArgs = new Object[] { colLabel };
        } else if (timeUnitKey.contains("UNKNOWN")) {
            msgArgs = new Object[] { colLabel, d * p };
        } else {
            msgArgs = new Object[] { colLabel, "", getTimeUnitLabel(sr, params, d, p, delta) };
        }
        
        return msgArgs;
    }

    static String getTimeUnitLabel(SeriesResult sr, Request params, long d, int p, TimeDelta delta) {
        // get time unit 
        String timeUnitLabel = "";
        Messages messageBundle = Messages.getMessagesFor("Predict_Messages", extractLocale(params));
        // A cycle length of 1 uses the singular key with no arguments. Otherwise the plural key
        // receives the count, for example 2 for two weeks.
        if (d * p == 1) {
            timeUnitLabel = messageBundle.get(TIME_UNIT_MESSAGE_KEY_PREFIX + delta.getUnit().toString() + "_SINGULAR", new Object[0]);
        } else {
            timeUnitLabel = messageBundle.get(TIME_UNIT_MESSAGE_KEY_PREFIX + delta.getUnit().toString(), new Object[] { d*p });
        }
        return timeUnitLabel;
    }

    /**
     * This is the first numerical field's display label, or "" when there is none.
     */
    static String getColumnLabel(Request params) {
        String colLabel = "";
        MetaData md = params.get(DataAccessProvider.class).getMetaData();
        for (int i = 0; i < md.fieldCount(); ++i) {
            if (md.getFieldType(i) == FieldType.NUMERICAL) {
                colLabel = md.getFieldDisplayLabel(i);
                break;
            }
        }
        return colLabel;
    }

    
    /**
     * Classification uses the full cycle length d * p. For example, monthly steps with p = 12 give
     * 12, which is ANNUAL, and daily steps with p = 7 give WEEKLY. 371 days is 53 weeks * 7. The
     * annual checks come first, so 4 quarters is ANNUAL and never QUARTER.
     */
    static String getTimeUnitKey(String unit, long d, int p, boolean forExtrema) {

        long pUnitLength = d * p;
        String unitKey;
        if (pUnitLength == 12 && unit.equalsIgnoreCase(TimeUnit.MONTH.toString())) {
            unitKey = ANNUAL;
        } else if (pUnitLength == 4 && unit.equalsIgnoreCase(TimeUnit.QUARTER.toString())) {
            unitKey = ANNUAL;
        } else if ((pUnitLength == 52 || pUnitLength == 53) && 
                unit.equalsIgnoreCase(TimeUnit.WEEK.toString())) {
            unitKey = ANNUAL;
        } else if ((pUnitLength == 364 || pUnitLength == 365 || pUnitLength == 366 || pUnitLength == 371) && 
                unit.equalsIgnoreCase(TimeUnit.DAY.toString())) {
            unitKey = ANNUAL;
        } else if (pUnitLength == 24 && unit.equalsIgnoreCase(TimeUnit.HOUR.toString())) {
            unitKey = DAILY;
        } else if (pUnitLength == 7 && unit.equalsIgnoreCase(TimeUnit.DAY.toString())) {
            unitKey = WEEKLY;
        } else if (forExtrema && unit.equalsIgnoreCase(TimeUnit.WEEK.toString())) {
            unitKey = WEEK;
        } else if (forExtrema && unit.equalsIgnoreCase(TimeUnit.QUARTER.toString())) {
            unitKey = QUARTER;
        } else if (unit.equalsIgnoreCase(TimeUnit.PERIOD.toString())) {
            unitKey = NUMERIC_PERIOD;
        } else if (unit.equalsIgnoreCase(TimeUnit.UNKNOWN.toString())) {
            unitKey = NUMERIC_UNKNOWN;
        } else {
            unitKey = NUMERIC_KNOWN;
        }

        return unitKey;
    }

    static String getSuitableSeasonalLabel(Date date, TimeUnit unit, long period, Locale locale) {
        // Formats in UTC, so the label does not depend on the JVM's default time zone.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        if (unit == TimeUnit.DAY && period == 7) {
            // Four or more pattern letters give the full day name. The same applies to the month
            // pattern below.
            SimpleDateFormat format = new SimpleDateFormat("EEEEE", locale); 
            format.setTimeZone(utc);
            return format.format(date);
        } else if (unit == TimeUnit.MONTH && period == 12) {
            SimpleDateFormat format = new SimpleDateFormat("MMMMM", locale);
            format.setTimeZone(utc);
            return format.format(date);
        } else if (unit == TimeUnit.QUARTER && period == 4) {
            Calendar cal = Calendar.getInstance(utc, locale);
            cal.setTime(date);
            return "Q" + (cal.get(Calendar.MONTH) / 3 + 1);
        } else if (unit == TimeUnit.HOUR && period == 24) {
            DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.FULL, locale);
            if (df instanceof SimpleDateFormat) {
                SimpleDateFormat f = (SimpleDateFormat) df;
                f.setTimeZone(utc);
                String pattern = f.toPattern();
                // Remove minutes and seconds from the pattern
                pattern = pattern.replaceAll(":?(\\.)?[MmSs]+('.')?", "");
                pattern = pattern.replaceAll("z", ""); // remove the time zone
                pattern = pattern.replaceAll(" ", ""); // remove spaces
                f.applyPattern(pattern);
                return f.format(date);
            } else {
                // This is used when the locale's formatter is not pattern-based, so there is no
                // pattern to strip.
                DateFormat df0 = new SimpleDateFormat("H", locale);
                df0.setTimeZone(utc);
                return df0.format(date); // fallback: just extract the hour
            }
        } else {
            // Null lets the caller fall back to the dimension's own date label.
            return null;
        }
    }
    
    static double getContributionStrength(SeriesResult sr) {
        ESFit esfit = sr.getESFit();
        Map<ESMethod, ESDiagnostics> fittedDiag = esfit.getFittedDiagnostics();
        // compare against the same trend without seasonality
        ESMethod nonSeason = ESMethod.make(esfit.method().trend(), ESMethod.Seasonality.NONE);
        // The model with the same trend and no seasonality must have been fitted. Without it there
        // is nothing to compare against, so this throws instead of guessing.
        if (fittedDiag.get(nonSeason) != null) {
            // Ratio of the two models' MASE, so smaller seasonal error gives larger strength. For
            // example, 0.6 against 1.2 gives 0.5. The result goes negative when adding seasonality
            // makes the fit worse, and such values fall below the weak threshold.
            return 1 - esfit.diagnostics().MASE() / fittedDiag.get(nonSeason).MASE();
        } else {
            throw new IllegalStateException("Failed to calculate season contribution strength " +
            		"because the required de-seasoned model is missing.");
        }
        
    }
    
    /**
     * Comparisons are strict, so exactly 0.5 is MODERATE and exactly 0.3 is WEAK.
     */
    static String getStrengthKey(double strength) {
        if (strength > STRONG_THRESHOLD) {
            return STRONG;
        } else if (strength > MODERATE_THRESHOLD) {
            return MODERATE;
        } else {
            return WEAK;
        }
    }
    
    private static Locale extractLocale(Request params) {
        // Falls back to the JVM default locale when the request has none.
        return params.getOpt(Locale.class).orElse(Locale.getDefault());
    }
    
}
