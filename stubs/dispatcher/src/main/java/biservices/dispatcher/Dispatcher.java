/*
 * Stand-in for the dispatcher: the state its servlets share, kept in the servlet context: the settings, the object
 * store (in ${install.dir}/../data/cm/store.json, runtime data beside the install directory), sign-in, the bus
 * services and the hosted plug-ins.
 */
package biservices.dispatcher;

import biservices.dispatcher.cam.Cam;
import biservices.dispatcher.cam.Settings;
import biservices.dispatcher.cm.ContentManagerService;
import biservices.dispatcher.cm.Store;
import biservices.dispatcher.soap.Bus;

import com.ibm.bi.soap.schema.EnumType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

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
		List<String> capabilities = new ArrayList<>();
		EnumType capabilityEnum = (EnumType) bus.getTypeLibrary().getSchemaByName("bus").getType("userCapabilityEnum");
		if (capabilityEnum != null) {
			for (Object item : capabilityEnum.items()) {
				capabilities.add(String.valueOf(item));
			}
		}
		cam = new Cam(store, settings, capabilities);
		cm = new ContentManagerService(store);
		services = new BusServices(cm, cam);
		plugins = new Plugins(settings);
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
