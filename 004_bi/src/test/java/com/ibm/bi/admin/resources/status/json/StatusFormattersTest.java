package com.ibm.bi.admin.resources.status.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

/** The formatters that shape the index's search results of the activities and schedules (first stack). */
class StatusFormattersTest {

    @Test
    void pastActivitiesAreCountedByTheirHourInUtcWhateverTheServersZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            JsonArray results = new JsonArray(new JsonObject().set("status", "failed").set("requestedExecutionTime", "2026-01-05T11:20:00.000Z"));
            JsonObject summary = new PastActivitySumSFormatter().process(new JsonObject().set("results", results));
            JsonObject failed = summary.getArray("data").getObject(1);
            assertEquals("2026-01-05T11:00:00.000Z", failed.getArray("value").getObject(0).getString("use"), summary.toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void aScheduleWithoutAncestorsIsListedAndCounted() throws Exception {
        JsonArray results = new JsonArray(new JsonObject().set("id", "s1").set("active", "true"));
        JsonObject formatted = new ScheduleSearchFormatter().process(new JsonObject().set("results", results).set("subscriptions", new JsonArray()));
        assertEquals(1, formatted.getArray("schedules").size(), formatted.toString());
        assertEquals("Unavailable", formatted.getArray("schedules").getObject(0).getString("path"));
        assertEquals("enabled", formatted.getArray("schedules").getObject(0).getString("status"));
    }
}
