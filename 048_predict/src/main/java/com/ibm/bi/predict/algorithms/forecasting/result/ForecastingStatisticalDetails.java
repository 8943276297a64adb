package com.ibm.bi.predict.algorithms.forecasting.result;

import com.ibm.bi.predict.algorithms.StatisticalDetails;
import com.ibm.bi.predict.algorithms.forecasting.ForecastingAlgorithmContext;
import com.ibm.bi.predict.algorithms.forecasting.es.ESDiagnostics;
import com.ibm.bi.predict.algorithms.forecasting.es.ESFit;
import com.ibm.bi.predict.algorithms.forecasting.es.ESMethod;
import com.ibm.bi.predict.algorithms.forecasting.es.ESMethod.Seasonality;
import com.ibm.bi.predict.algorithms.forecasting.es.ESMethod.Trend;
import com.ibm.bi.predict.algorithms.forecasting.es.ESParameters;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.messages.Messages;
import com.ibm.bi.predict.messages.NoValueReplacement;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * This class enable accessibility to the results generated from the Forecasting
 * algorithm, focused on the statistical details of the forecasting result.
 */

public class ForecastingStatisticalDetails implements StatisticalDetails {
    // logger for class
    private static final Logger LOG = PredictLoggerFactory.getLogger(ForecastingStatisticalDetails.class);

    private static final String REFERENCE_KEY = "reference";
    private static final String ACCURACY_KEY = "accuracy";
    private static final String MODEL_KEY = "model";
    private static final String DATA_KEY = "data";

    private static final String REF_FIELD_KEY = "field";
    private static final String REF_CATEGORY_KEY = "category";
    private static final String REF_TYPE_KEY = "type";
    private static final String CONFIDENCE_LVL_KEY = "confidenceLevel";
    private static final String IGNORED_KEY = "ignoredPeriods";
    private static final String PARAMETERS_KEY = "parameters";
    private static final String NOTES_KEY = "notes";
    private static final String TREND_KEY = "trend";
    private static final String SEASON_KEY = "season";
    private static final String TYPE_KEY = "type";
    private static final String STRENGTH_KEY = "strength";
    private static final String PERIOD_KEY = "period";
    private static final String STATUS_KEY = "status";
    private static final String SERIES_LENGTH_KEY = "seriesLength";
    private static final String MISSING_KEY = "missingCount";
    private static final String TIME_DELTA_UNIT_KEY = "timeDeltaUnit";

    private static final String MODEL_TYPE_MESSAGE_PREFIX = "FORECASTING_MODEL_";

    private static final String LOCALIZED_MESSAGES_BUNDLE = "Predict_Messages";
    private static final String LOCALIZED_SMARTANNOTATIONS_MESSAGES_BUNDLE = "Predict_Smart_Annotations";
    private static final String NO_VALUE = "NO_VALUE";
    private static final String TIME_UNIT_MESSAGE_KEY_PREFIX = "FORECASTING_TIME_UNIT_";

    // field to contain the referenced field of the forecasting result
    private String refFieldId = "";

    // field to contain the referenced model data category of the forecasting
    // result
    private String refCategory = "";

    // field to specify the type of referenced field of the forecasting result
    private static final String REF_TYPE = "TIME_SERIES_FORECASTING";

    // less then this value means there was a numerical issue that we have to handle
    private static final Double MINIMUM_ACCEPTABLE_AIC = -1e6;

    // field to hold the selected seasonality period of the fit in the
    // forecasting result
    private int seasonalityPeriod;

    // field to hold the seasonality type of the fit in the forecasting result
    private Seasonality seasonType;

    // field to hold the trend type of the fit in the forecasting result
    private Trend trendType;

    // field to hold the confidence level of the forecasting result
    private double confidenceLevel;

    // Holds the list of parameters and their values from the forecasting result
    private Map<String, Double> parameters;

    // accuracy metrics
    private Map<String, Double> accuracyMetrics;

    // contribution of trend
    private double trendContribution;

    // contribution of seasonality
    private double seasonContribution;

    // length of series
    private int seriesLength;

    // count of missing values
    private int missingValues;

    // field to hold the number of trailing points to be ignored from the
    // parameters estimation
    private int ignoredPeriods;

    // holds the time delta unit of a single historical point
    private String timeDeltaUnit = "";

    // field to hold the value to replace NO_VALUE when building category reference
    private String emptyCategoryLabel = "";

    // field to hold any notes which may be associated with the forecasting result
    private String notes = "";

    // field to hold the status of the forecast
    private String forecastStatus = "";

    private Messages messageBundle;
    private Messages saBundle;

