/*
 * Stand-in for the dispatcher: hosts the dispatcher plug-ins through the pogo plug-in API: the key sync handler
 * (JCAMService, POST .../servlet/dispatch/jcamservice) and the REST bridge (RestBridgeAsyncService, the bus
 * service restBridgeService: run, then wait, cancel or release of the conversation).
 */
package biservices.dispatcher;

import biservices.dispatcher.soap.Bus;
import biservices.dispatcher.soap.BusRequest;
import biservices.dispatcher.cam.Settings;

import com.ibm.bi.jcamservice.JCAMService;
import com.ibm.bi.rest.bridge.service.RestBridgeAsyncService;
import com.ibm.bi.soap.services.ClonedServletRequest;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log.Hierarchy;
import org.apache.log.Priority;
import org.dom4j.Element;

final class Plugins {

	static final String REST_BRIDGE = "restBridgeService";

	private final JCAMService jcam = new JCAMService();

	Plugins(Settings settings) {
		// the plug-ins log through LogKit, whose default hierarchy would print their debug messages
		Hierarchy.getDefaultHierarchy().setDefaultPriority(Priority.INFO);
		jcam.configure(new Configuration(settings.getProperties()));
	}

	/** The key sync request: its JSON body goes to the handler, whose named response is written back. */
	void keySync(HttpServletRequest request, HttpServletResponse response, Bus bus) throws IOException {
		MessageContext mc = new MessageContext();
		mc.setProperty("request.envelope", new BIBusEnvelope());
		mc.setProperty("request.body", request.getInputStream());
		mc.setProperty("http_servlet_request", request);
		try {
			jcam.invoke(mc);
		} catch (PogoException e) {
			Fault fault = new Fault("jcamservice");
			fault.addDetail(e.getMessage());
			mc.setFault(fault);
		}
		write(mc, response, bus);
	}

	/** A request of the REST bridge: run starts a conversation, the other methods continue it. */
	void restBridge(BusRequest busRequest, HttpServletRequest request, HttpServletResponse response, Bus bus) throws IOException {
		BIBusEnvelope envelope = BIBusEnvelope.parse(new ByteArrayInputStream(busRequest.envelope));
		envelope.setCookies(busRequest.cookies);
		MessageContext mc = new MessageContext();
		mc.setProperty("request.envelope", envelope);
		mc.setProperty("http_servlet_request", new ClonedServletRequest(request));
		Element method = envelope.getBody() == null ? null : envelope.getBody().elements().stream().findFirst().orElse(null);
		String name = method == null ? "" : method.getName();
		if ("run".equals(name)) {
			mc = new RestBridgeAsyncService(mc).primaryRequest(mc);
		} else {
			AsyncServiceBase.secondaryRequest(mc, name);
		}
		write(mc, response, bus);
	}

	/** Writes what a handler answered: a fault, a named response (status and attachment) or a response envelope. */
	private static void write(MessageContext mc, HttpServletResponse response, Bus bus) throws IOException {
		if (mc.isFaulted()) {
			Fault fault = mc.getFault();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("text/xml; charset=UTF-8");
			bus.writeFault(response.getOutputStream(), null, false, fault.getCode(), String.join("\n", fault.getDetails()), null, false);
			return;
		}
		String name = mc.getResponseName();
		if (name != null) {
			Object status = mc.getProperty(name + ".status_code");
			response.setStatus(status == null ? HttpServletResponse.SC_OK : Integer.parseInt(status.toString()));
			Object attachments = mc.getProperty(name + ".attachments");
			if (attachments instanceof Iterator && ((Iterator<?>) attachments).hasNext()) {
				writeAttachment((InputStream) ((Iterator<?>) attachments).next(), response);
			}
			return;
		}
		BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("response.envelope");
		response.setContentType("text/xml; charset=UTF-8");
		if (envelope != null) {
			Writer out = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
			envelope.writeAsXML(out);
			out.flush();
		}
	}

	/** An attachment: header lines, an empty line, the content. */
	private static void writeAttachment(InputStream in, HttpServletResponse response) throws IOException {
		byte[] bytes = in.readAllBytes();
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		int end = text.indexOf("\r\n\r\n");
		int bodyStart = 0;
		if (end >= 0) {
			for (String line : text.substring(0, end).split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					response.setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
			bodyStart = end + 4;
		}
		OutputStream out = response.getOutputStream();
		out.write(bytes, bodyStart, bytes.length - bodyStart);
		out.flush();
	}
}
