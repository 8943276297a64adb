/*
 * Servlet context listener and JAX-RS application rooted at /v1/flipper that builds, starts and
 * stops the shared FlipperModule. On startup it warns if GIT_CONFIG_NOSYSTEM is unset and
 * configures JGit SSL from the JCAM crypto settings. It then builds the module from CFS
 * configuration properties, starts it, and watches the CAM keystore so that a change restarts the
 * module. Finally it publishes the module as a servlet context attribute and the sync port as the
 * init parameter that CheckLocalPortFilter reads.
 */
package com.ibm.bi.flipper.rs;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.flipper.module.FlipperModule;
import com.ibm.bi.flipper.module.FlipperModuleBuilder;
import com.ibm.bi.jgitserver.FlipperJGitService;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
@ApplicationPath("/v1/flipper")
public class FlipperApplication extends Application implements ServletContextListener {

	private static Logger log = LoggerFactory.getLogger(FlipperApplication.class);

	private static final String LOCALHOST = "localhost";
	private static final String FLIPPER_DATA_DIR = "configuration/data";
	static final String FLIPPER_DATA_FLIPPER_DIR = FLIPPER_DATA_DIR + "/flipper";
	static final String FLIPPER_DATA_DISCOVERY_DIR = FLIPPER_DATA_DIR + "/discovery";
	private static final String CAM_KEYSTORE_FILENAME = "CAMKeystore.jks";
	private static final long CERT_FILE_CHECK_INTERVAL_SECS = 60L;

	private FlipperModule flipperModule;
	private String mutAuthSSLPort;
	private FileChangeMonitor certChangeMonitor;

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		RESTClientFactory.getInstance().shutdown();
		event.getServletContext().removeAttribute("com.ibm.bi.flipper.module");
		// The watcher is stopped before the module, so a keystore change can no longer call
		// restart on a module that is being stopped.
		stopMonitoringSSLCerts();
		flipperModule.stop();
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		log.debug("contextInitialized start");
		checkGIT_CONFIG_NOSYSTEM();

		// configure JGit SSL from the JCAM crypto settings
		SSLContext sslContext = JCAMCrypto.getSSLContext();
		// SSL is configured before the module is built, so it is in place when the module starts.
		FlipperJGitService.setupSSL(
				sslContext,
				JCAMCrypto.getSupportedProtocols(),
				JCAMCrypto.getSupportedCipherSuites(sslContext)
			);

		flipperModule = makeFlipperModule(new FlipperModuleBuilder());
		flipperModule.start();
		// Monitoring must follow the module's start, because the monitor schedules on the module's
		// executor service and its observer restarts the module.
		startMonitoringSSLCerts();
		
		event.getServletContext().setAttribute("com.ibm.bi.flipper.module", flipperModule);
		// mutAuthSSLPort is set inside makeFlipperModule, so this line must come after it. A
		// missing sync port publishes "-1", which CheckLocalPortFilter treats as an invalid port.
		event.getServletContext().setInitParameter(CheckLocalPortFilter.LOCALPORTINITPARAM, mutAuthSSLPort);