    private String localizedStatusFailure = "";
    private String localizedStatusSuccess = "";

    private ArrayList<String> notesList = new ArrayList<>();


    /**
     * Default constructor using the English message bundle
     */
    public ForecastingStatisticalDetails() {
        this.parameters = new HashMap<>();
        this.accuracyMetrics = new HashMap<>();
        messageBundle = Messages.getMessagesFor(LOCALIZED_MESSAGES_BUNDLE, Locale.ENGLISH);
    }


    /**
     * Builds everything that comes from the series and context alone. It ends with failure
     * defaults: accuracy values are NaN and the trend and season contributions are NaN, until an
     * ESFit overwrites them.
     */
    public ForecastingStatisticalDetails (final SeriesResult sr, final ForecastingAlgorithmContext context) {
        this.parameters = new HashMap<>();
        this.accuracyMetrics = new HashMap<>();
        messageBundle = Messages.getMessagesFor(LOCALIZED_MESSAGES_BUNDLE, context.getLocale("locale"));

        // Both status strings must be resolved before extractInfoFromSeriesResult runs, because
        // that method picks one of them. Done later, the status would stay "".
        this.localizedStatusFailure = messageBundle.get(MessageCode.FORECASTING_STATUS_FAILURE.toString());
        this.localizedStatusSuccess = messageBundle.get(MessageCode.FORECASTING_STATUS_SUCCESS.toString());

        if (context.getTimeDimension() != null) {
            long timeDeltaStep = context.getTimeDimension().getTimeDelta().getSteps();

            // A step of exactly 1 uses the "_SINGULAR" key with no argument. Any other step passes
            // the step count as the message parameter. For example, a unit printing as DAY with
            // step 3 looks up FORECASTING_TIME_UNIT_DAY with 3; with step 1 it looks up
            // FORECASTING_TIME_UNIT_DAY_SINGULAR.
            if (timeDeltaStep == 1) {
                timeDeltaUnit = messageBundle.get(
                        TIME_UNIT_MESSAGE_KEY_PREFIX + 
                        context.getTimeDimension().getTimeDelta().getUnit().toString().toUpperCase() +
                        "_SINGULAR"
                        );
            } else {
                timeDeltaUnit = messageBundle.get(
                        TIME_UNIT_MESSAGE_KEY_PREFIX + 
                        context.getTimeDimension().getTimeDelta().getUnit().toString().toUpperCase(),
                        timeDeltaStep
                        );
            }
        }

        saBundle = Messages.getMessagesFor(LOCALIZED_SMARTANNOTATIONS_MESSAGES_BUNDLE, context.getLocale("locale"));
        emptyCategoryLabel = saBundle.get(NO_VALUE);

        // For a null-hierarchy result refCategory stays "", and serializeReferenceValues then
        // leaves the category key out.
        if (!sr.isNullHierarchyResult()) {
            refCategory = buildCategory(sr, context);
        }

        extractInfoFromSeriesResult(sr);
        // This must come after extraction, so the accuracy object always carries the same keys.
        // Unfitted values become null in the JSON rather than being absent.
        fillNullForFailure();
    }
        
    
    /**
     * Constructor for the ForecastingStatisticalDetails. We pass in an instance of the ESFit result which
     * will be used to populate the fields of the ForecastingStatisticalDetails object.
     * @param esfit
     * @param sr
     * @param context
     */
    public ForecastingStatisticalDetails (final ESFit esfit, final SeriesResult sr, final ForecastingAlgorithmContext context) {
        // The delegated constructor runs first and sets the NaN failure defaults.
        // extractInfoFromESFit then replaces them with the fitted values.
        this(sr, context);
        extractInfoFromESFit(esfit);
    }


    @Override
    public JSONObject get() {
        return serialize();
    }

    private final void fillNullForFailure() {
        nullAccuracyForFailure();

        this.trendContribution = Double.NaN;
        this.seasonContribution = Double.NaN;
    }

    public final void extractInfoFromSeriesResult(final SeriesResult sr) {
        this.refFieldId = sr.getFieldId();

        // With no historical values, seriesLength keeps its default of 0.
        if (sr.getHistoricalValues() != null) {
            this.seriesLength = sr.getHistoricalValues().length;
        }

        this.confidenceLevel = sr.getConfidenceLevel();
        this.ignoredPeriods = sr.getIgnoreLastNPeriods();
        this.missingValues = sr.getHistoricalValuesMissingCount();

        this.forecastStatus = sr.isForecastSuccessful() ? this.localizedStatusSuccess : this.localizedStatusFailure;
    }


