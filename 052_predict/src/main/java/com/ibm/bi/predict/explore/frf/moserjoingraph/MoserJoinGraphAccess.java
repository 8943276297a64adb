/*
 * Supplies the table characteristics for a module, taking them from a temp module given as a JSON
 * string in the context parameter "frf.params.tempModule" and otherwise from the join graph
 * service. build tries getFromTempModule first. That step yields nothing when the parameter is
 * absent or unparsable, or when the module uses a package and a target is one of its calculations.
 * It also yields nothing when table parsing fails. Only then is the join graph fetched for
 * context.getModuleIdToUse() and parsed. Each path reports which source it used through the
 * diagnostics consumer.
 */
package com.ibm.bi.predict.explore.frf.moserjoingraph;

import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.joingraph.JoinGraphParser;
import com.ibm.bi.predict.explore.frf.joingraph.JoinGraphService;
import com.ibm.bi.predict.explore.frf.moser.ContentService;
import com.ibm.bi.predict.explore.frf.moser.module.MoserTableParser;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class MoserJoinGraphAccess 
{
    private static final Logger LOGGER = PredictLoggerFactory.getLogger(MoserJoinGraphAccess.class);
    
    private final FRFContext context;
    private final Consumer<String> diagnostics;
    private final ContentService contentService;
    private final JoinGraphService joingraphService;

    /**
     * Builds both services from the context's HTTP context.
     */
    public MoserJoinGraphAccess(final FRFContext context, final Consumer<String> diagnostics) 
    {
        this(context, diagnostics, 
             new ContentService(context.getHttpContext()), 
             new JoinGraphService(context.getHttpContext()));
    }
    
    /**
     * Package-private so that the content and join graph services can be supplied directly.
     */
    MoserJoinGraphAccess(final FRFContext context, final Consumer<String> diagnostics, 
                         final ContentService contentService, final JoinGraphService joingraphService) 
    {
        this.context = context;
        this.diagnostics = diagnostics;
        this.contentService = contentService;
        this.joingraphService = joingraphService;
    }
    public List<TableCharacteristics> build(ExecutorService executor) throws Exception
    {
        final Optional<List<TableCharacteristics>> moduleTables 
            = getFromTempModule(executor);
        // A usable temp module always wins, and the join graph service is then never called.
        if(moduleTables.isPresent()){       
            diagnostics.accept("MoserJoinGraphAccess:  Using the tempModule");
            return moduleTables.get();
        }

        // Any Throwable from fetching or parsing the join graph is written to diagnostics with its
        // class and message, then rethrown unchanged.
        try{
            final JSONObject json = joingraphService.joinGraph(context.getModuleIdToUse());
            final Map<String, TableCharacteristics> tables = JoinGraphParser.parseJoinGraph(json, context.isFMPackage());
            diagnostics.accept("MoserJoinGraphAccess:  Using joingraph");
            // The result is a new list of the parsed map's values, in the map's value iteration
            // order.
            return new ArrayList<>(tables.values());
        }catch(Throwable e){
            diagnostics.accept("MoserJoinGraphAccess error: " + e.getClass() + ": " + e.getMessage());
            throw e;
        }
        
    }   
    /**
     * Never throws: every failure becomes an empty Optional, so build falls back to the join graph
     * instead of failing.
     */
    private Optional<List<TableCharacteristics>> getFromTempModule(ExecutorService executor)
    {
        final String tempModuleS = context.getString("frf.params.tempModule", null);
        if (tempModuleS == null) {
            return Optional.empty();
        }

        JSONObject json;
        try {
            // If the string parses to something other than a JSON object, the cast throws
            // ClassCastException, which the catch below also turns into an empty result.
            json = (JSONObject)JSON.parse(tempModuleS);
        }
        catch (Exception e) {
            LOGGER.debug("Unable to parse tempModule string", e);
            return Optional.empty();
        }
        
        if (shouldUseJoingraph(json)) {
            return Optional.empty();
        }

        try {
            // The executor and content service are handed to MoserTableParser, which builds the
            // tables from the module JSON.
            List<TableCharacteristics> tables = new MoserTableParser(context, diagnostics).build(executor, contentService, json);
            return Optional.of(tables);
        }
        catch (Exception e) {
            LOGGER.debug("Unable to create tables from temp module", e);
            return Optional.empty();
        }
    }    
    private boolean shouldUseJoingraph(final JSONObject json)
    {
        // Use the joingraph when the temp module uses a package and one of the
        // targets is a calculation of the temp module; also when the check fails.
        try {
            return isPackage(json) && hasTargetInCalculations(json);
        }
        catch (Exception e) {
            return true;
        }
    }
    /**
     * A missing "useSpec" counts as no package. Entries without "type" are skipped, and the first
     * entry whose type equals "package" ignoring case returns true.
     */
    private boolean isPackage(final JSONObject json) throws JSONException
    {
        if (!json.containsKey("useSpec")) {
            return false;
        }
        
        // A "useSpec" that is not an array throws JSONException here, which makes
        // shouldUseJoingraph return true.
        JSONArray useSpec = json.getJSONArray("useSpec");
        for (int i = 0; i < useSpec.size(); ++i) {
            JSONObject o = useSpec.getJSONObject(i);
            if (o.containsKey("type") && "package".equalsIgnoreCase(o.getString("type"))) {
                return true;
            }
        }
        
        return false;
    }
    private boolean hasTargetInCalculations(final JSONObject json) throws JSONException
    {
        if (!json.containsKey("calculation")) {
            return false;
        }
            
        // Targets default to an empty list, so without targets no calculation matches. Matching is
        // exact string equality against each calculation's "idForExpression".
        List<String> targets = context.getStringList("frf.params.targets", new ArrayList<String>());
        JSONArray calcs = json.getJSONArray("calculation");
        for (int i = 0; i < calcs.size(); ++i) {
            JSONObject o = calcs.getJSONObject(i);
            if (o.containsKey("idForExpression") && targets.contains(o.getString("idForExpression"))) {
                return true;
            }
        }
        
        return false;
    }
}
