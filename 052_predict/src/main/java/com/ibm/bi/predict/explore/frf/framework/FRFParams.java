/*
 * Carries one request's parameters as final fields, ready to be copied into an FRFContext by
 * addParams. The version is fixed at "1.0". A request id is generated when none is given, so
 * identifierPrefix and requestId always see a non-null id.
 */
package com.ibm.bi.predict.explore.frf.framework;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.json.JSONObject;

public class FRFParams {
    private static final String CURRENT_VERSION = "1.0";
    private final String moduleId;
    private final String tempModuleId;
    private final String tempModule;
    private final Map<String, Object> httpContext;
    private final String[] targets;
    private final int maxRelevantFieldsFields;
    private final String version;
    private final String requestId;
    private final boolean getAllJoinableFields;
    private final boolean getAlternateFields;
    private final Locale locale;
    private final Boolean shapedModule;
    private final JSONObject analysisScope;
    private final Integer numberOfResults;

    /**
     * Takes an explicit request id, which may be null. The nullable wrappers shapedModule and
     * numberOfResults are stored as given, including null.
     */
    public FRFParams(String moduleId, String tempModuleId, String tempModule, Map<String, Object> httpContext,
            String[] targets, int maxRelevantFieldsFields, String requestId, boolean getAllJoinableFields,
            boolean getAlternateFields, Boolean shapedModule, JSONObject analysisScope, Integer numberOfResults, Locale locale) {
        this.moduleId = moduleId;
        this.tempModuleId = tempModuleId;
        this.tempModule = tempModule;
        this.httpContext = httpContext;
        this.targets = targets;
        this.maxRelevantFieldsFields = maxRelevantFieldsFields;
        this.version = CURRENT_VERSION;
        // A null id is replaced by a random UUID string, so every instance ends up with a non-null
        // request id.
        this.requestId = (requestId != null) ? requestId : UUID.randomUUID().toString();
        this.getAllJoinableFields = getAllJoinableFields;
        this.getAlternateFields = getAlternateFields;
        this.shapedModule = shapedModule;
        this.analysisScope = analysisScope;
        this.numberOfResults = numberOfResults;
        this.locale = locale;
    }

    /**
     * Passes null as the request id, so each instance built through this constructor gets a fresh
     * random UUID.
     */
    public FRFParams(String moduleId, String tempModuleId, String tempModule, Map<String, Object> httpContext,
            String[] targets, int maxRelevantFieldsFields, boolean getAllJoinableFields,
            boolean getAlternateFields, Boolean shapedModule, JSONObject analysisScope, Integer numberOfResults, Locale locale) {
        this(moduleId, tempModuleId, tempModule, httpContext, targets, maxRelevantFieldsFields, null, getAllJoinableFields, getAlternateFields, shapedModule, analysisScope, numberOfResults, locale);
    }

    /**
     * Uses the same bracketed form as FRFContext.identifierPrefix, for example "[abc]".
     */
    public String identifierPrefix() {
        return "[" + requestId + "]";
    }

    public int maxRelevantFieldsFields() {
        return maxRelevantFieldsFields;
    }

    public String moduleId() {
        return moduleId;
    }

    public String tempModuleId() {
        return tempModuleId;
    }

    public Map<String, Object> httpContext() {
        return httpContext;
    }

    public String requestId() {
        return requestId;
    }

    /**
     * Returns the stored array itself. addParams copies its elements into a new list.
     */
    public String[] targets() {
        return targets;
    }

    public String tempModule() {
        return tempModule;
    }

    public String version() {
        return version;
    }

    public boolean getAllJoinableFields() {
        return getAllJoinableFields;
    }

    public boolean getAlternateFields() {
        return getAlternateFields;
    }

    public Locale locale() {
        return locale;
    }

    /**
     * This may be null, because the constructor accepts a Boolean wrapper.
     */
    public Boolean getShapedModule() {
        return shapedModule;
    }

    public JSONObject getAnalysisScope() {
        return analysisScope;
    }

    public Integer getNumberOfResults() {
        return numberOfResults;
    }


}
