/*
 * Checks how ExecutionsResponse reads a monitor reply: the entries of its details array supply the
 * event id, status and history, primaryRequest is left out, and a reply without details is read as
 * it stands.
 */
package com.ibm.bi.platform.scheduling.models.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.junit.jupiter.api.Test;

class ExecutionsResponseTest {

	/**
	 * Wraps the given details in a complete reply with an empty primaryRequest, the shape both
	 * detail tests vary.
	 */
	private static JsonObject reply(JsonObject... details) {
		return new JsonObject().set("status", "complete").set("primaryRequest", new JsonObject()).set("details", new JsonArray((Object[]) details));
	}

	@Test
	void aMonitorReplyGivesTheEventAndItsHistoryFromItsDetails() {
		JsonArray history = new JsonArray(new JsonObject().set("status", "succeeded"));
		ExecutionsResponse response = new ExecutionsResponse(reply(new JsonObject().set("type", "asynchDetailReportStatus").set("status", "x"),
				new JsonObject().set("eventID", "E1").set("status", "pending"), new JsonObject().set("history", history)));
		assertEquals("E1", response.getEventId());
		// The pending status from the details wins over both the top-level complete and the type
		// entry's x.
		assertEquals("pending", response.getString("status"));
		assertEquals(history, response.getArray("history"));
		assertNull(response.get("primaryRequest"));
	}

	@Test
	void withoutAnEventInItsDetailsTheExecutionIsComplete() {
		ExecutionsResponse response = new ExecutionsResponse(reply(new JsonObject().set("type", "asynchDetailReportStatus")));
		// With only the type entry, the response reduces to the top-level status alone.
		assertEquals(new JsonObject().set("status", "complete"), response);
		assertNull(response.getEventId());
	}

	@Test
	void aReplyWithoutDetailsIsTakenAsItIs() {
		// event management runAt: {"eventID": ...}
		assertEquals("E2", new ExecutionsResponse(new JsonObject().set("eventID", "E2")).getEventId());
	}
}
