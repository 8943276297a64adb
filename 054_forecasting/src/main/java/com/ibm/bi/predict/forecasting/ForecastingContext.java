/*
 * Holds forecasting settings under keys prefixed "forecast.config." and fills them from request
 * options. mixinParameters lets the base context take the parameters first, then setModelOptions
 * reads each option by its short name (the key without the prefix) and writes a checked value
 * under the full key. Confidence levels become fractions, and period counts take an integer or
 * "auto". Bad values are either stored as -1 or rejected with a ForecastingParametersException.
 * The getters read the full keys back with fixed defaults.
 */
package com.ibm.bi.predict.forecasting;

import com.ibm.bi.predict.algorithms.forecasting.ForecastingAlgorithmContext;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.source.jsonstat.OutputFormatType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.json.JSONObject;

public class ForecastingContext extends ForecastingAlgorithmContext {

    private static final Logger LOG = PredictLoggerFactory.getLogger(ForecastingContext.class);

    private static final String AUTO = "auto";

    /**
     * Stored in place of a confidence level or period count that cannot be used, so the key holds
     * -1 rather than staying unset.
     */
    private static final double INVALID = -1;

    /**
     * Percent strings accepted for the confidence level, each mapped to a fraction; "95" becomes
     * 0.95.
     */
    private static final Map<String, Number> CONFIDENCE_LEVELS;

    static {
        CONFIDENCE_LEVELS = new HashMap<>();
        CONFIDENCE_LEVELS.put("90", 0.9);
        CONFIDENCE_LEVELS.put("95", 0.95);
        CONFIDENCE_LEVELS.put("99", 0.99);
    }

    private static final int DEFAULT_IGNORE_LAST_N_PERIODS = 0;

    protected static final boolean DEFAULT_INCLUDE_STATISTICAL_DETAILS = true;
    protected static final boolean DEFAULT_INCLUDE_CONFIDENCE_INTERVALS = true;

    /**
     * The model options are applied after the base class has processed the same JSON object, which
     * is read here as a map keyed by short option names.
     */
    @Override
    public ForecastingContext mixinParameters(JSONObject params) {
        super.mixinParameters(params);
        setModelOptions(params);
        return this;
    }

    public ForecastingContext setModelOptions(Map<String, Object> map) {
        setConfidenceLevel(strippedKey("forecast.config.confidenceLevel"), map);
        setModelName(map);
        setIncludeStatisticalDetails(map);
        setIncludeConfidenceIntervals(map);
        setIntegerOrAuto(strippedKey("forecast.config.forecastPeriods"), "forecast.config.forecastPeriods", map);
        setIntegerOrAuto(strippedKey("forecast.config.seasonalityPeriod"), "forecast.config.seasonalityPeriod", map);
        setIfPresent("forecast.config.seasonalityType", map);
        setIfPresent("forecast.config.trendType", map);
        setIfPresent("forecast.config.ignoreLastNPeriods", map);
        setIfPresent("forecast.config.missingValueThreshold", map);
        setIfPresent("forecast.config.outputFormat", map);
        setIfPresent("forecast.config.includeOutliers", map);

        return this;
    }

    protected String configPrefix() {
        return "forecast.config.";
    }

    public int getLastNPeriodsIgnored() {
         return getInt("forecast.config.ignoreLastNPeriods", DEFAULT_IGNORE_LAST_N_PERIODS);
    }

    public boolean getIncludeStatisticalDetails() {
        return getBoolean("forecast.config.includeStatisticalDetails", DEFAULT_INCLUDE_STATISTICAL_DETAILS);
    }

    public boolean getIncludeConfidenceIntervals() { return  getBoolean("forecast.config.includeConfidenceIntervals", DEFAULT_INCLUDE_CONFIDENCE_INTERVALS); }