		log.debug("contextInitialized done");
	}

	void checkGIT_CONFIG_NOSYSTEM() {
		// This only logs; startup continues whether or not the variable is set.
		if (StringUtils.isEmpty(System.getenv("GIT_CONFIG_NOSYSTEM")))
			log.error("The environment variable GIT_CONFIG_NOSYSTEM is not set. It must be set to any value to disable JGit behavior that can cause flipper to be unresponsive.");
	}
	
	private void startMonitoringSSLCerts() {
		try {
			String camCertFolder = ConfigurationPropertyFactory.getInstance()
					.getStringProperty("CRYPTO.cryptoProvider.Norbevia.certificateLocation")
					.getValue();
			certChangeMonitor = new FileChangeMonitor(
					camCertFolder,
					CAM_KEYSTORE_FILENAME,
					flipperModule.executorService(),
					CERT_FILE_CHECK_INTERVAL_SECS);
			certChangeMonitor.addObserver( new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					// Each keystore change restarts the whole module, on the monitor's scheduler
					// thread.
					flipperModule.restart();
				}	
			});
			certChangeMonitor.start();
		} catch (Exception e) {
			// The failure is logged and startup continues without cert watching.
			log.error("failed to start monitor that watches for changes to SSL certs", e);
		}
	}

	private void stopMonitoringSSLCerts() {
		try {
			certChangeMonitor.stop();
		} catch (Exception e) {
			// Exceptions, including one from a monitor that never started, are logged so
			// contextDestroyed still goes on to stop the module.
			log.error("failed to stop monitor that watches for changes to SSL certs", e);
		}
	}

	static String resolveLocalHost (String hostname) throws UnknownHostException {
		String localHostname = hostname;
		// Only the literal name localhost, in any case, is replaced with this machine's host name;
		// any other value is returned unchanged.
		if (LOCALHOST.equalsIgnoreCase(hostname)) {
			localHostname = InetAddress.getLocalHost().getHostName();
			log.info("resolved localhost to: " + localHostname);
		}
		return localHostname;
	}

	/**
	 * Uses the global configuration factory; the two-argument overload takes the factory as a
	 * parameter.
	 */
	FlipperModule makeFlipperModule(FlipperModuleBuilder flipperModuleBuilder) {
		return makeFlipperModule(flipperModuleBuilder, ConfigurationPropertyFactory.getInstance());
	}

	FlipperModule makeFlipperModule(FlipperModuleBuilder flipperModuleBuilder, ConfigurationPropertyFactory cpf) {
		FlipperModule module = null;
		try {
			String gitreposDir = ConfigurationUtils.resolvePath(FLIPPER_DATA_FLIPPER_DIR);
			File discoveryCacheDir = new File(ConfigurationUtils.resolvePath(FLIPPER_DATA_DISCOVERY_DIR));
			String bindAddr = cpf.getStringProperty("CFS.configGroupMemberHost").get();
			// An empty member host is logged as fatal but replaced with localhost, which the next
			// step turns into the machine's host name.
			if(StringUtils.isEmpty(bindAddr)){
				log.error("Fatal configuration problem! configGroupMemberHost must be set! Default to 'localhost'.");
				bindAddr = LOCALHOST;
			}
			bindAddr = resolveLocalHost(bindAddr);
			// A missing sync port gives -1, and that value is also published as the filter's
			// allowed port.
			int syncPort = cpf.getIntProperty("CFS.configGroupMemberSyncPort", -1).get();
			mutAuthSSLPort = Integer.toString(syncPort); 
			int coordinationPort = cpf.getIntProperty("CFS.configGroupMemberCoordinationPort", -1).get();
			String baseUrl = new URL("https", bindAddr, syncPort, "").toString();
			String peers = buildPeers(cpf);
			String groupPassword = getGroupPassword(cpf);
			if(StringUtils.isEmpty(groupPassword)){
				log.error("Fatal configuration problem! configuration group password must be set!");
			}
			String groupName = cpf.getStringProperty("CFS.configGroupName").get();
			log.debug("Flipper local member connection: bindAddr=" + bindAddr
					+ ", coordiPort=" + coordinationPort);

			module = flipperModuleBuilder
					.withGitRepoBaseDir(gitreposDir)
					.withBaseUrl(baseUrl)
					.withBindAddress(bindAddr, coordinationPort)
					.withPeers(peers)
					.withSSL(true)
					.withGroupPassword(groupPassword)
					.withGroupName(groupName)
					.withDiscoveryCacheFolder(discoveryCacheDir)
					.asPreferredLeader(ConfigurationUtils.isCMEnabled())
					.build();
		} catch (Exception e) {
			// On any failure the error is logged and null is returned.
			log.error("exception building Flipper module: ", e);
		}
		return module;
	}

	/**
	 * Builds a single peer string in host:port form, resolving localhost as for the bind address;
	 * contact host localhost on machine node1 with port 9443 gives node1:9443.
	 */
	String buildPeers(ConfigurationPropertyFactory cpf) throws UnknownHostException {
		String configGroupContactHost = cpf.getStringProperty("CFS.configGroupContactHost").get();
		configGroupContactHost = resolveLocalHost(configGroupContactHost);
		String configGroupContactPort = cpf.getStringProperty("CFS.configGroupContactPort").get();
		return configGroupContactHost + ':' + configGroupContactPort;
	}

	private String getGroupPassword(ConfigurationPropertyFactory cpf) {
		return "<GROUP_PASSWORD>";
	}

	public boolean runningOnCloud()
	{
		String cloud = System.getenv("RUNNING_ON_CLOUD");
		log.debug("env var RUNNING_ON_CLOUD=" + cloud);
		// parseBoolean is true only for the text true in any case, so an unset variable (null)
		// gives false.
		return Boolean.parseBoolean(cloud);
	}
}
