/*
 * Stand-in for the dispatcher: the events of the event management and monitor services. A run at a time (event
 * management runAt) is an event that stays pending until it is cancelled; it can be held (suspended) and released
 * (pending again), and its priority changed (updateEvents). A run now (monitor run) is an event that succeeds at once,
 * its record (ID, status) the detail of the reply. A monitor specification that scopes an event ID answers that event's record as its detail, or no detail
 * for an event not known. Any other specification lists the pending and suspended events, one page at a time: the
 * event management service those whose time is still to come (upcoming; of the time window its filters name, startTime
 * to endTime, if they name one), the monitor service those whose time has come (current, waiting to run). The primary
 * request of the reply keeps the page (stateData: the positions of its first and last record) and secondary requests
 * page from it; a record's runnable is the object the event runs, as the store has it, with its position in the list.
 * The last detail sums the listed events by status and hour of their start time.
 */
package biservices.dispatcher;

import biservices.dispatcher.cm.Caller;
import biservices.dispatcher.cm.CmFault;
import biservices.dispatcher.cm.ContentManagerService;
import biservices.dispatcher.soap.Bus;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Events {

	private static final Pattern SCOPED_EVENT = Pattern.compile("<scope>\\s*<eventID>([^<]+)</eventID>");
	private static final Pattern WINDOW = Pattern.compile("<filters>.*?<startTime>([^<]+)</startTime>.*?<endTime>([^<]+)</endTime>", Pattern.DOTALL);
	private static final Pattern STATE = Pattern.compile("<start>(\\d*)</start>\\s*<end>(\\d*)</end>");
	private static final String STATE_DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><eventRecordState xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:type=\"eventRecordState\"><start>%d</start><end>%d</end></eventRecordState>";
	private static final List<String> OPERATIONS = Arrays.asList("runSpecification", "firstPage", "lastPage", "nextPage", "previousPage", "release");

	/** An event: what it runs, when, for whom, and its status. */
	private static final class Event {
		final String id;
		final String objectPath;
		final Instant startTime;
		final Instant requested = Instant.now();
		final String user;
		final String tenantID;
		volatile String status;
		volatile long priority = 3;

		Event(String id, String objectPath, Instant startTime, String user, String tenantID, String status) {
			this.id = id;
			this.objectPath = objectPath;
			this.startTime = startTime;
			this.user = user;
			this.tenantID = tenantID;
			this.status = status;
		}
	}

	/** event ID -> event */
	private final Map<String, Event> events = new ConcurrentHashMap<>();

	/** True for the operations answered here. */
	static boolean handles(String service, String operation) {
		return OPERATIONS.contains(operation) || ("eventManagementService".equals(service) ? operation.endsWith("Event")
				|| operation.endsWith("Events") || "runAt".equals(operation) : "run".equals(operation));
	}

	Object call(String service, Bus.Call call, Caller caller, ContentManagerService cm) throws CmFault {
		Map<String, Object> p = call.params;
		switch (call.operation) {
		case "runAt":
			return newEvent(caller, (String) p.get("objectPath"), Instant.from(OffsetDateTime.parse(String.valueOf(p.get("startTime")))), "pending");
		case "run":
			return reply(call, record(newEvent(caller, (String) p.get("objectPath"), Instant.now(), "succeeded")));
		case "cancelEvent":
		case "holdEvent":
		case "releaseEvent":
			setStatus(call.operation, (String) p.get("eventID"));
			return null;
		case "cancelEvents":
		case "holdEvents":
		case "releaseEvents":
			for (Object id : (List<?>) p.get("eventIDs")) {
				setStatus(call.operation, (String) id);
			}
			return null;
		case "updateEvents":
			// the priority of each event named
			for (Object o : (List<?>) p.get("events")) {
				Map<?, ?> update = (Map<?, ?>) o;
				Event e = events.get(String.valueOf(update.get("eventID")));
				if (e == null) {
					throw new CmFault("eventNotFound", "The event " + update.get("eventID") + " does not exist.");
				}
				if (update.get("priority") instanceof Number) {
					e.priority = ((Number) update.get("priority")).longValue();
				}
			}
			return null;
		case "release":
			return null;
		case "runSpecification":
			Map<?, ?> specification = (Map<?, ?>) p.get("specification");
			Matcher scope = SCOPED_EVENT.matcher(specification == null ? "" : String.valueOf(specification.get("value")));
			if (scope.find()) {
				return reply(call, record(scope.group(1)));
			}
			return page(service, call.operation, specification, (List<?>) p.get("options"), 1, 0, caller, cm);
		default:
			// a page of the conversation's list: from the page its state names
			Map<?, ?> conversation = (Map<?, ?>) p.get("conversation");
			Matcher state = STATE.matcher(String.valueOf(conversation.get("stateData")));
			if (!state.find() || !(conversation.get("specification") instanceof List) || ((List<?>) conversation.get("specification")).isEmpty()) {
				throw new CmFault("asynchInvalidConversation", "The conversation of the " + call.operation + " request has no state.");
			}
			return page(service, call.operation, (Map<?, ?>) ((List<?>) conversation.get("specification")).get(0), (List<?>) conversation.get("options"),
					state.group(1).isEmpty() ? 1 : Integer.parseInt(state.group(1)), state.group(2).isEmpty() ? 0 : Integer.parseInt(state.group(2)), caller, cm);
		}
	}

	/** cancelEvent(s), holdEvent(s), releaseEvent(s): the event's new status; an event not known, or no longer waiting, is a fault. */
	private void setStatus(String operation, String eventID) throws CmFault {
		Event e = eventID == null ? null : events.get(eventID);
		if (e == null) {
			throw new CmFault("eventNotFound", "The event " + eventID + " does not exist.");
		}
		if (!"pending".equals(e.status) && !"suspended".equals(e.status)) {
			throw new CmFault("eventNotPending", "The event " + eventID + " is " + e.status + ".");
		}
		e.status = operation.startsWith("cancel") ? "cancelled" : operation.startsWith("hold") ? "suspended" : "pending";
	}

	/**
	 * A page of the waiting events of the service: the first page of a specification, or the first, last, next or
	 * previous page of the one that went from start to end (positions from 1).
	 */
	private JsonObject page(String service, String operation, Map<?, ?> specification, List<?> options, int start, int end, Caller caller,
			ContentManagerService cm) throws CmFault {
		Instant now = Instant.now();
		boolean upcoming = "eventManagementService".equals(service);
		// upcoming events: those of the time window the filters name, if they name one
		Matcher window = WINDOW.matcher(specification == null ? "" : String.valueOf(specification.get("value")));
		Instant from = upcoming && window.find() ? OffsetDateTime.parse(window.group(1)).toInstant() : Instant.MIN;
		Instant to = from == Instant.MIN ? Instant.MAX : OffsetDateTime.parse(window.group(2)).toInstant();
		List<Event> listed = new ArrayList<>();
		for (Event e : events.values()) {
			if (("pending".equals(e.status) || "suspended".equals(e.status)) && upcoming == e.startTime.isAfter(now) && !e.startTime.isBefore(from)
					&& !e.startTime.isAfter(to)) {
				listed.add(e);
			}
		}
		listed.sort(Comparator.comparing((Event e) -> e.startTime).thenComparing(e -> e.id));
		int max = Math.max(1, maximumObjects(options));
		int size = listed.size();
		switch (operation) {
		case "nextPage":
			start = end + 1;
			break;
		case "previousPage":
			start = Math.max(1, start - max);
			break;
		case "lastPage":
			start = size == 0 ? 1 : (size - 1) / max * max + 1;
			break;
		default:
			start = 1;
			break;
		}
		end = Math.min(size, start + max - 1);

		JsonArray details = new JsonArray();
		for (int i = start; i <= end; i++) {
			details.add(record(listed.get(i - 1), i, caller, cm));
		}
		details.add(summary(listed));
		JsonArray secondary = new JsonArray(new JsonObject().set("name", "firstPage"), new JsonObject().set("name", "lastPage"),
				new JsonObject().set("name", "release"));
		if (end < size) {
			secondary.add(new JsonObject().set("name", "nextPage"));
		}
		if (start > 1) {
			secondary.add(new JsonObject().set("name", "previousPage"));
		}
		JsonObject spec = new JsonObject();
		specification.forEach((k, v) -> spec.put(String.valueOf(k), v));
		JsonObject primary = new JsonObject().set("specification", new JsonArray(spec)).set("options", options == null ? new JsonArray() : options)
				.set("parameters", new JsonArray()).set("stateData", String.format(STATE_DATA, start, end));
		return new JsonObject().set("status", "complete").set("primaryRequest", primary).set("secondaryRequests", secondary).set("details", details);
	}

	private static int maximumObjects(List<?> options) {
		for (Object o : options == null ? List.of() : options) {
			if (o instanceof Map && "maximumObjects".equals(((Map<?, ?>) o).get("name")) && ((Map<?, ?>) o).get("value") instanceof Number) {
				return ((Number) ((Map<?, ?>) o).get("value")).intValue();
			}
		}
		return Integer.MAX_VALUE;
	}

	/** The record of a listed event: its position, times, status, the object it runs (as the store has it) and its user. */
	private static JsonObject record(Event e, int position, Caller caller, ContentManagerService cm) throws CmFault {
		List<String> properties = Arrays.asList("defaultName", "searchPath", "storeID", "ancestors");
		JsonArray runnable = new JsonArray();
		if (e.objectPath != null) {
			runnable.addAll(cm.query(caller, e.objectPath, properties, null, null));
		}
		if (!runnable.isEmpty()) {
			// its place in the list, as the reader of the records takes it
			runnable.getObject(0).set("position", (long) position);
		}
		JsonObject record = new JsonObject().set("type", "asynchDetailEventRecord").set("eventID", e.id).set("status", e.status)
				.set("priority", e.priority).set("requestedStartTime", e.requested.toString())
				.set("scheduledStartTime", e.startTime.toString()).set("runnable", runnable)
				.set("history", new JsonArray(new JsonObject().set("dispatcherID", "localhost").set("status", e.status)));
		if (e.tenantID != null) {
			record.set("tenantID", e.tenantID);
		}
		if (e.user != null) {
			record.set("user", new JsonArray(cm.query(caller, "storeID(\"" + e.user + "\")", properties, null, null)));
		}
		return record;
	}

	/** The summary of the listed events: for each status, the number of events by hour of their start time. */
	private static JsonObject summary(List<Event> listed) {
		Map<String, Map<String, Integer>> byStatus = new TreeMap<>();
		for (Event e : listed) {
			byStatus.computeIfAbsent(e.status, s -> new TreeMap<>()).merge(e.startTime.truncatedTo(ChronoUnit.HOURS).toString(), 1, Integer::sum);
		}
		JsonArray parameters = new JsonArray();
		byStatus.forEach((status, hours) -> {
			JsonArray value = new JsonArray();
			hours.forEach((hour, n) -> value.add(new JsonObject().set("type", "simpleParmValueItem").set("use", hour).set("display", String.valueOf(n))));
			parameters.add(new JsonObject().set("name", status).set("value", value));
		});
		return new JsonObject().set("type", "asynchDetailParameterValues").set("parameters", parameters);
	}

	/** The record of the event as a detail, or null for an event not known. */
	private JsonObject record(String eventID) {
		Event e = events.get(eventID);
		return e == null ? null : new JsonObject().set("type", "asynchDetailEventRecord").set("eventID", eventID).set("status", e.status);
	}

	/** A new event of the caller with the status; its ID, 64 hexadecimal digits. */
	private String newEvent(Caller caller, String objectPath, Instant startTime, String status) {
		String eventID = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").toUpperCase();
		String user = caller == null || caller.account() == null ? null : caller.account().getString("id");
		events.put(eventID, new Event(eventID, objectPath, startTime, user, caller == null ? null : caller.writeTenant(), status));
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
