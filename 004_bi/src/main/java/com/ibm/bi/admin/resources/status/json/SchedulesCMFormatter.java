/*
 * Flattens content store schedule records into output rows and fills in readable owner and parent
 * names from a second, batched query. The first pass collects distinct owner search paths, which
 * are credential paths with the credential node removed, and distinct parent search paths. One
 * request per path is built through biBus.contentManager, and all of them are sent together with
 * queryMultiple. The replies fill a map from search path to defaultName. The second pass builds
 * one row per schedule from that map, using "Unavailable" when a name or field can't be found. Any
 * exception is rethrown wrapped in AdminException.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * formatter for content store
 */

public class SchedulesCMFormatter implements IPipeline {
    
    /**
     * Every name lookup asks for defaultName and searchPath; the returned searchPath is the key
     * under which the name is stored.
     */
    private static final JsonArray PROP_ARRAY_FOR_DEFAULT_NAME = new JsonArray(new Object[] { "defaultName", "searchPath"});
    
    /**
     * Supplies the contentManager for both the request building and the batched query; it is set
     * once in the constructor.
     */
    private BiBus biBus;
    
    public SchedulesCMFormatter(BiBus biBus){
        this.biBus = biBus;
    }
    
    @Override
    public PipelineType getType() {
        return PipelineType.FORMATTER; 
    }

