/*
 * Stand-in for the dispatcher: the bus services behind /p2pd/servlet/dispatch. The Content Manager works on the
 * object store; sign-in and identity (sacamService) on the stand-in's sessions; the report, delivery, event
 * management, monitor, query and metadata services are plain stand-ins (the report service: ReportServer; events: Events) that answer each request from what it
 * carries: asynchronous requests complete at once with no details, event and history requests are accepted, and
 * data source connections test as good; the delivery service keeps who asked to be notified of which report, and
 * keeps each delivery it is asked to run (its options: recipients, subject, memo parts) as a JSON file in its folder.
 */
package biservices.dispatcher;

import biservices.dispatcher.cam.Cam;
import biservices.dispatcher.cam.LdapNamespace;
import biservices.dispatcher.cm.Caller;
import biservices.dispatcher.cm.CmFault;
import biservices.dispatcher.cm.ContentManagerService;
import biservices.dispatcher.soap.Bus;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class BusServices {

	private final ContentManagerService cm;
	private final Cam cam;
	private final ReportServer reports;
	private final Set<String> notifications = ConcurrentHashMap.newKeySet();
	private final Events events = new Events();
	private final File deliveries;

	/** The namespace of the LDAP server, brought in line before each Content Manager request (or null). */
	LdapNamespace ldapNamespace;

	/** The deployment runs and archives (or null). */
	Deployments deployments;

	BusServices(ContentManagerService cm, Cam cam, ReportServer reports, File deliveries) {
		this.cm = cm;
		this.cam = cam;
		this.reports = reports;
		this.deliveries = deliveries;
	}

	/** The result of an operation of a service, for the signed-in caller (the reply header as the service sets it). */
	Object call(String service, Bus.Call call, Caller caller, JsonObject replyHeader) throws CmFault {
		Map<String, Object> p = call.params;
		switch (service) {
		case "contentManagerService":
			if (ldapNamespace != null) {
				try {
					ldapNamespace.sync();
				} catch (IOException e) {
					throw new CmFault("cmStoreFailed", "CM-SYS-5000 The store cannot be written: " + e);
				}
			}
			return contentManager(call.operation, p, caller);
		case "sacamService":
			switch (call.operation) {
			case "getIdentity":
				return cam.identity(caller);
			case "terminateSessions":
				return (long) cam.terminateSessions(caller, (String) p.get("search"));
			case "selectTenants":
				cam.selectTenants(caller, (String) p.get("writeTenantID"), (String) p.get("readTenantID"));
				return null;
			default:
				break;
			}
			break;
		case "queryService":
		case "metadataService":
			// testDataSourceConnection and moserCommand: the connection is good, the command has no output
			return call.method != null && call.method.getReturnType() != null ? new JsonArray() : null;
		case "eventManagementService":
			tracking(replyHeader, caller);
			return Events.handles(service, call.operation) ? events.call(service, call, caller, cm) : asynchReply(call);
		case "reportService":
			return reports.call(call, caller, replyHeader);
		case "deliveryService":
			if (call.operation.endsWith("Notification")) {
				return notification(call, caller);
			}
			if ("run".equals(call.operation)) {
				keepDelivery(call, caller);
			}
			return asynchReply(call);
		case "monitorService":
			tracking(replyHeader, caller);
			if ("run".equals(call.operation) && deployments != null) {
				try {
					deployments.run(caller, call.params.get("objectPath"));
				} catch (IOException e) {
					throw new CmFault("cmStoreFailed", "CM-SYS-5000 The store cannot be written: " + e);
				}
			}
			return Events.handles(service, call.operation) ? events.call(service, call, caller, cm) : asynchReply(call);
		default:
			break;
		}
		throw new CmFault("unknownOperation", "The operation " + call.operation + " of " + service + " is not known.");
	}

	/**
	 * Report notifications (delivery service add/delete/queryNotification): which callers asked to be notified of
	 * which object path; a query answers the caller's status, on or off, as its detail.
	 */
	private Object notification(Bus.Call call, Caller caller) {
		String key = caller.account().getString("id") + " " + call.params.get("objectPath");
		switch (call.operation) {
		case "addNotification":
			notifications.add(key);
			return null;
		case "deleteNotification":
			notifications.remove(key);
			return null;
		default:
			JsonObject reply = (JsonObject) asynchReply(call);
			reply.getArray("details").add(new JsonObject().set("type", "asynchDetailReportStatus").set("status", notifications.contains(key) ? "on" : "off"));
			return reply;
		}
	}

	/** Keeps a delivery: who asked, the object path and the options, in delivery-<time>-<n>.json. */
	private void keepDelivery(Bus.Call call, Caller caller) throws CmFault {
		if (deliveries == null) {
			return;
		}
		JsonObject delivery = new JsonObject().set("sender", caller.account().getString("id")).set("objectPath", call.params.get("objectPath"))
				.set("options", call.params.get("options"));
		synchronized (this) {
			File file = new File(deliveries, "delivery-" + System.currentTimeMillis() + "-" + deliveries.list().length + ".json");
			try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				new JsonWriter(false).write(out, delivery);
			} catch (IOException e) {
				throw new CmFault("deliveryFailed", "CM-SYS-5000 The delivery cannot be kept: " + e);
			}
		}
	}

	/** The conversation of an event or monitor request: the reply header's tracking (a new one for a primary request). */
	private static void tracking(JsonObject replyHeader, Caller caller) {
		String id = java.util.UUID.randomUUID().toString();
		JsonObject conversation = new JsonObject().set("id", id).set("nodeID", "localhost").set("processID", String.valueOf(ProcessHandle.current().pid()))
				.set("affinityStrength", 0L).set("status", "complete");
		replyHeader.putIfAbsent("tracking", new JsonObject().set("sessionContext", caller == null || caller.session() == null ? id : caller.session().getString("id"))
				.set("conversationContext", conversation).set("requestContext", id).set("hopCount", 1L));
	}

	/** An asynchronous request that completes at once: status complete, the request as primaryRequest, no details. */
	private static Object asynchReply(Bus.Call call) {
		if (call.method == null || call.method.getReturnType() == null) {
			return null;
		}
		JsonObject primary = new JsonObject();
		Object objectPath = call.params.get("objectPath");
		if (objectPath instanceof String) {
			primary.put("objectPath", objectPath);
		}
		return new JsonObject().set("status", "complete").set("primaryRequest", primary).set("details", new JsonArray());
	}

	private Object contentManager(String operation, Map<String, Object> p, Caller c) throws CmFault {
		Map<?, ?> options = p.get("options") instanceof Map ? (Map<?, ?>) p.get("options") : null;
		switch (operation) {
		case "query":
			return cm.query(c, (String) p.get("searchPath"), (List<?>) p.get("properties"), (List<?>) p.get("sortBy"), options);
		case "queryMultiple":
			return cm.queryMultiple(c, (List<?>) p.get("requests"));
		case "queryMultipleCache":
			return cm.queryMultipleCache(c, (List<?>) p.get("requests"), options);
		case "add":
			return cm.add(c, (String) p.get("parentPath"), (List<?>) p.get("objects"), options);
		case "update":
			return cm.update(c, (List<?>) p.get("objects"), options);
		case "delete":
			return cm.delete(c, (List<?>) p.get("objects"), options);
		case "copy":
		case "copyRename":
		case "move":
		case "moveRename":
			return cm.copyOrMove(c, (List<?>) p.get("objects"), (String) p.get("targetPath"), (List<?>) p.get("newNames"), options,
					operation.startsWith("move"));
		case "copyAccount":
			cm.copyAccount(c, (String) p.get("sourceAccountPath"), (String) p.get("targetAccountPath"), (List<?>) p.get("options"));
			return null;
		case "deleteTenants":
			cm.deleteTenants(c, (List<?>) p.get("tenantIDs"));
			return null;
		case "deleteAccount":
			cm.delete(c, new JsonArray(new JsonObject().set("searchPath", p.get("objectPath"))), null);
			return null;
		case "getActiveContentManager":
			return "http://localhost:9300/p2pd/servlet";
		case "listArchives":
			return deployments == null ? new JsonArray() : deployments.listArchives();
		case "getDeploymentOptions":
			return p.get("options") instanceof List ? p.get("options") : new JsonArray();
		case "noop":
		case "testDataSourceConnection":
			return null;
		default:
			throw new CmFault("unknownOperation", "CM-REQ-4008 The operation " + operation + " is not supported.");
		}
	}
}
