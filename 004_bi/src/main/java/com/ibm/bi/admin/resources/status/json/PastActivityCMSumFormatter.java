/*
 * Counts the activities in the "past" array by status and returns {"data": {...}} with one count
 * each for succeeded, failed, cancelled, terminated and purged. Any other status value is ignored.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

/*
 * { data : 
 * {
 * "succeeded" : x,
"failed": y,
"cancelled" : z,
"terminated"" : n
"purged" : m
}
 * 
 */

public class PastActivityCMSumFormatter implements IPipeline {

	private static final String SUCCEEDED = "succeeded";

	private static final String FAILED = "failed";

	private static final String CANCELLED = "cancelled";

	private static final String TERMINATED = "terminated";

	private static final String PURGED = "purged";
	private static final String STATUS = "status";
	private static final String DATA = "data";
	private static final String PAST = "past";


	@Override
	public JsonObject process(JsonObject pastActivities) throws IOException {
		
		try {
			JsonArray activities = pastActivities.getArray(PAST);
			int succeeded = 0;
			int failed = 0;
			int cancelled = 0;
			int terminated = 0;
			int purged = 0;
			
			for(int i =0; i< activities.size(); i++) {
				JsonObject activity = activities.getObject(i);
				String status = activity.getString(STATUS);
				// The match is exact and case-sensitive, and a null status makes the switch throw,
				// which is rethrown below as AdminException. For example, statuses succeeded,
				// failed, succeeded, Running give succeeded 2 and failed 1.
				switch(status) {
				   case SUCCEEDED:
					   succeeded ++;
				       break;
				   case FAILED:
					   failed++;
				       break;
				   case CANCELLED:
					   cancelled++;
				       break;
				   case TERMINATED:
					   terminated++;
				       break;
				   case PURGED:
					   purged++;
				       break;
				   default:
				       break;
				}
			}
			JsonObject data = new JsonObject();
			// All five keys are always written, with 0 for statuses that never occurred.
			data.put(SUCCEEDED, succeeded);
			data.put(FAILED, failed);
			data.put(CANCELLED, cancelled);
			data.put(TERMINATED, terminated);
			data.put(PURGED, purged);
			
			// The returned object replaces the input, so the activity details are not passed on.
			JsonObject resp = new JsonObject();
			resp.put(DATA, data);
			
			return resp;
		}  catch (Exception e) {
		    throw new AdminException(e);
		}
	}

	@Override
	public PipelineType getType() {
		return PipelineType.FORMATTER;
	}

}