    /**
     * The default "auto" goes through fromString like any other value; a string rejected with
     * IllegalArgumentException is logged and rethrown as a ForecastingParametersException keyed
     * OUTPUT_FORMAT.
     */
    public OutputFormatType getOutputFormat() {
        final String outputFormat = getString("forecast.config.outputFormat", "auto");
        try {
            return OutputFormatType.fromString(outputFormat);
        } catch (IllegalArgumentException e) {
            final String errorString = String.format("Unknown output format: %s", outputFormat);
            LOG.warn(errorString, e);
            throw new ForecastingParametersException(errorString, ForecastingParametersExceptionKey.OUTPUT_FORMAT);
        }
    }

    /**
     * An Integer is stored unchanged, and the exact string "auto" stores nothing, so the key keeps
     * what it held before. Any other string, any other type and an explicit null all store -1, so
     * 12 stays 12 but 12.0 (a Double) becomes -1.
     */
    private void setIntegerOrAuto(String strippedKey, String key, Map<String, Object> map) {
        if (map.containsKey(strippedKey)) {
            Object value = map.get(strippedKey);
            if (value instanceof Integer) {
                setValue(key, value);
            } else if (value instanceof String && !AUTO.equals(value)) {
                setValue(key, INVALID);
            } else if (!(value instanceof String)) {
                setValue(key, INVALID);
            }
        } else {
            LOG.info("No model option passed for {}, default value will be used.", strippedKey);
        }
    }

    /**
     * A string is looked up in CONFIDENCE_LEVELS, so "95" gives 0.95 and "80" gives -1. A number
     * is read as a percent and divided by 100, so 95 gives 0.95. A value of any other type, such
     * as a boolean, leaves the key untouched.
     */
    private void setConfidenceLevel(String strippedKey, Map<String, Object> map) {
        if (map.containsKey(strippedKey)) {
            Object value = map.get(strippedKey);
            if (value instanceof String) {
                setValue("forecast.config.confidenceLevel", CONFIDENCE_LEVELS.getOrDefault(map.get(strippedKey), INVALID));
            } else if (value instanceof Number) {
                value = ((Number) value).doubleValue() / 100d;
                setValue("forecast.config.confidenceLevel", value);
            }
        } else {
            LOG.info("No model option passed for {}, default value will be used.", strippedKey);
        }
    }

    /**
     * A non-string option fails the cast with ClassCastException; null or "auto" keeps the current
     * model type.
     */
    private void setModelName(Map<String, Object> modelOptions) {
        String modelType = (String) modelOptions.get(strippedKey("forecast.config.modelName"));
        if (!isAuto(modelType)) {
            super.setModelType(modelType);
        }
    }

    private void setIncludeStatisticalDetails(Map<String, Object> modelOptions) {
        String key = strippedKey("forecast.config.includeStatisticalDetails");
        // An absent option counts as true; a present value that is not a Boolean, even the string
        // "true", is rejected.
        Object value = modelOptions.getOrDefault(key, true);
        if (value instanceof Boolean) {
            setValue("forecast.config.includeStatisticalDetails", value);
        } else {
            throw new ForecastingParametersException("Output option includeStatisticalDetails is not a valid boolean value",
                    ForecastingParametersExceptionKey.INCLUDE_STATISTICAL_DETAILS);
        }
    }

    private void setIncludeConfidenceIntervals(Map<String, Object> modelOptions) {
        String key = strippedKey("forecast.config.includeConfidenceIntervals");
        // Same rule: absent means true, non-Boolean values are rejected.
        Object value = modelOptions.getOrDefault(key, true);
        if (value instanceof Boolean) {
            setValue("forecast.config.includeConfidenceIntervals", value);
        } else {
            throw new ForecastingParametersException("Output option includeConfidenceIntervals is not a valid boolean value",
                    ForecastingParametersExceptionKey.INCLUDE_STATISTICAL_DETAILS);
        }
    }

    /**
     * "forecast.config.trendType" becomes "trendType"; keys without the prefix come back
     * unchanged.
     */
    static String strippedKey(String key) {
        String prefix = "forecast.config.";
        if (key.startsWith(prefix)) {
            return key.substring(prefix.length(), key.length());
        }
        return key;
    }

    /**
     * A missing option counts as auto.
     */
    private static boolean isAuto(String value) {
        return value == null || AUTO.equals(value);
    }

}
