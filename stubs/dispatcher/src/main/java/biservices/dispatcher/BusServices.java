/*
 * Stand-in for the dispatcher: the bus services behind /p2pd/servlet/dispatch. The Content Manager works on the
 * object store; sign-in and identity (sacamService) on the stand-in's sessions; the report, delivery, event
 * management, monitor, query and metadata services are plain stand-ins that answer each request from what it
 * carries: asynchronous requests complete at once with no details, event and history requests are accepted, and
 * data source connections test as good.
 */
package biservices.dispatcher;

import biservices.dispatcher.cam.Cam;
import biservices.dispatcher.cm.Caller;
import biservices.dispatcher.cm.CmFault;
import biservices.dispatcher.cm.ContentManagerService;
import biservices.dispatcher.soap.Bus;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

final class BusServices {

	private final ContentManagerService cm;
	private final Cam cam;

	BusServices(ContentManagerService cm, Cam cam) {
		this.cm = cm;
		this.cam = cam;
	}

	/** The result of an operation of a service, for the signed-in caller. */
	Object call(String service, Bus.Call call, Caller caller) throws CmFault {
		Map<String, Object> p = call.params;
		switch (service) {
		case "contentManagerService":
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
			if ("runAt".equals(call.operation)) {
				return UUID.randomUUID().toString();
			}
			return asynchReply(call);
		case "reportService":
			if ("getConfiguration".equals(call.operation)) {
				return new JsonObject().set("properties", new JsonArray());
			}
			return asynchReply(call);
		case "deliveryService":
		case "monitorService":
			return asynchReply(call);
		default:
			break;
		}
		throw new CmFault("unknownOperation", "The operation " + call.operation + " of " + service + " is not known.");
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
			return new JsonArray();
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
