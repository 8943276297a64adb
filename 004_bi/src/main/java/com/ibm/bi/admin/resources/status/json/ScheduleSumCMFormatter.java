/*
 * Counts schedules as active or inactive from the text of their "active" field and returns the
 * StatusUtils summary object for those two counts.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.resources.status.utils.StatusUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

public class ScheduleSumCMFormatter implements IPipeline {

	@Override
	public JsonObject process(JsonObject inputJsonStr) throws IOException {
		try {
			JsonArray schedules = inputJsonStr.getArray("schedules");
			int inactive = 0, active = 0;
			for ( int i = 0; i < schedules.size(); i ++ ) {
				JsonObject schedule = schedules.getObject(i);
				String status = schedule.getString( "active" );
				// Only a case-insensitive "true" counts as active; any other value counts as
				// inactive, so the two counts add up to schedules.size().
				if ("true".equalsIgnoreCase(status)) {
					active++;
				} else {
					inactive++;
				}
			}

			return StatusUtils.genScheduleSumObject(active, inactive);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	@Override
	public PipelineType getType() {
		return PipelineType.FORMATTER;
	}

}
