/*
 * Reshapes a raw activities query reply into the client layout. It copies secondaryRequests,
 * primaryRequest and status, then splits "details" into a trailing summary element and the event
 * rows before it. For the summary, the "display" counts in each parameter's "value" array are
 * added into a string "total". Each earlier detail becomes a flat activity with IDs, priority,
 * status, runnable fields, a readable ancestor path and the user's name.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for formatting activities responses.
 */
public class ActivitiesFormatter implements IPipeline
{

    private static final Logger logger = LoggerFactory.getLogger(ActivitiesFormatter.class);
    
    @Override
    public JsonObject process(JsonObject inputJson) throws IOException
    {
        JsonObject outputJson = new JsonObject();
        
        //add secondaryRequests
        JsonArray secondaryRequest = inputJson.getArray("secondaryRequests");
        // The input key "secondaryRequests" is renamed to the singular "secondaryRequest" in the
        // output.
        outputJson.put("secondaryRequest", secondaryRequest);
        
        //add primaryRequest
        JsonObject primaryRequest = inputJson.getObject("primaryRequest");
        outputJson.put("primaryRequest", primaryRequest);
        
        //add status
        String status = inputJson.getString("status");
        outputJson.put("status", status);
        
        //add details
        JsonArray details = inputJson.getArray("details");
        // The last element of details is the summary record that holds "parameters"; every earlier
        // element is an event.
        if (details != null && details.size() > 0)
        {
            JsonArray parameters = ((JsonObject)details.get(details.size()-1)).getArray("parameters");
            if (parameters != null)
            {
                for (int i = 0; i<parameters.size(); i++)
                {
                    JsonObject jsonObj = parameters.getObject(i);
                    JsonArray value = jsonObj.getArray("value");
                    // The sum is computed per parameter. For example, displays "3" and "5" give
                    // total "8".
                    int sum = 0;
                    if (value != null && value.size() > 0)
                    {
                        for (int j = 0; j<value.size(); j++)
                        {
                            String count = value.getObject(j).getString("display");
                            // Entries without a display are skipped; a display that is not an
                            // integer throws NumberFormatException.
                            if (count != null)
                            sum = sum + Integer.valueOf(count);
                        }
                    }
                    
                    // A zero total swaps the value list for an empty array. For example, displays
                    // "0" and "0" leave value [] and total "0".
                    if (sum == 0)
                        jsonObj.replace("value", new JsonArray());
                    
                    // The total is written as a string, not a number, and the parameter objects
                    // are changed in place.
                    jsonObj.put("total", String.valueOf(sum));
                
                    //add the summary object to output json
                    outputJson.put("summary", parameters);
                }
            }
         
            //add the activities array to output json
            JsonArray activties = new JsonArray(); 
            // Stops before the last element, because that element holds the summary rather than an
            // event.
            for (int i = 0; i<details.size()-1; i++)
            {
                JsonObject event  = (JsonObject)details.get(i);
                JsonObject activity = new JsonObject();
                // Optional fields are copied only when present, so the output has no null entries
                // for them.
                if (event.containsKey("requestedStartTime"))
                    activity.put("requestedStartTime", event.getString("requestedStartTime"));
                activity.put("eventID", event.getString("eventID"));
                if (event.containsKey("tenantID"))
                    activity.put("tenantID", event.getString("tenantID"));
                JsonArray runnable = event.getArray("runnable");
                if (runnable != null && runnable.size()>0)
                {
                    logger.debug("runnable " + runnable.toString());
                    // Only the first runnable entry is used for id, type, defaultName and path.
                    JsonObject runnableObj = runnable.getObject(0);
                    activity.put("id", runnableObj.getString("id"));
                    activity.put("type", runnableObj.getString("type"));
                    activity.put("defaultName", runnableObj.getString("defaultName"));
                    JsonArray ancestors = runnableObj.getArray("ancestors");
                    
                    activity.put("ancestors", ancestors);
                    //format the path when ancestors availabele
                    if (ancestors != null)
                    {
                        //format the path
                        StringBuilder path = new StringBuilder();
                        
                        // Joins the ancestors' default names with " > ". For example, ancestors
                        // named "Team content" and "Sales" give "Team content > Sales".
                        for (int j = 0; j<ancestors.size(); j++)
                        {
                            path.append(ancestors.getObject(j).getString("defaultName"));
                            if (j != ancestors.size() - 1)
                                path.append(" > ");
                        }
                        activity.put("path", path.toString());
                    }
                    else
                    {
                        activity.put("path", "Unknown");
                    }
                }
                else
                {
                    // Without a runnable, the activity has no id, type, defaultName, ancestors or
                    // path keys.
                    logger.info("Cannot find the runnable object");
                }
                activity.put("priority", event.getLong("priority"));
                activity.put("status", event.getString("status"));
                
                JsonArray user = event.getArray("user");
                // Only the first user entry supplies the name; with none, the placeholder
                // "Unavailable" is used.
                if (user != null && user.size()>0)
                    activity.put("userDefaultName", ((JsonObject)user.get(0)).getString("defaultName"));
                else
                {
                    logger.info("Cannot find the user objectArray");
                    activity.put("userDefaultName", "Unavailable");
                }
                activties.add(activity);
            }
            outputJson.put("activities", activties);

        }
        return outputJson;
    }

    @Override
    public PipelineType getType()
    {
        return PipelineType.FORMATTER;
    }
}
