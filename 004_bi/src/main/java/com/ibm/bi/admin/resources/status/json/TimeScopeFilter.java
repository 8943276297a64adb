/*
 * Keeps the result entries whose date field, named by dateItem, lies strictly between a start time
 * and an end time. It rewrites "results" and "totalResults" on the input object and returns that
 * same object. The two-argument constructor leaves the end empty, which makes the window end at
 * the moment process runs.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.util.Date;

public class TimeScopeFilter implements IPipeline {
    
    private String dateItem;
    private String startTime;
    private String endTime;
    
    public TimeScopeFilter(String dateItem, String startTime, String endTime) {
        this.dateItem = dateItem;
        this.startTime = startTime;
        this.endTime = endTime;
    }
    
    public TimeScopeFilter(String dateItem, String startTime) {
        this.dateItem = dateItem;
        this.startTime = startTime;
        endTime = "";
    }
    
    @Override
    public JsonObject process(JsonObject item) throws IOException {
        Date start = com.ibm.bi.admin.core.utils.Utils.parseDateTime(startTime);
        // An empty endTime means "now", taken again on every call, so the same filter can keep
        // more entries later.
        Date end = "".equals(endTime) ? new Date() : com.ibm.bi.admin.core.utils.Utils.parseDateTime(endTime);
        JsonArray outpout = new JsonArray();
        JsonArray results = item.getArray("results");
        if (results != null) {
            for (int i = 0; i < results.size(); i++) {
                JsonObject dataItem = results.getObject(i);
                
                String itemTime = dataItem.getString(dateItem);
                // Entries without the date field are dropped rather than kept.
                if (itemTime != null) {
                    Date oDate = com.ibm.bi.admin.core.utils.Utils.parseDateTime(itemTime);
                    // Both bounds are exclusive: an entry stamped exactly at start or exactly at
                    // end is removed.
                    if (oDate.before(end) && oDate.after(start)) {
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
