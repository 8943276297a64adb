package com.ibm.bi.content.echocache.config;

import com.google.common.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local definition/storage and dynamic update handling for the dynamic
 * echo cache configuration items.
 */
public class EchoServiceConfigurationController {

    private static final Logger LOG = LoggerFactory.getLogger(EchoServiceConfigurationController.class);

    private Supplier<Long> itemSizeLimit;
    private Supplier<Long> overallSizeLimitMB;
    private Supplier<Integer> echoCacheExpirySec;
    private Supplier<Integer> maxItemsPerSession;
    private Supplier<Integer> maxCachedSessionCounters;
    private Supplier<Integer> cleanupIntervalSec;

    /**
     * Starts enabled, so the initial run at the end of the constructor posts an event.
     */
    private AtomicBoolean notificationsEnabled = new AtomicBoolean(true);
    /**
     * Event bus for dynamic configuration change notifications
     */
    private final EventBus eventBus;

    /**
     * Config change event object
     * It contains no config details; recipients must recheck config themselves.
     * After receiving this event, recipients should replace any existing configuration params
     * that they use with computations based on the updated dynamic properties, available via
     * {@link #loadConfiguration()}
     */
    public static class ConfigChange {
        public ConfigChange() {}
    }

    /**
     * Bridge between the dynamic configuration tooling and our event bus notification for config changes.
     * Receives notifications from the dynamic configuration source and generates our corresponding event bus event
     */
    private class WhenConfigChanges implements Runnable {
        @Override
        public void run() {
            // Changes that arrive while disabled are dropped and are not replayed when
            // notifications are turned back on.
            if (notificationsEnabled.get()) {
                eventBus.post(new ConfigChange());
            }
        }
    }

    /**
     * One shared instance is registered with all six properties, so a change to any of them posts
     * the same generic event. The field initializer runs before the constructor body, so this is
     * non-null when it is passed in.
     */
    private WhenConfigChanges whenConfigChanges = new WhenConfigChanges();

    /**
     * Get our dynamic properties from a source of dynamic configurations
     */
    public EchoServiceConfigurationController(DynamicConfigSource configSource, EventBus eventBus) {
        this.eventBus = eventBus;
        EchoServiceConfiguration def = EchoServiceConfiguration.DEFAULT;
        itemSizeLimit = configSource.getLongProperty("Content_Service.echoCacheItemSizeLimitBytes",
                def.itemSizeLimit, whenConfigChanges);
        overallSizeLimitMB = configSource.getLongProperty("Content_Service.echoCacheOverallSizeLimitMB",
                def.overallSizeLimitMB, whenConfigChanges);
        echoCacheExpirySec = configSource.getIntProperty("Content_Service.echoCacheExpirySec",
                def.echoCacheExpirySec, whenConfigChanges);
        maxItemsPerSession = configSource.getIntProperty("Content_Service.echoCacheMaxItemsPerSession",
                def.maxItemsPerSession, whenConfigChanges);
        maxCachedSessionCounters = configSource.getIntProperty("Content_Service.echoCacheMaxCachedSessionCounters",
                def.maxCachedSessionCounters, whenConfigChanges);
        // Subscribers registered on the bus after construction miss this initial event.
        cleanupIntervalSec = configSource.getIntProperty("Content_Service.echoCacheCleanupIntervalSec",
                def.cleanupIntervalSec, whenConfigChanges);
        //Run this initially so that registered listeners get a notification that a config change has occurred
        //It can be used, for example, to handle first-time instantiation
        whenConfigChanges.run();
    }

    /**
     * Create an in-memory copy of current dynamic configuration. Config classes can then use these data.
     * @return a {@link EchoServiceConfiguration} representing the present dynamic configuration.
     */
    public EchoServiceConfiguration loadConfiguration() {
        // Each property is read separately, so a change between reads can give a mix of old and
        // new values. The ConfigChange event posted for that change prompts another load.
        EchoServiceConfiguration cfg = new EchoServiceConfiguration();
        cfg.itemSizeLimit = itemSizeLimit.get();
        cfg.overallSizeLimitMB = overallSizeLimitMB.get();
        cfg.echoCacheExpirySec = echoCacheExpirySec.get();
        cfg.maxItemsPerSession = maxItemsPerSession.get();
        cfg.maxCachedSessionCounters = maxCachedSessionCounters.get();
        cfg.cleanupIntervalSec = cleanupIntervalSec.get();
        // The guard skips building the string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("loaded configuration: " + cfg.toString());
        }
        return cfg;
    }

    /**
     * Enable and disable notifications about config changes
     */
    public void enableNotifications(boolean enable) {
        // This only gates events. loadConfiguration still returns the current values.
        notificationsEnabled.set(enable);
    }

}
