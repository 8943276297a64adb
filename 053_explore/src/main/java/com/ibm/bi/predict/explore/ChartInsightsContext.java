/*
 * Holds the settings one chart-insight run reads. Roles and types per data item id live in two
 * private maps. The smart-annotation, reaggregation and module settings are stored as values in
 * the Context base under the string keys below. The insight tree and the smarts service are kept
 * in plain fields. Every setter returns this, so a context can be built in one chained expression.
 */
package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.thirdparty.smarts.SmartsService;
import com.ibm.bi.predict.types.DataItemType;
import com.ibm.bi.predict.types.RoleType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONObject;

public class ChartInsightsContext extends Context {

    /**
     * Whether to perform smart annotations
     */
    public static final String DO_SMART_ANNOTATIONS = "insights-config.do_smart_annotations";
    /**
     * Whether to perform re-aggregation
     */
    public static final String DO_REAGGREGATION = "insights-config.do_reaggregation";

    /**
     * The external module ID (for module insights)
     */
    public static final String MODULE_ID = "moduleId";
    /**
     * Whether a module was created with shaped data
     */
    public static final String SHAPED_MODULE = "shapedModule";
    /**
     * The temporary external module ID (for module insights)
     */
    public static final String TEMP_MODULE = "tempModule";
    
    /**
     * The smarts service to use for Smart Annotations.
     */
    private SmartsService smartsService;
    
    /**
     * Only ids with a role appear in keySet, and getRole falls back to OTHER for ids missing from
     * this map.
     */
    private final Map<String, RoleType> roleMap = new HashMap<>();
    private final Map<String, DataItemType> typesMap = new HashMap<>();

    /**
     * The insight tree
     */
    private JSONObject tree = null;

    /**
     * The contents are copied rather than the argument kept, so later changes to the caller's map
     * do not reach the context. A null map throws NullPointerException from putAll.
     */
    public ChartInsightsContext setRoles(Map<String, RoleType> roleMap) {
        this.roleMap.clear();
        this.roleMap.putAll(roleMap);
        return this;
    }

    public ChartInsightsContext setTypes(Map<String, DataItemType> typesMap) {
        this.typesMap.clear();
        this.typesMap.putAll(typesMap);
        return this;
    }

    /**
     * Returns the live key view of the role map, holding only ids that have a role, not ids that
     * only have a type.
     */
    public Set<String> keySet() {
        return roleMap.keySet();
    }

    public boolean hasRole(String dataItemId) {
        return roleMap.containsKey(dataItemId);
    }

    /**
     * An id with no role and an id mapped to OTHER both return OTHER; use hasRole to tell them
     * apart.
     */
    public RoleType getRole(String dataItemId) {
        return roleMap.getOrDefault(dataItemId, RoleType.OTHER);
    }
    
    /**
     * Returns null for an id with no type, which covers every id when the factory stored an empty
     * types map.
     */
    public DataItemType getType(String dataItemId) {
    	return typesMap.getOrDefault(dataItemId, null);
    }

    public ChartInsightsContext doSmartAnnotations(boolean doSmartAnnotations) {
        setValue(DO_SMART_ANNOTATIONS, doSmartAnnotations);
        return this;
    }

    /**
     * @return whether smart annotations are on. Defaults to true.
     */
    public boolean doSmartAnnotations() {
    	return getBoolean(DO_SMART_ANNOTATIONS , true);
    }

    public ChartInsightsContext doReaggregation(boolean doReaggregation) {
        setValue(DO_REAGGREGATION, doReaggregation);
        return this;
    }

    /**
     * @return whether reaggregation is on. Defaults to true.
     */
    public boolean doReaggregation() {
    	return getBoolean(DO_REAGGREGATION, true);
    }

    /**
     * The tree lives in a field rather than in the Context values. ChartInsightService uses it
     * only when a request has no data access provider.
     */
    public ChartInsightsContext setTree(JSONObject tree) {
        this.tree = tree;
        return this;
    }

    public JSONObject getTree() {
        return tree;
    }
    
    public ChartInsightsContext setModuleId(String moduleId) {
        setValue(MODULE_ID, moduleId);
        return this;
    }
    
    public String getModuleId() {
    	return getString(MODULE_ID, null);
    }
    
    public ChartInsightsContext setTempModule(String module) {
        setValue(TEMP_MODULE, module);
        return this;
    }
    
    public String getTempModule() {
        return getString(TEMP_MODULE, null);
    }
    
    public ChartInsightsContext setSmartsService(SmartsService smartsService) {
    	this.smartsService = smartsService;
    	return this;
    }
    
    public SmartsService getSmartsService() {
    	return this.smartsService;
    }
    
    public ChartInsightsContext setShapedModule(boolean shapedModule) {
    	setValue(SHAPED_MODULE, shapedModule);
    	return this;
    }
    
    /**
     * Returns false when the flag was never set.
     */
    public Boolean getShapedModule() {
    	return getBoolean(SHAPED_MODULE, false);
    }
}
