/*
 * Creates an ExploreContext from request JSON by loading the base data-context properties first
 * and then mixing in the explore parameters. The static helpers turn the groupings array into
 * Grouping objects. Each Grouping has an id and a list of Groups, and each Group has an id and
 * member names.
 */
package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.service.PredictContextFactory;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

public class ExploreContextFactory implements PredictContextFactory {

    public static final String REQUESTID = "requestId";
    public static final String VERSION = "version";
    public static final String LOCALE = "locale";
    public static final String TARGET = "target";
    public static final String CANDIDATES = "candidates";
    public static final String GROUPINGS = "groupings";
    public static final String ID = "id";
    public static final String GROUPS = "groups";
    public static final String MEMBERS = "members";
    public static final String MAX_RELATIONSHIPS = "maxRelationships";
    public static final String MIN_STRENGTH = "minStrength";
    public static final String REQUESTED_ITEM_COUNT = "requestedItemCount";

    @Override
    public ExploreContext make(JSONObject parameters) {
        ExploreContext context = new ExploreContext();
        context.loadDataContextProperties(parameters);
        // mixin runs after the base properties are parsed, so its setValue calls come last.
        context.mixin(parameters);
        return context;
    }
    
    /**
     * Keeps the array order, which the grouping indexes in ExploreContext.getLoggableName follow.
     * Each entry must be an object with an id and a groups array.
     */
    public static List<ExploreParams.Grouping> getGroupings(JSONObject obj) {
        JSONArray array = JsonUtils.getRequiredJSONArray(obj, GROUPINGS);
        int n = array.length();
        List<ExploreParams.Grouping> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            JSONObject entry = JsonUtils.getRequiredJSONObject(array, i, GROUPINGS);
            String id = JsonUtils.getRequiredString(entry, ID);
            List<ExploreParams.Group> groups = getGroups(entry);
            result.add(new ExploreParams.Grouping(id, groups));
        }
        return result;
    }
    
    public static List<ExploreParams.Group> getGroups(JSONObject obj) {
        JSONArray array = JsonUtils.getRequiredJSONArray(obj, GROUPS);
        int n = array.length();
        List<ExploreParams.Group> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            JSONObject entry = JsonUtils.getRequiredJSONObject(array, i, GROUPS);
            String id = JsonUtils.getRequiredString(entry, ID);
            // Members are read with getStringArray rather than a required getter, unlike the id.
            List<String> members = JsonUtils.getStringArray(entry, MEMBERS);
            result.add(new ExploreParams.Group(id, members));
        }
        return result;
    }

}
