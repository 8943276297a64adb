/*
 * Stand-in for the dispatcher's human task service (SOAPAction .../internal/hts/...), for the signed-in caller (its
 * account's search path), answering from what it was given: a create... request stores a task made of the request's
 * child elements (by local name) with a new id, its creation time, operation and creator, in the inbox of each of
 * its recipients (recipients/item), and answers its taskId. query answers the rows of the caller's tasks that its
 * whereClause selects (Task.folderUser, Task.operation), newest first unless the orderByClause says asc, with
 * taskIndexOffset and maxTasks; getTaskInfo answers the task; getInput its links and additional data;
 * getTaskDescription its description, after which the task counts as looked at by the caller; remove deletes it.
 * Each property as <name attributes>text</name>. A task that is not in the caller's inbox is a fault. Tasks are
 * kept in memory.
 */
package biservices.dispatcher;

import biservices.dispatcher.cm.Caller;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

final class HumanTasks {

	private static final class Task {
		final Map<String, Element> properties = new LinkedHashMap<>();
		final List<String> owners = new ArrayList<>();
		final Set<String> lookedAt = new HashSet<>();
	}

	private final Map<String, Task> tasks = new LinkedHashMap<>();

	static boolean handles(String soapAction) {
		return soapAction != null && soapAction.contains("/hts/");
	}

	synchronized void answer(byte[] envelope, Caller caller, HttpServletResponse response) throws IOException {
		BIBusEnvelope request = BIBusEnvelope.parse(new ByteArrayInputStream(envelope));
		Element method = request.getBody().elements().get(0);
		String op = method.getName();
		String user = caller.store().searchPath(caller.account());
		BIBusEnvelope reply = new BIBusEnvelope();
		Element result = reply.getBody().addElement(op + "Response");
		if (op.startsWith("create")) {
			String id = UUID.randomUUID().toString();
			Task task = new Task();
			for (Element child : method.elements()) {
				if ("recipients".equals(child.getName())) {
					child.elements().forEach(item -> task.owners.add(item.getTextTrim()));
				} else {
					task.properties.put(child.getName(), child.createCopy());
				}
			}
			put(task, "id", id);
			put(task, "createdOn", Instant.now().toString());
			put(task, "taskOperation", op);
			put(task, "formattedCreatedBy", caller.account().getString("defaultName"));
			tasks.put(id, task);
			result.addElement("taskId").setText(id);
		} else if (op.equals("query")) {
			Map<String, String> where = where(text(method, "whereClause"));
			List<Task> selected = new ArrayList<>();
			for (Task task : tasks.values()) {
				if (task.owners.contains(user) && (!where.containsKey("Task.folderUser") || task.owners.contains(where.get("Task.folderUser")))
						&& (!where.containsKey("Task.operation") || where.get("Task.operation").equals(task.properties.get("taskOperation").getText()))) {
					selected.add(task);
				}
			}
			if (!text(method, "orderByClause").trim().endsWith("asc")) {
				Collections.reverse(selected);
			}
			Element rows = result.addElement("taskQueryResultSet");
			int offset = number(method, "taskIndexOffset", 0);
			int max = number(method, "maxTasks", Integer.MAX_VALUE);
			int from = Math.min(offset, selected.size());
			for (Task task : selected.subList(from, (int) Math.min(selected.size(), (long) from + max))) {
				row(rows.addElement("row"), task, user);
			}
		} else {
			String id = text(method, "identifier").trim();
			Task task = tasks.get(id);
			if (task == null || !task.owners.contains(user)) {
				fault(response, "The task " + id + " is not in the inbox of " + user + ".");
				return;
			}
			switch (op) {
			case "remove":
				tasks.remove(id);
				break;
			case "getTaskInfo":
				row(result.addElement("task"), task, user);
				break;
			case "getInput":
				Element data = result.addElement("taskData").addElement("input").addElement("data");
				for (String name : new String[] { "linksList", "additionalData" }) {
					if (task.properties.containsKey(name)) {
						data.add(task.properties.get(name).createCopy());
					}
				}
				break;
			case "getTaskDescription":
				task.lookedAt.add(user);
				result.addElement("description").setText(text(task, "presentationDescription"));
				break;
			default:
				fault(response, "The operation " + op + " is not known.");
				return;
			}
		}
		send(response, reply);
	}

	/** The task's properties without child elements, and the caller's read level. */
	private static void row(Element row, Task task, String user) {
		for (Element property : task.properties.values()) {
			if (property.elements().isEmpty()) {
				Element p = row.addElement(property.getName());
				p.setText(property.getText());
				property.attributes().forEach(a -> p.addAttribute(a.getName(), a.getValue()));
			}
		}
		row.addElement("taskReadLevelForCurrentUser").setText(task.lookedAt.contains(user) ? "LOOKED_AT" : "NEW");
	}

	/** The conditions of a where clause: name=value joined by AND, values URL-encoded. */
	private static Map<String, String> where(String clause) {
		Map<String, String> conditions = new LinkedHashMap<>();
		for (String condition : clause.split(" AND ")) {
			int eq = condition.indexOf('=');
			if (eq > 0) {
				conditions.put(condition.substring(0, eq).trim(), URLDecoder.decode(condition.substring(eq + 1).trim(), StandardCharsets.UTF_8));
			}
		}
		return conditions;
	}

	private static String text(Element parent, String name) {
		Element e = BIBusEnvelope.child(parent, name);
		return e == null ? "" : e.getText();
	}

	private static String text(Task task, String name) {
		Element e = task.properties.get(name);
		return e == null ? "" : e.getText();
	}

	private static int number(Element parent, String name, int otherwise) {
		String text = text(parent, name).trim();
		return text.isEmpty() ? otherwise : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(text));
	}

	private static void put(Task task, String name, String text) {
		Element e = org.dom4j.DocumentHelper.createElement(name);
		e.setText(text);
		task.properties.put(name, e);
	}

	private static void fault(HttpServletResponse response, String message) throws IOException {
		BIBusEnvelope reply = new BIBusEnvelope();
		Element fault = reply.getBody().addElement(org.dom4j.QName.get("Fault", BIBusEnvelope.NS_SOAP_ENV));
		fault.addElement("faultcode").setText("SOAP-ENV:Client");
		fault.addElement("faultstring").setText(message);
		fault.addElement("detail").addElement("humanTaskServiceException").addElement("message").setText(message);
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		send(response, reply);
	}

	private static void send(HttpServletResponse response, BIBusEnvelope reply) throws IOException {
		response.setContentType("text/xml; charset=UTF-8");
		Writer out = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
		reply.writeAsXML(out);
		out.flush();
	}
}
