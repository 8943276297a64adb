/*
 * Stand-in for the dispatcher's human task service (SOAPAction .../internal/hts/...), answering from what it was
 * given: a create... request stores a task made of the request's leaf elements (by local name) with a new id and
 * its creation time, and answers its taskId; remove deletes the tasks whose id the request names; any other
 * request answers rows (every task for query, else the tasks whose id the request names), each property as
 * <name><value>text</value></name>. Tasks are kept in memory.
 */
package biservices.dispatcher;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

final class HumanTasks {

	private final Map<String, Map<String, Element>> tasks = new LinkedHashMap<>();

	static boolean handles(String soapAction) {
		return soapAction != null && soapAction.contains("/hts/");
	}

	synchronized void answer(byte[] envelope, HttpServletResponse response) throws IOException {
		BIBusEnvelope request = BIBusEnvelope.parse(new ByteArrayInputStream(envelope));
		Element method = request.getBody().elements().get(0);
		String op = method.getName();
		List<Element> leaves = new ArrayList<>();
		collectLeaves(method, leaves);
		BIBusEnvelope reply = new BIBusEnvelope();
		Element result = reply.getBody().addElement(op + "Response");
		if (op.startsWith("create")) {
			String id = UUID.randomUUID().toString();
			Map<String, Element> task = new LinkedHashMap<>();
			for (Element leaf : leaves) {
				task.put(leaf.getName(), leaf.createCopy());
			}
			put(task, "id", id);
			put(task, "createdOn", Instant.now().toString());
			put(task, "taskOperation", op);
			task.putIfAbsent("taskReadLevelForCurrentUser", value("taskReadLevelForCurrentUser", "NEW"));
			tasks.put(id, task);
			result.addElement("taskId").setText(id);
		} else if (op.startsWith("remove")) {
			for (Element leaf : leaves) {
				tasks.remove(leaf.getTextTrim());
			}
		} else {
			Element rows = result.addElement("result");
			for (Map.Entry<String, Map<String, Element>> task : tasks.entrySet()) {
				if (op.equals("query") || leaves.stream().anyMatch(l -> l.getTextTrim().equals(task.getKey()))) {
					Element row = rows.addElement("row");
					for (Element property : task.getValue().values()) {
						Element p = row.addElement(property.getName());
						p.addElement("value").setText(property.getText());
						property.attributes().forEach(a -> p.element("value").addAttribute(a.getName(), a.getValue()));
					}
				}
			}
		}
		response.setContentType("text/xml; charset=UTF-8");
		Writer out = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
		reply.writeAsXML(out);
		out.flush();
	}

	private static void put(Map<String, Element> task, String name, String text) {
		task.put(name, value(name, text));
	}

	private static Element value(String name, String text) {
		Element e = org.dom4j.DocumentHelper.createElement(name);
		e.setText(text);
		return e;
	}

	private static void collectLeaves(Element e, List<Element> out) {
		if (e.elements().isEmpty()) {
			out.add(e);
		}
		for (Element child : e.elements()) {
			collectLeaves(child, out);
		}
	}
}
