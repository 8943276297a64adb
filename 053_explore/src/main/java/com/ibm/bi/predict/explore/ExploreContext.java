/*
 * Carries explore request parameters on top of DataContext. mixin copies the target, request id,
 * relationship limit, minimum strength, candidates and node count into context values. It parses
 * the groupings into a field. The request id is created on first read when none was supplied.
 * getLoggableName replaces a field name with a positional label, such as 'candidate 2', for log
 * messages.
 */
package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.data.DataContext;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.json.JSONObject;

public class ExploreContext extends DataContext {
    
    /**
     * The id associated with a specific explore request, if present.
     */
    public static final String EXPLORE_PARAMS_REQUESTID = "explore-params.requestId";
    
    /**
     * The explicit list of candidate fields, if present.
     */
    public static final String EXPLORE_PARAMS_CANDIDATES = "explore-params.candidates";
    
    /**
     * The number of nodes requested by the front end, set only when the requested count is positive.
     */
    public static final String EXPLORE_PARAMS_NNODES = "explore-params.nnodes";
    
    private List<ExploreParams.Grouping> groupings;
    
    public ExploreContext setGroupings(List<ExploreParams.Grouping> groupings) {
        this.groupings = groupings;
        return this;
    }
    
    public void loadDataContextProperties(JSONObject obj) {
        super.parseJson(obj);
    }
    
    /**
     * The generic parameters are mixed in first, and then each explore key is set explicitly. The
     * groupings are parsed through ExploreContextFactory.getGroupings.
     */
    public ExploreContext mixin(JSONObject params) {
        mixinParameters(params);
        setIfPresentString("target", params);
        setIfPresent("requestId", params);
        setMaxRelationships(params);
        setMinStrength(params);
        setCandidates(params);
        setGroupings(params);
        setNNodes(params);
        return this;
    }
    
    protected void setCandidates(JSONObject params) {
        setValue(EXPLORE_PARAMS_CANDIDATES, JsonUtils.getStringArray(params, "candidates"));
    }
    
    private void setMaxRelationships(JSONObject params) {
        // If these keys are absent, the relationship limit defaults to 0 and the minimum strength
        // to .1.
        setValue("maxRelationships", JsonUtils.getOptionalInt(params, "maxRelationships", 0));
    }
    
    private void setMinStrength(JSONObject params) {
        setValue("minStrength", JsonUtils.getOptionalDouble(params, "minStrength", .1));
    }
    
    protected void setGroupings(JSONObject params) {
        groupings = ExploreContextFactory.getGroupings(params);
    }
    
    /**
     * An absent count defaults to -1, and any value of 0 or below leaves the key unset. For
     * example, 5 is stored, while 0 leaves the key unset.
     */
    private void setNNodes(JSONObject params) {
        int nnv = JsonUtils.getOptionalInt(params, "requestedItemCount", -1);
        Optional<Integer> nnodes = nnv <= 0 ? Optional.empty() : Optional.of(nnv);
        if (nnodes.isPresent()) {
            setValue(EXPLORE_PARAMS_NNODES, nnodes.get());
        }
    }
    
    /**
     * The first call without a supplied id stores a random UUID, so every later call returns the
     * same id.
     */
    public String getExploreRequestId() {
        String requestId = getString("requestId", null);
        if (requestId == null) {
            requestId = UUID.randomUUID().toString();
            setValue("requestId", requestId);
        }
        return requestId;
    }
    
    public List<ExploreParams.Grouping> getGroupings() {
        return groupings;
    }
    
    public static final String LOGGABLE_NAME_FOR_NULL = "'field name is null'";
    public static final String LOGGABLE_NAME_FOR_UNKNOWN = "'field name is unknown'";
    /**
     * Checks are made in order: null, then the target, then the candidates by index, then the
     * groupings by index, and the first match wins. For example, a name equal to candidates.get(1)
     * gives 'candidate 1'. Names that match neither the target nor a candidate need groupings to
     * be set.
     */
    public String getLoggableName(String name) {
        if (name == null) {
            return LOGGABLE_NAME_FOR_NULL;
        }
        if (name.equals(getString("target", null))) {
            return "'target'";
        }
        List<String> candidates = getStringList(EXPLORE_PARAMS_CANDIDATES, new ArrayList<>());
        for (int i = 0; i < candidates.size(); i++) {
            if (name.equals(candidates.get(i))) {
                return "'candidate " + i + "'";
            }
        }
        for (int i = 0; i < groupings.size(); i++) {
            if (name.equals(groupings.get(i).getId())) {
                return "'grouping " + i + "'";
            }
        }
        return LOGGABLE_NAME_FOR_UNKNOWN;
    }
    
    private void setIfPresentString(String key, JSONObject params) {
        setValue(key, JsonUtils.getOptionalString(params, key));
    }
}
