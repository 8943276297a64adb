/*
 * Counts schedules as active or inactive, and within each group by priority, then hands the totals
 * to StatusUtils to build the summary object.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.resources.status.utils.StatusUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

public class SchedulePrioritySumFormatter implements IPipeline {

	@Override
	public JsonObject process(JsonObject inputJsonStr) throws IOException {
		try {
			JsonArray schedules = inputJsonStr.getArray("schedules");
			int inactive = 0, active = 0;
			// Five slots for priorities 1 to 5: priority 3 increments index 2. A priority outside
			// 1..5 raises ArrayIndexOutOfBoundsException, which the IOException catch below does
			// not wrap.
			int[] activePriorities = new int[] { 0, 0, 0, 0, 0 };
			int[] inactivePriorities = new int[] { 0, 0, 0, 0, 0 };
			for ( int i = 0; i < schedules.size(); i ++ ) {
				JsonObject schedule = schedules.getObject(i);
				// toIntExact throws ArithmeticException if the long does not fit in an int.
				int priority = Math.toIntExact( schedule.getLong("priority") );
				Boolean status = schedule.getBoolean("active");
				if (status) {
					active++;
					activePriorities[priority - 1]++;
				} else {
					inactive++;
					inactivePriorities[priority - 1]++;
				}
			}

			return StatusUtils.createSchedulePrioritySummaryObject( active, inactive, activePriorities, inactivePriorities );
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	@Override
	public PipelineType getType() {
		return  PipelineType.FORMATTER;
	}

}
