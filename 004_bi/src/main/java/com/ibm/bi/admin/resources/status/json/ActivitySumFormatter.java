/*
 * Builds the summary view of an activities reply. It uses the same per-parameter summing as
 * ActivitiesFormatter but returns the parameters under "data" and omits status and event rows.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

/**
 * This class is used for formatting activities summary responses.
 */
public class ActivitySumFormatter implements IPipeline
{

    @Override
    public JsonObject process(JsonObject inputJson) throws IOException
    {
        JsonObject outputJson = new JsonObject();
        
        //add secondaryRequests
        JsonArray secondaryRequest = inputJson.getArray("secondaryRequests");
        outputJson.put("secondaryRequest", secondaryRequest);
        
        //add primaryRequest
        JsonObject primaryRequest = inputJson.getObject("primaryRequest");
        outputJson.put("primaryRequest", primaryRequest);
        
        //add data
        JsonArray details = inputJson.getArray("details");
        if (details != null && details.size() > 0)
        {
            // Only the last detail element is read; earlier elements are ignored here.
            JsonArray parameters = ((JsonObject)details.get(details.size()-1)).getArray("parameters");
            if (parameters != null)
            {
                for (int i = 0; i<parameters.size(); i++)
                {
                    JsonObject jsonObj = parameters.getObject(i);
                    JsonArray value = jsonObj.getArray("value");
                    int sum = 0;
                    if (value != null && value.size() > 0)
                    {
                        for (int j = 0; j<value.size(); j++)
                        {
                            String count = value.getObject(j).getString("display");
                            // Unlike ActivitiesFormatter, there is no null check. Every value
                            // entry needs a numeric display, or Integer.valueOf throws.
                            sum = sum + Integer.valueOf(count);
                        }
                    }
                    
                    if (sum == 0)
                        jsonObj.replace("value", new JsonArray());
                    
                    jsonObj.put("total", String.valueOf(sum));
                }
            }
            
            // "data" is set only when details is non-empty, and it is null when the last element
            // has no parameters.
            outputJson.put("data", parameters);
        }
            
        return outputJson;
    }

    @Override
    public PipelineType getType()
    {
        return PipelineType.FORMATTER;
    }

}
