/*
 * Stand-in for the dispatcher: the state its servlets share, kept in the servlet context: the settings, the object
 * store (in ${install.dir}/../data/cm/store.json, runtime data beside the install directory) and its search indexer,
 * sign-in, the bus services (deliveries kept in ${install.dir}/../data/delivery; deployment archives in
 * ${install.dir}/deployment; the namespace of the account service's LDAP server) and the hosted plug-ins.
 */
package biservices.dispatcher;

import biservices.dispatcher.cam.Cam;
import biservices.dispatcher.cam.LdapNamespace;
import biservices.dispatcher.cam.Settings;
import biservices.dispatcher.cm.ContentManagerService;
import biservices.dispatcher.cm.SearchIndexer;
import biservices.dispatcher.cm.Store;
import biservices.dispatcher.soap.Bus;

import com.ibm.bi.soap.schema.TypeLibraryLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class Dispatcher {

	private static final String ATTRIBUTE = Dispatcher.class.getName();

	final Settings settings;
	final Store store;
	final Bus bus;
	final Cam cam;
	final ContentManagerService cm;
	final BusServices services;
	final Plugins plugins;
	final HumanTasks humanTasks = new HumanTasks();

	private Dispatcher() throws Exception {
		String installDir = System.getProperty("install.dir");
		File install = installDir == null ? null : new File(installDir);
		settings = Settings.load(install);
		store = new Store(install == null ? null : new File(install.getAbsoluteFile().getParentFile(), "data/cm/store.json"));
		bus = new Bus();
		cam = new Cam(store, settings, capabilityBits());
		store.seedCapabilities(capabilityBits().keySet());
		if (install != null) {
			SearchIndexer indexer = new SearchIndexer(store);
			store.onSave(indexer::changed);
			indexer.changed();
		}
		cm = new ContentManagerService(store);
		File deliveries = install == null ? null : new File(install.getAbsoluteFile().getParentFile(), "data/delivery");
		if (deliveries != null) {
			deliveries.mkdirs();
		}
		services = new BusServices(cm, cam, new ReportServer(cm, settings), deliveries);
		services.ldapNamespace = new LdapNamespace(store, settings);
		services.deployments = new Deployments(store, install == null ? null : new File(install, "deployment"));
		plugins = new Plugins(settings);
	}

	/** The capabilities and their bits in the capabilities cookie: the type library's misc enumeration userCapabilityEnum. */
	private static Map<String, Integer> capabilityBits() throws IOException, XMLStreamException {
		Map<String, Integer> bits = new LinkedHashMap<>();
		try (InputStream in = TypeLibraryLoader.class.getResourceAsStream("ombridge_types.xml")) {
			XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(in);
			boolean capabilities = false;
			while (r.hasNext()) {
				int event = r.next();
				if (event == XMLStreamConstants.START_ELEMENT && "enumeration".equals(r.getLocalName())) {
					capabilities = "userCapabilityEnum".equals(r.getAttributeValue(null, "name"));
				} else if (event == XMLStreamConstants.START_ELEMENT && capabilities && "item".equals(r.getLocalName())) {
					bits.put(r.getAttributeValue(null, "value"), Integer.valueOf(r.getAttributeValue(null, "bitIndex")));
				} else if (event == XMLStreamConstants.END_ELEMENT && "enumeration".equals(r.getLocalName())) {
					capabilities = false;
				}
			}
		}
		return bits;
	}

	static synchronized Dispatcher of(ServletContext context) throws ServletException {
		Dispatcher d = (Dispatcher) context.getAttribute(ATTRIBUTE);
		if (d == null) {
			try {
				d = new Dispatcher();
			} catch (Exception e) {
				throw new ServletException("The dispatcher stand-in cannot start: " + e, e);
			}
			context.setAttribute(ATTRIBUTE, d);
		}
		return d;
	}
}