    /**
     * Categories are joined with "|", and a localized aggregation label is appended unless the
     * aggregation is none. For example, categories East and Q1 with an aggregation give "East|Q1
     * (<label>)". An empty category list gives "", which leaves the category key out. The method
     * is static, so it loads its own copy of the bundle.
     */
    private static String buildCategory(final SeriesResult sr, final ForecastingAlgorithmContext context) {
        Messages saBundle = Messages.getMessagesFor(LOCALIZED_SMARTANNOTATIONS_MESSAGES_BUNDLE, context.getLocale("locale"));
        String category = String.join("|", sr.getCategories());

        if (!AggregationType.isNone(sr.getAggregationType())) {
            category = category + " (" + saBundle.get(sr.getAggregationType().toString()) + ")";
        }

        return category;
    }


    /**
     * Accuracy extraction overwrites the NaN defaults under the same keys. Strength is computed
     * last, from the fitted diagnostics of the alternative methods.
     */
    public final void extractInfoFromESFit(final ESFit esfit) {
        this.seasonalityPeriod = esfit.period();
        this.trendType = (esfit.method().trend());
        this.seasonType = (esfit.method().seasonality());
        extractParametersFromESParameters(esfit.parameters());
        extractAccuracyFromDiagnostics(esfit.diagnostics());

        extractStrengthFromFittedDiagnostics(esfit, esfit.getFittedDiagnostics());
    }

    /**
     * Save strength of the trend, and seasonality from diagnostics
     */
    public void extractStrengthFromFittedDiagnostics(final ESFit esfit, final Map<ESMethod, ESDiagnostics> fittedDiag) {
        // if the method has trend estimate the strength of it by subtracting
        // the MASE of this method from the MASE of its non-trend counterpart,
        // higher is better
        if(esfit.method().hasTrend()) {
            // Contribution is the counterpart's MASE minus this fit's MASE, so positive means the
            // component helps. For example, a counterpart MASE of 0.9 and a fit MASE of 0.6 give
            // 0.3. A missing counterpart gives NaN, which drops the strength key from the JSON.
            // Without a trend, the previous value (NaN from the constructor) is kept.
            ESMethod nonTrend = ESMethod.make(Trend.NONE, esfit.method().seasonality());
            if (fittedDiag.get(nonTrend) != null) {
                this.trendContribution = fittedDiag.get(nonTrend).MASE() - esfit.diagnostics().MASE();
            } else {
                this.trendContribution = Double.NaN;
            }
        }

        // if the method has seasonality then do a similar calculation to above
        if(esfit.method().hasSeasonality()) {
            // Same rule as for trend: the counterpart keeps this fit's trend but drops the
            // seasonality. Without seasonality, seasonContribution keeps its earlier value.
            ESMethod nonSeason = ESMethod.make(esfit.method().trend(), Seasonality.NONE);
            if (fittedDiag.get(nonSeason)!= null) {
                this.seasonContribution = fittedDiag.get(nonSeason).MASE() - esfit.diagnostics().MASE();
            } else {
                this.seasonContribution = Double.NaN;
            }
        }
    }


    /**
     * This writes the same keys as nullAccuracyForFailure plus "accuracy". That key exists only
     * after diagnostics have been extracted.
     */
    public void extractAccuracyFromDiagnostics(final ESDiagnostics diag) {
        addAccuracyMetric("RMSE", diag.RMSE());
        addAccuracyMetric("MASE", diag.MASE());
        addAccuracyMetric("MAE", diag.MAE());

        // AIC values so low that they are indicative of a numerical issue
        // are replaced before we write to the payload
        addAccuracyMetric("AIC", diag.AIC() <  MINIMUM_ACCEPTABLE_AIC ? Double.NaN : diag.AIC());
        addAccuracyMetric("MAPE", diag.MAPE());

        //Add predictiveStrength.
        //this value equals an rescaled MASE value, floored at 0.
        //Higher is better.
        addAccuracyMetric("predictiveStrength", Math.max(1 - diag.MASE(), 0));

        //Add accuracy measure.
        addAccuracyMetric("accuracy", diag.accuracy());
    }


    /**
     * These are the NaN defaults, written as null on serialization. "accuracy" is not set here.
     */
    private void nullAccuracyForFailure() {
        addAccuracyMetric("RMSE", Double.NaN);
        addAccuracyMetric("MASE", Double.NaN);
        addAccuracyMetric("MAE", Double.NaN);
        addAccuracyMetric("AIC", Double.NaN);
        addAccuracyMetric("MAPE", Double.NaN);
        addAccuracyMetric("predictiveStrength", Double.NaN);
    }


