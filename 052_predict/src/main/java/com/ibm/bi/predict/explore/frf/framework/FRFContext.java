/*
 * Collects the parameters of one request, plus tuning values, into the key/value store inherited
 * from Context, under keys prefixed "frf.params." and "frf.config.". The values come from one of
 * two sources: mixin reads them from the raw request JSON and applies defaults, while addParams
 * copies them from a built FRFParams. addConfig then layers FRFConfig values on top. The HTTP
 * context and, on the addParams path, the analysis scope are kept in fields rather than in the
 * store. Readers such as getModuleIdToUse and isFMPackage look the stored values back up by the
 * same keys.
 */
package com.ibm.bi.predict.explore.frf.framework;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class FRFContext extends Context {
    /**
     * Each public FRF_PARAMS_* key is this prefix joined to the request key, so the request key
     * "moduleId" is stored under "frf.params.moduleId".
     */
    private static final String PARAMS_PREFIX = "frf.params.";
    // param keys -- from request JSON...
    private static final String TEMP_MODULE = "tempModule";
    private static final String REQUEST_ID = "requestId";
    private static final String MODULE_ID = "moduleId";
    private static final String TEMP_MODULE_ID = "tempModuleId";
    private static final String TARGETS = "targets";
    private static final String TARGET_FIELD_ID = "targetFieldIDForExpression";
    private static final String GET_ALL_JOINABLE_FIELDS = "getAllJoinableFields";
    private static final String GET_ALTERNATE_FIELDS = "getAlternateFields";
    private static final String SHAPED_MODULE = "shapedModule";
    private static final String NUMBER_OF_RESULTS = "numResults";
    private static final String ANALYSIS_SCOPE = "analysisScope";
    // param keys
    private static final String MAX_RELEVANT_FIELDS = "maxRelevantFields";
    private static final String VERSION = "version";

    public static final String FRF_PARAMS_MODULE_ID = PARAMS_PREFIX + MODULE_ID;
    public static final String FRF_PARAMS_TEMP_MODULE_ID = PARAMS_PREFIX + TEMP_MODULE_ID;
    public static final String FRF_PARAMS_TEMP_MODULE = PARAMS_PREFIX + TEMP_MODULE;
    public static final String FRF_PARAMS_TARGETS = PARAMS_PREFIX + TARGETS;
    public static final String FRF_PARAMS_MAX_RELEVANT_FIELDS_FIELDS = PARAMS_PREFIX + MAX_RELEVANT_FIELDS;
    public static final String FRF_PARAMS_VERSION = PARAMS_PREFIX + VERSION;
    public static final String FRF_PARAMS_REQUEST_ID = PARAMS_PREFIX + REQUEST_ID;
    public static final String FRF_PARAMS_GET_ALL_JOINABLE_FIELDS = PARAMS_PREFIX + GET_ALL_JOINABLE_FIELDS;
    public static final String FRF_PARAMS_GET_ALTERNATE_FIELDS = PARAMS_PREFIX + GET_ALTERNATE_FIELDS;
    public static final String FRF_PARAMS_SHAPED_MODULE = PARAMS_PREFIX + SHAPED_MODULE;
    public static final String FRF_PARAMS_NUMBER_OF_RESULTS = PARAMS_PREFIX + NUMBER_OF_RESULTS;
    public static final String FRF_PARAMS_ANALYSIS_SCOPE = PARAMS_PREFIX + ANALYSIS_SCOPE;

    /**
     * These are the keys under which addConfig stores FRFConfig values.
     */
    public static final String FRF_CONFIG_MINIMUM_MODEL_CONFIDENCE = "frf.config.minimumModelConfidence";
    public static final String FRF_CONFIG_SMARTS_TIMEOUT_IN_MILLIS = "frf.config.smartsTimeoutInMillis";
    public static final String FRF_CONFIG_MOSER_TIMEOUT_IN_MILLIS = "frf.config.moserTimeoutInMillis";
    public static final String FRF_CONFIG_JOINGRAPH_TIMEOUT_IN_MILLIS = "frf.config.joingraphTimeoutInMillis";

    private static final String CURRENT_VERSION = "1.0";
    /**
     * This is held outside the value store and is set by both mixin and addParams.
     */
    private Map<String, Object> httpContext;
    /**
     * When set, this takes precedence over any scope stored under FRF_PARAMS_ANALYSIS_SCOPE (see
     * getAnalysisScope).
     */
    private JSONObject analysisScope;

    private void setHttpContext(Map<String, Object> httpContext) {
        this.httpContext = httpContext;
    }

    // used by addParams; mixin stores the scope from the request params instead
    public void setAnalysisScope(JSONObject scope) {
        this.analysisScope = scope;
    }

    /**
     * Fills the store from raw request JSON. Integer and boolean entries fall back to defaults
     * when absent: maxRelevantFields 250, numResults -1, and false for the three flags. The
     * version is always "1.0" whatever the request says. It does not clear the analysisScope
     * field, so a field left by an earlier addParams would still take precedence.
     */
    public FRFContext mixin(JSONObject params, Locale locale, Map<String, Object> httpContext) throws JSONException {
        setValue(FRF_PARAMS_MODULE_ID, params.optString(MODULE_ID));
        setValue(FRF_PARAMS_TEMP_MODULE_ID, params.optString(TEMP_MODULE_ID));
        setValue(FRF_PARAMS_TEMP_MODULE, params.get(TEMP_MODULE));
        // Targets can come from a "targets" array or from a single targetFieldIDForExpression; see
        // getTargets.
        setValue(FRF_PARAMS_TARGETS, getTargets(params));
        setValue(FRF_PARAMS_VERSION, CURRENT_VERSION);
        setValue(FRF_PARAMS_REQUEST_ID, params.optString(REQUEST_ID));
        setValue(FRF_PARAMS_MAX_RELEVANT_FIELDS_FIELDS, JsonUtils.getOptionalInt(params, MAX_RELEVANT_FIELDS, 250));
        setValue(FRF_PARAMS_GET_ALL_JOINABLE_FIELDS, JsonUtils.getOptionalBoolean(params, GET_ALL_JOINABLE_FIELDS, false));
        setValue(FRF_PARAMS_GET_ALTERNATE_FIELDS, JsonUtils.getOptionalBoolean(params, GET_ALTERNATE_FIELDS, false));
        setValue(FRF_PARAMS_SHAPED_MODULE, JsonUtils.getOptionalBoolean(params, SHAPED_MODULE, false));
        setValue(FRF_PARAMS_NUMBER_OF_RESULTS, JsonUtils.getOptionalInt(params, NUMBER_OF_RESULTS, -1));
        setValue(FRF_PARAMS_ANALYSIS_SCOPE, JsonUtils.getOptionalJSONObject(params, ANALYSIS_SCOPE));

        // The locale is stored as its string form, for example "en_US" for Locale.US.
        setValue("locale", locale.toString());

        setHttpContext(httpContext);
        return this;
    }

    /**
     * Fills the same keys as mixin, but from an FRFParams whose defaults were already settled by
     * the caller. The analysis scope goes into the field instead of the store.
     */
    public FRFContext addParams(FRFParams params) {
        this.setValue(FRF_PARAMS_MODULE_ID, params.moduleId());
        this.setValue(FRF_PARAMS_TEMP_MODULE_ID, params.tempModuleId());
        this.setValue(FRF_PARAMS_TEMP_MODULE, params.tempModule());
        // The targets array is copied into a new ArrayList, so the stored list is independent of
        // the array held by params.
        List<String> targetList = new ArrayList<String>();
        for (String t : params.targets()) {
            targetList.add(t);
        }
        this.setValue(FRF_PARAMS_TARGETS, targetList);
        this.setValue(FRF_PARAMS_VERSION, params.version());
        this.setValue(FRF_PARAMS_MAX_RELEVANT_FIELDS_FIELDS, params.maxRelevantFieldsFields());
        this.setValue(FRF_PARAMS_REQUEST_ID, params.requestId());
        this.setValue(FRF_PARAMS_GET_ALL_JOINABLE_FIELDS, params.getAllJoinableFields());
        this.setValue(FRF_PARAMS_GET_ALTERNATE_FIELDS, params.getAlternateFields());
        this.setValue("locale", params.locale().toString());
        this.setValue(FRF_PARAMS_SHAPED_MODULE, params.getShapedModule());
        this.setValue(FRF_PARAMS_NUMBER_OF_RESULTS, params.getNumberOfResults());

        this.setHttpContext(params.httpContext());
        // This fills the field that getAnalysisScope checks first.
        this.setAnalysisScope(params.getAnalysisScope());
        return this;
    }

    /**
     * Applies tuning values after the params. FRF_CONFIG_JOINGRAPH_TIMEOUT_IN_MILLIS is not
     * written here.
     */
    public FRFContext addConfig(FRFConfig config) {
        setValue(FRF_CONFIG_MINIMUM_MODEL_CONFIDENCE, config.minimumModelConfidence());
        setValue(FRF_CONFIG_SMARTS_TIMEOUT_IN_MILLIS, config.smartsTimeoutInMillis());
        setValue(FRF_CONFIG_MOSER_TIMEOUT_IN_MILLIS, config.moserTimeoutInMillis());
        return this;
    }

    /**
     * Builds a bracketed request id for prefixing messages, for example "[abc]". If no id is
     * stored, the string concatenation yields "[null]".
     */
    public String identifierPrefix() {
        return "[" + getString(FRF_PARAMS_REQUEST_ID, null) + "]";
    }

    public Map<String, Object> getHttpContext() {
        return httpContext;
    }

    /**
     * Returns the analysisScope field when it is non-null, otherwise the JSON object stored by
     * mixin, or null when neither is present.
     */
    public JSONObject getAnalysisScope() {
        if (analysisScope != null) {
            return analysisScope;
        }
        return this.getJsonObject(FRF_PARAMS_ANALYSIS_SCOPE, null);
    }

    /**
     * With {"targets":["a","b"]} this returns [a, b]. With no "targets" key and
     * {"targetFieldIDForExpression":"x"} it returns [x]. The single-target list comes from
     * Arrays.asList and so has a fixed size.
     */
    public List<String> getTargets(JSONObject params) throws JSONException {
        if (!params.containsKey("targets")) {
        return Arrays.asList(params.getString(TARGET_FIELD_ID));
        } else {
            JSONArray jsonTargets = params.getJSONArray("targets");
            List<String> targets = new ArrayList<String>();
            for (int i = 0; i < jsonTargets.length(); i++) {
                targets.add(jsonTargets.getString(i));
            }
            return targets;
        }
    }

    /**
     * With the shaped-module flag true and a non-null temp module id, this returns the temp module
     * id. In every other case, including a missing flag (default false), it returns the module id.
     */
    public String getModuleIdToUse() {
        if (this.getBoolean(FRF_PARAMS_SHAPED_MODULE, false)) {
            final String id = this.getString(FRF_PARAMS_TEMP_MODULE_ID, null);
            if (id != null)
                return id;
        }
        return this.getString(FRF_PARAMS_MODULE_ID, null);
    }

    public boolean isFMPackage() {
        return isFMPackage(this.getString(FRF_PARAMS_TEMP_MODULE, null));
    }

    /**
     * Returns true only when the string parses to an object whose "useSpec" array holds an entry
     * with "type" equal to "package", ignoring case. It returns false for null input, for a
     * missing useSpec, or when parsing raises JSONException.
     */
    public static boolean isFMPackage(String tempModuleString) {
        if (tempModuleString == null) {
            return false;
        }
        try {
            final JSONObject tempModule = (JSONObject) JSON.parse(tempModuleString);
            if (tempModule.containsKey("useSpec")) {
                JSONArray useSpec = tempModule.getJSONArray("useSpec");
                for (int i = 0; i < useSpec.size(); i++) {
                    JSONObject o = useSpec.getJSONObject(i);
                    // The containsKey check comes first, so entries without a "type" key are
                    // skipped rather than read.
                    if (o.containsKey("type") && "package".equalsIgnoreCase(o.getString("type"))) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (JSONException je) {
            return false;
        }
    }


}
