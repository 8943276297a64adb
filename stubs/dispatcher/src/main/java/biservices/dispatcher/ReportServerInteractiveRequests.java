/*
 * Stand-in for the dispatcher's report server: its interactive requests, the open conversations of the report
 * service (ReportServer), as the JMX bean com.norbevia:type=ReportServerInteractiveRequests of this process. An open
 * conversation is a running request of its caller; cancelling it ends the conversation.
 */
package biservices.dispatcher;

import biservices.dispatcher.cm.Caller;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public final class ReportServerInteractiveRequests implements ReportServerInteractiveRequestsMBean {

	static final String NAME = "com.norbevia:type=ReportServerInteractiveRequests";
	private static final String[] ITEMS = { "RequestID", "DispatcherName", "ObjectClass", "ProcessID", "RequestDefaultName", "RequestTime",
			"StartTime", "Status", "UserName", "TenantID" };
	private static final CompositeType TYPE;

	static {
		try {
			TYPE = new CompositeType("ReportServerInteractiveRequest", "an interactive request of the report server", ITEMS, ITEMS,
					new OpenType<?>[] { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.LONG, SimpleType.STRING,
							SimpleType.LONG, SimpleType.LONG, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING });
		} catch (OpenDataException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** the open conversations of the report server (id -> reply) */
	private final Map<String, String> conversations;
	/** conversation id -> its request */
	private final Map<String, CompositeData> requests = new ConcurrentHashMap<>();

	ReportServerInteractiveRequests(Map<String, String> conversations) {
		this.conversations = conversations;
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName(NAME);
			if (server.isRegistered(name)) {
				server.unregisterMBean(name);
			}
			server.registerMBean(this, name);
		} catch (JMException e) {
			throw new IllegalStateException("The interactive requests cannot be registered: " + e, e);
		}
	}

	/** A conversation opened for the caller, by the operation on the object (or specification). */
	void opened(String id, Caller c, String what) {
		long now = System.currentTimeMillis();
		Object[] values = { id, "localhost", "report", ProcessHandle.current().pid(), what, now, now, "running",
				c == null || c.account() == null ? "" : c.account().getString("defaultName"),
				c == null || c.session() == null || c.session().getString("tenantID") == null ? "" : c.session().getString("tenantID") };
		try {
			requests.put(id, new CompositeDataSupport(TYPE, ITEMS, values));
		} catch (OpenDataException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public CompositeData[] getReports() {
		requests.keySet().retainAll(conversations.keySet());
		return requests.values().toArray(new CompositeData[0]);
	}

	@Override
	public CompositeData[] getDetails(String[] requestIDs, String[] properties, String locale, int offset, int pageSize, String passport) {
		List<CompositeData> found = new ArrayList<>();
		for (String id : requestIDs) {
			CompositeData r = conversations.containsKey(id) ? requests.get(id) : null;
			if (r != null) {
				found.add(r);
			}
		}
		int from = Math.min(Math.max(offset, 0), found.size());
		int to = pageSize > 0 ? Math.min(from + pageSize, found.size()) : found.size();
		List<CompositeData> page = new ArrayList<>(found.subList(from, to));
		try {
			// the leading entry is the report server itself, then the requests
			page.add(0, new CompositeDataSupport(TYPE, ITEMS, new Object[] { "", "localhost", "reportServer", ProcessHandle.current().pid(),
					"ReportServer", 0L, 0L, "", "", "" }));
		} catch (OpenDataException e) {
			throw new IllegalStateException(e);
		}
		return page.toArray(new CompositeData[0]);
	}

	@Override
	public String[] cancelReports(String[] requestIDs, String[] dispatcherNames, String passport, String locale) {
		String[] results = new String[requestIDs.length];
		for (int i = 0; i < requestIDs.length; i++) {
			boolean open = requests.remove(requestIDs[i]) != null & conversations.remove(requestIDs[i]) != null;
			results[i] = open ? "cancelled" : "notFound";
		}
		return results;
	}
}