    /**
     * NaN parameters are left out entirely rather than written as null, so the parameters object
     * only lists values that are numbers.
     */
    private void extractParametersFromESParameters(final ESParameters params) {
        if(!Double.isNaN(params.alpha)) {
            addParameter("alpha", params.alpha);
        }
        if(!Double.isNaN(params.beta)) {
            addParameter("beta", params.beta);
        }
        if (!Double.isNaN(params.gamma)) {
            addParameter("gamma", params.gamma);
        }
        if (!Double.isNaN(params.phi)) {
            addParameter("phi", params.phi);
        }
    }


    /**
     * Private method to serialise the forecasting result into a JSON object
     * representation
     *
     * @return
     */
    private JSONObject serialize() {
        // On a JSONException the error is logged and the partly filled object is returned. Keys
        // put before the failure remain.
        JSONObject result = new JSONObject();

        try {
            result.put(REFERENCE_KEY, serializeReferenceValues());
            result.put(ACCURACY_KEY, serializeAccuracyMeasures());
            result.put(MODEL_KEY, serializeModelDetails());
            result.put(DATA_KEY, serializeDataDetails());
            result.put(STATUS_KEY, forecastStatus);
            result.put(NOTES_KEY, notes);
        }
        catch (JSONException e) {
            LOG.error("JSONException error while serializing Forecasting Statistical Details into json object error={}"
                    , e.getMessage(), e);
        }
        return result;
    }

    
    /**
     * Private method to build json representation of the data details from the
     * statistical results
     *
     * @return
     * @throws JSONException
     */
    private JSONObject serializeDataDetails() throws JSONException {
        JSONObject data = new JSONObject();

        data.put(SERIES_LENGTH_KEY, seriesLength);
        data.put(MISSING_KEY, missingValues);
        data.put(TIME_DELTA_UNIT_KEY, timeDeltaUnit);

        return data;
    }


    /**
     * Private method to build json representation of the model details from the
     * statistical results
     *
     * @return
     * @throws JSONException
     */
    private JSONObject serializeModelDetails() throws JSONException {
        JSONObject model = new JSONObject();

        model.put(CONFIDENCE_LVL_KEY, confidenceLevel);
        model.put(IGNORED_KEY, ignoredPeriods);
        model.put(PARAMETERS_KEY, serializeParameters());
        model.put(TREND_KEY, serializeTrendDetails());
        model.put(SEASON_KEY, serializeSeasonalDetails());

        return model;
    }


    private JSONObject serializeSeasonalDetails() throws JSONException {
        JSONObject season = new JSONObject();
        // A null seasonType means no ESFit was extracted; the missing-input label is used instead
        // of a model name.
        String seasonTypeString = seasonType != null
                ? messageBundle.get(MODEL_TYPE_MESSAGE_PREFIX + seasonType.toString())
                : messageBundle.get(MessageCode.MISSING_INPUT_SHORT_SPLIT_LABEL.toString());
        season.put(TYPE_KEY, seasonTypeString);

        // Period and strength are written only for a real seasonality. Strength is also left out
        // when it is NaN.
        if (seasonType != null && seasonType != ESMethod.Seasonality.NONE) {
            season.put(PERIOD_KEY, seasonalityPeriod);
            if (!Double.isNaN(seasonContribution)) {
                season.put(STRENGTH_KEY, seasonContribution);
            }
        }

        return season;
    }


    private JSONObject serializeTrendDetails() throws JSONException {
        JSONObject trend = new JSONObject();
        // A null trendType means no ESFit was extracted, so the missing-input label is used.
        String trendTypeString = trendType != null
                ? messageBundle.get(MODEL_TYPE_MESSAGE_PREFIX + trendType.toString())
                : messageBundle.get(MessageCode.MISSING_INPUT_SHORT_SPLIT_LABEL.toString());
        trend.put(TYPE_KEY, trendTypeString);

        // Strength is written only for a real trend with a non-NaN contribution. There is no
        // period for trend.
        if (trendType != null && trendType != Trend.NONE) {
            if (!Double.isNaN(trendContribution)) {
                trend.put(STRENGTH_KEY, trendContribution);
            }
        }

        return trend;
    }


    private JSONObject serializeParameters() throws JSONException {
        JSONObject parametersJson = new JSONObject();

        for (final Entry<String, Double> param : parameters.entrySet()) {
            parametersJson.put(param.getKey(), param.getValue());
        }

        return parametersJson;
    }


    private JSONObject serializeAccuracyMeasures() throws JSONException {
        JSONObject accuracyJson = new JSONObject();

        for (final Entry<String, Double> metric : accuracyMetrics.entrySet()) {
            if (Double.isNaN(metric.getValue()))
                //a null in output is the convention for undefined or missing number values
                //we need to write this explicitly for jsons to maintain the same schema.
                accuracyJson.put(metric.getKey(), (Double) null);
            else
                accuracyJson.put(metric.getKey(), metric.getValue());
        }

        return accuracyJson;
    }
    