    @SuppressWarnings("unchecked")
    @Override
    public JsonObject process(JsonObject jsonInput) throws IOException {
        
        try {
            //This part is for the 2nd request looking for owner and parent names
            JsonArray schedules = jsonInput.getArray("schedules");

            // Holds the request maps returned by queryRequest so they can be sent in a single
            // queryMultiple call.
            List requests = new ArrayList();//List with <Map> containing request properties
            // The sets keep each path once, so ten schedules with the same owner cause one owner
            // lookup.
            Set<String> ownerSearchPathSet = new HashSet<String>();//set stores owner's search path
            Set<String> parentSearchPathSet = new HashSet<String>();
            Map<String, String> searchPathDefaultNameMap = new HashMap<String, String>();//<searchPath, defaultName> pairs from the 2nd request
            
            for (int i = 0; i < schedules.size(); i++){
                JsonObject item = (JsonObject) schedules.get(i);
                //get owner's searchPath
                JsonArray credentials = item.getArray("credential");
                if (credentials != null && credentials.size() > 0) {
                    JsonObject credential = (JsonObject) credentials.get(0);
                    String searchPath = credential.getString("searchPath");
                    // Only credential paths that contain the credential node are kept. Removing
                    // the node turns "P/credential[@name='Credential']" into P, the owner's own
                    // path.
                    if (searchPath != null && searchPath.contains("/credential[@name='Credential']")) {
                        //remove the "credential node"
                        searchPath = searchPath.replace("/credential[@name='Credential']", "");
                        ownerSearchPathSet.add(searchPath);
                    }
                }
                //get parent's searchPath
                JsonArray parents = item.getArray("parent");
                if (parents != null && parents.size() > 0) {
                    JsonObject parent = (JsonObject) parents.get(0);
                    String searchPath = parent.getString("searchPath");
                    parentSearchPathSet.add(searchPath);
                }
            }
            
            if(!ownerSearchPathSet.isEmpty()){
                for(String searchPath : ownerSearchPathSet){
                    // Owner and parent requests go into the same list, and their answers later
                    // share one map.
                    Map ownerName = biBus.contentManager.queryRequest(searchPath, PROP_ARRAY_FOR_DEFAULT_NAME, null, null);
                    requests.add(ownerName);
                }
            }
            if(!parentSearchPathSet.isEmpty()){
                for(String searchPath : parentSearchPathSet){
                    Map scheduleName = biBus.contentManager.queryRequest(searchPath, PROP_ARRAY_FOR_DEFAULT_NAME, null, null);
                    requests.add(scheduleName);
                }
            }
            
            if(!requests.isEmpty()){
                List<JsonObject> reply = biBus.contentManager.queryMultiple(requests);
                for(JsonObject obj : reply){
                    JsonArray reponse = obj.getArray("queryResult");
                    if (reponse != null && reponse.size() > 0) {
                        // Only the first queryResult entry of each reply is used. A reply with no
                        // entries adds nothing, so that path later shows "Unavailable".
                        searchPathDefaultNameMap.put(reponse.getObject(0).getString("searchPath"), reponse.getObject(0).getString("defaultName"));
                    }
                }
            }
             
            // This part is to do the actual formatting for the output
            ArrayList<JsonObject> outputList = new ArrayList<JsonObject>();
            
            for (int i = 0; i < schedules.size(); i++)          // THIS IS A JSON FORMATTER
            {
                JsonObject schedule = schedules.getObject(i);
                // row
                JsonObject output = new JsonObject(); 
                output.put("modificationTime", schedule.get("modificationTime"));
                // "enabled" is used only when the boolean "active" is true; otherwise the row
                // reads "disabled".
                String outputStatus = "disabled";
                if (schedule.getBoolean("active")){
                    outputStatus = "enabled";
                }
                output.put("status",outputStatus);
                output.put("priority", schedule.get("priority"));
                output.put("id", schedule.get("id"));

                // tenantID is copied only when present, so rows for schedules without it have no
                // tenantID key.
                if (schedule.containsKey("tenantID"))
                    output.put("tenantID", schedule.get("tenantID"));

                // now look at the complex types
                // parent
                JsonArray parent = schedule.getArray("parent");
                if (parent != null && parent.size() > 0){
                    //use the defaultName found from the 2nd request
                    String searchPath = parent.getObject(0).getString("searchPath");
                    // The parent name comes from the second query; a path that got no reply shows
                    // "Unavailable", while "type" is still copied from the parent record.
                    String defaultName = (searchPathDefaultNameMap.containsKey(searchPath)?searchPathDefaultNameMap.get(searchPath):"Unavailable");
                    // get the type
                    String type = parent.getObject(0).getString("type");
                    output.put("type", type);
                    // get the defaultName
                    output.put("defaultName", defaultName);
                }
                else {
                    // to avoid having the fields missing
                    output.put("type", "Unavailable");
                    output.put("defaultName", "Unavailable");
                }
                
                // ancestors
                JsonArray ancestors = schedule.getArray("ancestors");
                if (ancestors != null && ancestors.size() > 0){
                    // The readable path is built from the whole ancestors array by
                    // Utils.getItemDisplayPath.
                    String displayPath = com.ibm.bi.admin.core.utils.Utils.getItemDisplayPath(ancestors);
                    output.put("path", displayPath);
                }
                else {
                    output.put("path", "Unavailable");
                }
                // look at credential
                JsonArray credential = schedule.getArray("credential");
                if (credential != null && credential.size() > 0) {
                    String searchPath = credential.getObject(0).getString("searchPath");               
                    // The same stripping as in the first pass, so the key matches the one used for
                    // the lookup. A path without the node was never queried, so it finds a name
                    // only if a parent has the same path.
                    if (searchPath != null && searchPath.contains("/credential[@name='Credential']")) {
                        searchPath = searchPath.replace("/credential[@name='Credential']", "");
                    }
                    String defaultName = (searchPathDefaultNameMap.containsKey(searchPath)?searchPathDefaultNameMap.get(searchPath):"Unavailable");
                    output.put("scheduledBy", defaultName);
                }
                else {
                    output.put("scheduledBy", "Unavailable");
                }

                outputList.add(output);
            }
            
            searchPathDefaultNameMap.clear();
            ownerSearchPathSet.clear();
            parentSearchPathSet.clear();
            
            JsonObject retVal = new JsonObject(); 
            // The result holds only the built rows under "schedules"; other keys of the input are
            // not carried over.
            retVal.put("schedules", outputList);
            return retVal;
                
        }
        catch (Exception e){
            // Failures of any kind, including a missing "schedules" array, come out as
            // AdminException.
            throw new AdminException(e);
        }
    }
    
}
