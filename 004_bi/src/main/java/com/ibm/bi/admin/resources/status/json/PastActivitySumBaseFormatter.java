/*
 * Turns a flat list of past activity records into a per-status summary for the formatters that
 * extend it. processSummary sorts each record into one of five buckets by its status text.
 * groupByHour then counts each bucket's records per clock hour of their requested execution time.
 * The result is {"data": [...]}, with one entry per status in a fixed order; each entry carries
 * its name, its record count as text and its hourly counts.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public abstract class PastActivitySumBaseFormatter {
	
	protected JsonObject processSummary(JsonArray histories) throws IOException {
		
		try {

			JsonArray succHistories = new JsonArray(); 
			JsonArray failedHistories = new JsonArray();
			JsonArray cancelledHistories = new JsonArray(); 
			JsonArray terminatedHistories = new JsonArray();
			JsonArray purgedHistories = new JsonArray();

			for (int i = 0; i < histories.size(); i++) {

				JsonObject historyItem = histories.getObject(i);
				String status = historyItem.getString("status");

				// Records whose status is not one of the five listed values fall through the
				// switch and are counted nowhere, so the five totals can add up to less than
				// histories.size().
				switch (status) {

				case "succeeded":
					succHistories.add(historyItem);
					break;
				case "failed":
					failedHistories.add(historyItem);
					break;
				case "cancelled":
					cancelledHistories.add(historyItem);
					break;
				case "terminated":
					terminatedHistories.add(historyItem);
					break;
				case "purged":
					purgedHistories.add(historyItem);
					break;
				}

			}

			// Each status is grouped separately, so the same hour can appear in several status
			// entries with different counts.
			JsonArray successGroupByHour = groupByHour(succHistories);
			JsonArray failedGroupByHour = groupByHour(failedHistories);
			JsonArray cancelledGroupByHour = groupByHour(cancelledHistories);
			JsonArray terminatedGroupByHour = groupByHour(terminatedHistories);
			JsonArray purgedGroupByHour = groupByHour(purgedHistories);

			JsonObject succOutput = new JsonObject();
			succOutput.put("name", "succeeded");
			// The total is stored as a string rather than a number, and it is the bucket size
			// before grouping.
			succOutput.put("total", String.valueOf(succHistories.size()));
			succOutput.put("value", successGroupByHour);

			JsonObject failOutput = new JsonObject();
			failOutput.put("name", "failed");
			failOutput.put("total", String.valueOf(failedHistories.size()));
			failOutput.put("value", failedGroupByHour);

			JsonObject cancelOutput = new JsonObject();
			cancelOutput.put("name", "cancelled");
			cancelOutput.put("total", String.valueOf(cancelledHistories.size()));
			cancelOutput.put("value", cancelledGroupByHour);

			JsonObject terminateOutput = new JsonObject();
			terminateOutput.put("name", "terminated");
			terminateOutput.put("total", String.valueOf(terminatedHistories.size()));
			terminateOutput.put("value", terminatedGroupByHour);

			JsonObject purgeOutput = new JsonObject();
			purgeOutput.put("name", "purged");
			purgeOutput.put("total", String.valueOf(purgedHistories.size()));
			purgeOutput.put("value", purgedGroupByHour);

			JsonArray dataArray = new JsonArray();
			dataArray.add(succOutput);
			dataArray.add(failOutput);
			dataArray.add(cancelOutput);
			dataArray.add(terminateOutput);
			dataArray.add(purgeOutput);

			JsonObject output = new JsonObject();
			output.put("data", dataArray);
			
			return  output;
			
		} catch (IOException e) {
			// IOException from the JSON calls is rethrown as JsonBridgeException, carrying the
			// whole input array as text plus the original message.
			throw new JsonBridgeException( histories.toString(), e.getMessage(), e	);
		}			
	}



	/**
	 * Counts records per UTC hour and returns them as objects of the form {"use": start-of-hour
	 * timestamp, "display": count as text}, sorted by "use".
	 */
	private JsonArray groupByHour(final JsonArray pastActivities) throws IOException {
		JsonArray output = new JsonArray();

		// Long: hour (milliseconds since epoch / total milliseconds of one hour)
		// Integer: no of set
		HashMap<Long, Integer> hourMapping = new HashMap<Long, Integer>();

		// String: date string with time zeroed
		// Integer: no of set
		HashMap<String, Integer> hourStrMapping = new HashMap<String, Integer>();

		String dateTimePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

		for (int i = 0; i < pastActivities.size(); i++) {
			JsonObject item = pastActivities.getObject(i);
			String requestExeTime = item.getString("requestedExecutionTime");
			Date oDate = Utils.parseDateTime( requestExeTime );
			// Integer division floors the epoch milliseconds to an hour index: 7,200,000 and
			// 10,799,999 ms both give 2, so they share one bucket.
			Long hour = oDate.getTime() / 3600000;
			if (hourMapping.containsKey(hour)) {
				Integer count = hourMapping.get(hour);
				count++;
				hourMapping.put(hour, count);
			} else {
				hourMapping.put(hour, 1);
			}
		}

		// turn each hour bucket back into a timestamp at the start of that hour
		SimpleDateFormat oDateFormat = new SimpleDateFormat(dateTimePattern);
		// The pattern ends in a literal 'Z', so the zone is fixed to UTC to make the printed time
		// match it.
		oDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (Long hour : hourMapping.keySet()) {
			// Multiplying back gives the first millisecond of the hour; for example, index 2
			// becomes 7,200,000 ms, which prints with minutes, seconds and milliseconds at zero.
			Long ms = hour * 60 * 60 * 1000;
			Date date = new Date(ms);

			hourStrMapping.put(oDateFormat.format(date), hourMapping.get(hour));

			JsonObject item = new JsonObject();
			item.put("use", oDateFormat.format(date));
			item.put("display", String.valueOf(hourMapping.get(hour)));
			output.add(item);
		}


		// HashMap keys come back in no set order, hence the sort; an empty array is returned as
		// is, without calling the sorter.
		if ( output.isEmpty() ) {
			return output;
		}


		return Utils.sortJsonArrayByDate(output, "use");


	}

}
