/*
 * Keeps only the result entries whose last ancestor has a "type" equal to the task type passed to
 * the constructor. The input object is changed in place: "results" becomes the kept entries and
 * "totalResults" their count. Entries without ancestors are dropped. A missing or empty "results"
 * array leaves an empty array and a total of 0.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

public class TaskTypeFilter implements IPipeline {
    
    private String taskType;

    public TaskTypeFilter(String taskType) {
        this.taskType = taskType;
    }
    
    @Override
    public JsonObject process(JsonObject item) throws IOException {
        JsonArray outpout = new JsonArray();
        JsonArray results = item.getArray("results");
        
        if (results != null && results.size() > 0) { 
            for (int i = 0; i < results.size(); i++) {
                JsonObject dataItem = results.getObject(i);            

                // check the task type
                JsonArray ancestors = dataItem.getArray("ancestors");
                if (ancestors != null && ancestors.size() > 0) {
                    JsonObject parent = ancestors.getObject(ancestors.size() - 1);
                    String targetType = parent.getString("type");
                    // The comparison is exact and case sensitive, and an ancestor with no "type"
                    // never matches.
                    if (taskType.equals(targetType)) { 
                        outpout.add(dataItem);
                    }
                }
            }
        }
        item.replace("results", outpout);
        item.replace("totalResults", outpout.size());
        
        return item;
    }

    @Override
    public PipelineType getType() {
        return PipelineType.FILTER;
    }

}