    private JSONObject serializeReferenceValues() throws JSONException {
        JSONObject reference = new JSONObject();

        reference.put(REF_FIELD_KEY, refFieldId);

        // An empty category is left out rather than written as "". emptyCategoryLabel comes from
        // the NO_VALUE entry of the smart-annotations bundle.
        if (!refCategory.isEmpty()) {
            String category = NoValueReplacement.replace(refCategory, emptyCategoryLabel);
            reference.put(REF_CATEGORY_KEY, category);
        }

        reference.put(REF_TYPE_KEY, REF_TYPE);

        return reference;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Below set of methods are present to be able to store and fetch
    // the values of the result in a native format
    // /////////////////////////////////////////////////////////////////////////
    
    /** Add parameter */
    public void addParameter(final String parameter, final Double value) {
        // A repeated name replaces the earlier value.
        parameters.put(parameter, value);
    }


    /** Add accuracry measure **/
    public void addAccuracyMetric(final String metric, final Double value) {
        accuracyMetrics.put(metric, value);
    }

    
    /**
     * Translates the message represented by messageCode using the provided locale
     * and adds it to a buffer
     * @param messageCode
     * @param locale
     * @param parameters
     */
    public void addNote(MessageCode messageCode, Locale locale, Object... parameters) {
        // This uses the locale passed in, not the instance's bundle. Notes are deduplicated by
        // their translated text, and notes itself only changes when concatNotes is called.
        String translatedMessage = Messages.getMessagesFor(LOCALIZED_MESSAGES_BUNDLE, locale).get(messageCode.name(), parameters);

        if (!notesList.contains(translatedMessage)) {
            notesList.add(translatedMessage);
        }
    }

    public void concatNotes() {
        // Call this after the last addNote, or serialization writes the older text. An empty list
        // gives "".
        this.notes = String.join(" ", this.notesList);
    }

    /**
     * Returns note associated with the result
     *
     * @return
     */
    public String getNotes() {
        return this.notes;
    }

    /**
     * Returns reference value for field
     *
     * @return
     */
    public String getRefFieldId() {
        return refFieldId;
    }


    /**
     * Returns reference value for data category
     *
     * @return
     */
    public String getRefCategory() {
        return refCategory;
    }


    /**
     * Returns reference value for confidence level
     *
     * @return
     */
    public double getConfidenceLevel() {
        return confidenceLevel;
    }


    /**
     * Returns parameters estimated of the forecasting model applied to the data
     *
     * @return
     */
    public Map<String, Double> getParameters() {
        // This returns the live map; changes made through it show up in serialization.
        return parameters;
    }


    /**
     * Returns the seasonality period of the model fit obtained from the
     * algorithm
     *
     * @return
     */
    public int getSeasonalityPeriod() {
        return seasonalityPeriod;
    }


    /**
     * Seasonality type of the model fit obtained from the algorithm
     *
     * @return
     */
    public Seasonality getSeasonType() {
        return seasonType;
    }


    /**
     * Trend type of the model fit obtained from the algorithm
     *
     * @return
     */
    public Trend getTrendType() {
        return trendType;
    }


    /**
     * Returns the accuracy measures obtained from the algorithm
     *
     * @return
     */
    public Map<String, Double> getAccuracyMetrics() {
        // This returns the live map; changes made through it show up in serialization.
        return accuracyMetrics;
    }


    /**
     * Returns the count of missing values
     * @return
     */
    public int getMissingValues() {
        return missingValues;
    }


    /**
     * Returns the number of trailing values to be ignored when compared results
     * with the actual data
     *
     * @return
     */
    public int getIgnoredPeriods() {
        return ignoredPeriods;
    }


    /**
     * Returns trend strength (predictive power of the trend), the MASE of the
     * model's non-trend counterpart minus the MASE of the model with trend
     * 
     * @return
     */
    public double getTrendContribution() {
        return trendContribution;
    }


    /**
     * Returns seasonality strength (predictive power of the seasonality), the
     * MASE of the model's non-seasonality counterpart minus the MASE of the
     * model with seasonality
     *
     * @return
     */
    public double getSeasonContribution() {
        return seasonContribution;
    }


    public String getTimeDeltaUnit() {
        return timeDeltaUnit;
    }

    public String getForecastStatus() {
        return this.forecastStatus;
    }


    public int getSeriesLength() {
        return seriesLength;
    }
}
