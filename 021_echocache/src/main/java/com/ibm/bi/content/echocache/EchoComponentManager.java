/*
 * Owns the lifecycle of the echo cache inside the web application. On context start it builds a
 * cache with default settings, publishes a supplier of its implementation in the servlet context,
 * and waits for the configuration factory; once that is ready it subscribes to the event bus
 * handed to the configuration controller. A change notification schedules a delayed reconfigure
 * unless one is already pending; the reconfigure reloads settings and, only if they differ, stops
 * the old cache and starts a new one before posting ReconfigureComplete. State changes happen
 * under one mutex, and context destruction turns off notifications, cancels pending work and
 * empties the cache.
 */
package com.ibm.bi.content.echocache;

import com.google.common.base.Ticker;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.content.echocache.config.DynamicConfigSource;
import com.ibm.bi.content.echocache.config.DynamicConfigSourceFromCPF;
import com.ibm.bi.content.echocache.config.EchoServiceConfiguration;
import com.ibm.bi.content.echocache.config.EchoServiceConfigurationController;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class EchoComponentManager implements ServletContextListener {

	private static final Logger LOG = LoggerFactory.getLogger(EchoComponentManager.class);

	/**
	 * Attribute name that EchoCacheResource.getImpl reads; both sides must use this same constant.
	 */
	static final String IMPL_CONTEXT_KEY = EchoComponentManager.class.getName() + ".echoCache";

	@Resource(lookup = "concurrent/biScheduledExecSvc")
	private ScheduledExecutorService scheduledExecSvc;

	private final Supplier<String> idSupplier;
	private final Ticker ticker;
	private ServletContext servletContext;
	private EchoServiceConfigurationController configurationController;
	private EchoContentCache echoCacheService;
	/**
	 * Lock shared by the servlet callbacks, the event handler and the scheduled reconfigure
	 * runnable, which can run on different threads.
	 */
	private Object mutex = this;
	private ScheduledFuture<?> pendingReconfigure;
	private EchoServiceConfiguration currentConfiguration = EchoServiceConfiguration.DEFAULT;
	private int reconfigureDelaySeconds = 10;
	private EventBus eventBus = new EventBus();
	private AtomicBoolean isContextInitialized = new AtomicBoolean(false);
	private ResourceImplSupplier echoResourceImplSupplier = new ResourceImplSupplier();

	public EchoComponentManager() {
		ticker = Ticker.systemTicker();
		idSupplier = new IdSupplier();
	}

	EchoComponentManager(Ticker ticker, Supplier<String> idSupplier) {
		this.ticker = ticker;
		this.idSupplier = idSupplier;
	}

	protected void setExcutorService(ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecSvc = scheduledExecutorService;
	}
	
	protected void setReconfigureDelaySeconds(int reconfigureDelaySeconds) {
		this.reconfigureDelaySeconds = reconfigureDelaySeconds;
	}
	
	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {
		LOG.debug("context initialized");
		// Set before the cache is built so change events arriving afterwards are acted on;
		// contextDestroyed clears it so later events and runnables return early.
		isContextInitialized.set(true);
		startNewEchoCache();

		servletContext = contextEvent.getServletContext();
		servletContext.setAttribute(IMPL_CONTEXT_KEY, echoResourceImplSupplier);

		waitForReady();
	}

	protected void waitForReady() {
		LOG.info("waiting for ConfigurationPropertyFactory");
		ConfigurationPropertyFactory.whenReady(
				(cpf) -> onConfigurationReady(new DynamicConfigSourceFromCPF(cpf)));
	}

	void onConfigurationReady(DynamicConfigSource configSource) {
		LOG.debug("configuration is ready, proceeding to configure and [re]start echo service");
		synchronized (mutex) {
			// This object subscribes to the same bus handed to the controller, so ConfigChange
			// events posted there reach onConfigChange.
			eventBus.register(this);
			this.configurationController = new EchoServiceConfigurationController(
					configSource, eventBus);
		}
	}

	@Subscribe
	public void onConfigChange(EchoServiceConfigurationController.ConfigChange changeEvent) {
		LOG.debug("received config change event");

		synchronized (mutex) {
			if (!isContextInitialized.get()) {
				LOG.debug("ignore config change notification "
						+ "because the web context is destroyed");
				return;
			}

			scheduleReconfigure();
		}
	}

	private void scheduleReconfigure() {
		synchronized (mutex) {
			// Folds bursts of changes into the run already scheduled, which reads the latest
			// configuration when it fires.
			if (pendingReconfigure != null) {
				LOG.debug("a reconfigure is already scheduled");
			} else {
				LOG.debug("config changed, scheduling reconfigure 10 seconds from now");
				pendingReconfigure = scheduledExecSvc.schedule(reconfigureRunnable,
						reconfigureDelaySeconds, TimeUnit.SECONDS);
			}
		}
	}

	private Runnable reconfigureRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (mutex) {
				// Cleared first so a change arriving after this run schedules a fresh reconfigure
				// instead of being dropped.
				pendingReconfigure = null;
				if (!isContextInitialized.get()) {
					return;
				}
				EchoServiceConfiguration pendingConfiguration = configurationController
						.loadConfiguration();
				// Relies on EchoServiceConfiguration equality; an unchanged configuration keeps
				// the existing cache and its content.
				if (currentConfiguration.equals(pendingConfiguration)) {
					LOG.debug("reconfiguring: new config is same as old, so do nothing");
					return;
				}
				currentConfiguration = pendingConfiguration;
				LOG.debug("reconfiguring, first stop the old cache service");
				// Stopping invalidates all stored content, so every item is lost on a real
				// reconfigure.
				stopEchoCache();
				LOG.debug("reconfiguring, then start with new configuration");
				startNewEchoCache();
				
				eventBus.post(new ReconfigureComplete());
			}
		}
	};

	private void startNewEchoCache() {
		synchronized (mutex) {
			LOG.debug("starting echo cache with configuration: {}", currentConfiguration);
			echoCacheService = new EchoContentCache(scheduledExecSvc, idSupplier, ticker,
					currentConfiguration);
			echoCacheService.start();
			// Repointing the shared supplier makes resource calls pick up the new implementation
			// on their next lookup.
			echoResourceImplSupplier.setImpl(echoCacheService.getResourceImpl());
		}
	}

	private void stopEchoCache() {
		synchronized (mutex) {
			if (pendingReconfigure != null) {
				// cancel(false) lets an already running reconfigure finish rather than
				// interrupting it.
				pendingReconfigure.cancel(false);
				pendingReconfigure = null;
			}
			if (echoCacheService != null) {
				echoCacheService.stop();
				echoCacheService = null;
			}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent contextEvent) {
		synchronized (mutex) {
			isContextInitialized.set(false);
			if (configurationController != null) {
				configurationController.enableNotifications(false);
			}
			LOG.debug("context destroyed");
			stopEchoCache();
		}
	}
	
	protected EventBus getEventBus() {
		return eventBus;
	}
	
	public static class ReconfigureComplete {
		// nop
	}
}
