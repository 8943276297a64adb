/*
 * Stand-in for the dispatcher: the events of the event management and monitor services. A run at a later time
 * (event management runAt) is an event that stays pending until it is cancelled; a run now (monitor run) is an
 * event that succeeds at once, its record (ID, status) the detail of the reply. A monitor specification that scopes
 * an event ID answers that event's record as its detail, or no detail for an event not known.
 */
package biservices.dispatcher;

import biservices.dispatcher.cm.CmFault;
import biservices.dispatcher.soap.Bus;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Events {

	private static final Pattern SCOPED_EVENT = Pattern.compile("<scope>\\s*<eventID>([^<]+)</eventID>");

	/** event ID -> status */
	private final Map<String, String> events = new ConcurrentHashMap<>();

	/** True for the operations answered here. */
	static boolean handles(String service, String operation) {
		return "eventManagementService".equals(service) ? "runAt".equals(operation) || "cancelEvent".equals(operation)
				: "run".equals(operation) || "runSpecification".equals(operation);
	}

	Object call(Bus.Call call) throws CmFault {
		switch (call.operation) {
		case "runAt":
			return newEvent("pending");
		case "cancelEvent":
			String eventID = (String) call.params.get("eventID");
			if (events.replace(eventID, "cancelled") == null) {
				throw new CmFault("eventNotFound", "The event " + eventID + " does not exist.");
			}
			return null;
		case "run":
			return reply(call, record(newEvent("succeeded")));
		default:
			Object specification = call.params.get("specification");
			Matcher scope = SCOPED_EVENT.matcher(specification instanceof Map ? String.valueOf(((Map<?, ?>) specification).get("value")) : "");
			return reply(call, scope.find() ? record(scope.group(1)) : null);
		}
	}

	/** The record of the event as a detail, or null for an event not known. */
	private JsonObject record(String eventID) {
		String status = events.get(eventID);
		return status == null ? null : new JsonObject().set("type", "asynchDetailEventRecord").set("eventID", eventID).set("status", status);
	}

	/** A new event with the status; its ID, 64 hexadecimal digits. */
	private String newEvent(String status) {
		String eventID = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").toUpperCase();
		events.put(eventID, status);
		return eventID;
	}

	/** The request completed: status complete, the request as primaryRequest, the detail if any. */
	private static JsonObject reply(Bus.Call call, JsonObject detail) {
		JsonObject primary = new JsonObject();
		if (call.params.get("objectPath") instanceof String) {
			primary.put("objectPath", call.params.get("objectPath"));
		}
		return new JsonObject().set("status", "complete").set("primaryRequest", primary)
				.set("details", detail == null ? new JsonArray() : new JsonArray(detail));
	}
}
