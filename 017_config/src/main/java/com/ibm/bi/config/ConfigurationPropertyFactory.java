package com.ibm.bi.config;

import com.ibm.bi.config.external.FixedDelayPollingSchedulerOnYourExecutor;
import com.ibm.bi.config.external.PropertiesReader;
import com.ibm.bi.config.setup.ArchaiusSetup;
import com.ibm.bi.config.setup.ConfigurationSourceFactory;
import com.ibm.bi.config.setup.ConfigurationSourceFactoryInt;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicContextualProperty;
import com.netflix.config.DynamicDoubleProperty;
import com.netflix.config.DynamicFloatProperty;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the Java API entry point to the configuration properties library. Each service should use this class
 * to get access to the configuration properties.
 */
public class ConfigurationPropertyFactory {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationPropertyFactory.class);

    /** a single instance of the class */
    private static ConfigurationPropertyFactory instance;

    private DynamicPropertyFactory dynamicPropertyFactory;

    private ArchaiusSetup archaiusSetup;

    // is this object ready to use
    private boolean ready = false;

    // thread for checking when the configuration is ready
    private ScheduledExecutorService readyCheckScheduledExecSvc;

    // when we schedule the config ready check, record this so that we can
    // cancel it once the configuration is ready
    private ScheduledFuture<?> scheduledReadyCheck;

    // the task that checks to see if all sources are ready
    private ReadyChecker readyChecker;

    private List<Consumer<ConfigurationPropertyFactory>> waitingForConfig;

    static {
        // turn off the archaius default configuration source.
        setDisableDefaultConfig("true");
        // turn off delimiter parsing in archaius.
        System.setProperty("archaius.configuration.disableDelimiterParsing", "true");
    }

    // sets whether the archaius default configuration is disabled
    protected static void setDisableDefaultConfig(final String value){
    	// This only works if it is set before Archaius builds its configuration. The static block
    	// runs before any constructor, so DynamicPropertyFactory.getInstance() sees it.
    	System.setProperty("archaius.dynamicProperty.disableDefaultConfig", value);
    }

    /**
     * creates and wires everything up to make an instance of this class.
     */
    private static void makeConfigurationPropertyFactory() {
        // create CSF
        final ConfigurationSourceFactoryInt configSourceFactory = new ConfigurationSourceFactory();

        // create PR
        ScheduledExecutorService executorService = null;
        // One polling executor is shared by the properties reader and the Archaius setup.
        executorService = FixedDelayPollingSchedulerOnYourExecutor.makePollingExecutorService("com.ibm.bi.config.Poller");
        final PropertiesReader propertiesReader = new PropertiesReader(ConfigurationUtils.getRepositoryRoot(), executorService);

        // create AS
        final ArchaiusSetup archaiusSetup = new ArchaiusSetup(configSourceFactory, propertiesReader, executorService);

        // create CPF
        instance = new ConfigurationPropertyFactory(archaiusSetup);

        // The setup must be initialized before instance.initialize(), because that method
        // immediately asks archaiusSetup whether the config sources are ready.
        // The instance is set first because the setup may call getInstance again on this thread
        // (on cloud the Flipper layers do). A failed start clears it, so the next call retries.
        try {
            archaiusSetup.initialize();
            instance.initialize();
        } catch (final RuntimeException x) {
            instance = null;
            throw x;
        }
    };

    /**
     * This is an internal constructor.
     *
     * @param archaiusSetup
     */
    ConfigurationPropertyFactory(final ArchaiusSetup archaiusSetup) {
        this.archaiusSetup = archaiusSetup;
        // Obtained after the static block has set the Archaius system properties.
        dynamicPropertyFactory = DynamicPropertyFactory.getInstance();
    }

    // getInstance
    public static synchronized ConfigurationPropertyFactory getInstance() {

        // The class lock means only the first caller builds the instance, and concurrent callers
        // wait for it. A non-null value passed to setInstance prevents this build.
        if (instance == null) {
            makeConfigurationPropertyFactory();
        }

        return instance;
    }

    /**
     * Replaces the singleton without taking the class lock. Passing null makes the next
     * getInstance build a new one.
     */
    public static void setInstance(final ConfigurationPropertyFactory optionalInstance) {
        instance = optionalInstance;
    }

    /** Gives the instance to the consumer once the config is ready */
    public static void whenReady(final Consumer<ConfigurationPropertyFactory> configConsumer) {

        getInstance().produceWhenReady(configConsumer);
    }

    private void produceWhenReady(final Consumer<ConfigurationPropertyFactory> configConsumer) {

        // The ready flag and the waiting list are only read and changed while holding this lock.
        synchronized (this) {

            if (ready) {
                LOG.debug("produceWhenReady: config is ready so give it to consumer {} on calling thread.", configConsumer);
                // When the config is already ready, the consumer runs on the caller's thread while
                // this object's lock is held.
                configConsumer.accept(instance);
            } else {
                LOG.debug("produceWhenReady: config is NOT ready.  Will call consumer {} when it is ready.", configConsumer);
                // The list is created lazily and set back to null once it has been drained in
                // makeReady.
                if (waitingForConfig == null) {
                    waitingForConfig = new ArrayList<>();
                }
                waitingForConfig.add(configConsumer);
            }
        }
    }

    /**
     * If the config sources are already ready, the instance is usable immediately. Otherwise a periodic check is
     * scheduled that detects when the configuration is ready.
     */

    void initialize() {
        final List<Consumer<ConfigurationPropertyFactory>> pending = new ArrayList<>();
        // The readiness test and the scheduling happen together under the lock, so
        // produceWhenReady cannot see a half-started state.
        synchronized (this) {
            if (archaiusSetup.configSourcesReady()) {
                ready = true;
                if (waitingForConfig != null) {
                    pending.addAll(waitingForConfig);
                    waitingForConfig = null;
                }
            } else {
                LOG.debug("initialize: config sources are NOT ready. Scheduling periodic checks");
                readyCheckScheduledExecSvc = FixedDelayPollingSchedulerOnYourExecutor.makePollingExecutorService("com.ibm.bi.config.readyChecker");
                readyChecker = new ReadyChecker();
                // The first check runs after 100 ms, then every 100 ms until makeReady cancels it.
                // The checks do not overlap each other.
                scheduledReadyCheck = readyCheckScheduledExecSvc.scheduleAtFixedRate(readyChecker, 100, 100, TimeUnit.MILLISECONDS);
            }
        }
        provideConfig(pending);
    }

    /**
     * Runs on the ready-checker thread. The waiting consumers are copied out under the lock and
     * called after it is released, so a slow consumer does not block other callers, and a consumer
     * that calls whenReady again sees ready already true and runs at once instead of being queued.
     */
    private void makeReady() {
        // cancel the scheduled ready check
        // and provide the configured conf prop factory instance to anybody who has asked to be given it once
        // configuration is ready

        final List<Consumer<ConfigurationPropertyFactory>> pending = new ArrayList<>();

        synchronized (this) {

            // Set under the same lock that produceWhenReady checks, so each consumer is either run
            // directly there or is already in waitingForConfig when it gets drained below. None is
            // lost or run twice.
            ready = true;

            // Passing false means the run that is calling this method is not interrupted.
            // Cancelling stops any later runs, so makeReady is not reached again from the checker.
            scheduledReadyCheck.cancel(false);
            scheduledReadyCheck = null;

            // Lets the current check finish, then frees the checker thread. From here on the
            // scheduled fields are null.
            readyCheckScheduledExecSvc.shutdown();
            readyCheckScheduledExecSvc = null;

            readyChecker = null;

            if (waitingForConfig != null) {
                pending.addAll(waitingForConfig);
                waitingForConfig.clear();
                waitingForConfig = null;
            }
        }

        // now outside the lock let the consumers know we have a valid config instance available
        LOG.debug("configuration is ready, so pass it to any waiting consumers");
        provideConfig(pending);
    }

    /** Gives the instance to each consumer that waited for the configuration, outside the lock. */
    private void provideConfig(List<Consumer<ConfigurationPropertyFactory>> pending) {
        // Consumers run in the order they were queued and receive the static instance. An
        // exception from one is logged and the remaining consumers are still called.
        pending.stream().forEach(c -> {
            LOG.debug("provide config to consumer {}", c);
            try {
                c.accept(instance);
            } catch (final RuntimeException x) {
                LOG.error("error from consumer {}", c, x);
            }
            LOG.debug("returned from consumer {}", c);
        });
    }

    /**
     * This is an inner class because it reads the outer archaiusSetup and calls makeReady on the
     * enclosing instance.
     */
    private class ReadyChecker implements Runnable {
        @Override
        public void run() {

            // This catch is needed because a periodic task that throws is never run again by
            // scheduleAtFixedRate, so one failed check would stop all later checks and the config
            // would never become ready.
            try {
                if (archaiusSetup.configSourcesReady()) {
                    LOG.info("ReadyChecker: config sources are ready.");
                    makeReady();
                }
            } catch (final Exception x) {
                LOG.error("error checking if configuration is ready", x);
            }
        }
    }

    /**
     * @return the ArchaiusSetup used by this instance
     */
    public ArchaiusSetup getArchaiusSetup() {
        return archaiusSetup;
    }
    
	/**
	 * Get list of key names under provided keypath. Names meant to be passed to subsequent get<> calls.
	 * Names that are returned will not have the keypath that is passed in in them. That keypath must be
	 * known and prepended by the client.
	 * 
	 * @param keypath - assumed to have no trailing slash
	 * @return list of keynames.
	 */
	public ArrayList<String>  getKeyNames(String keypath) {

		return archaiusSetup.getKeyNames(keypath);

	}
	

	
	
	/**
	 * Get the non-sensitive full key name for the provided key name.
	 * 
	 * @param keyname the key name to look up
	 * @return the non-sensitive full key name.
	 */
	public String getNoneSensitiveKeyname(String keyname) {

		return archaiusSetup.getNonSensitiveFullKeyname(keyname);

	}

    // String property API calls ----------------------------------------------------------

    public DynamicStringProperty getStringProperty(String propName) {
        // This value is returned while the property has no value in any configuration source.
        final String defaultValue = "default";

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        DynamicStringProperty propValue = null;

        propValue = dynamicPropertyFactory.getStringProperty(propName, defaultValue);

        // get() is evaluated for the log argument even when debug logging is off.
        LOG.debug("getStringProperty({}) returns \"{}\".", propName, propValue.get());

        return propValue;
    }

    public DynamicStringProperty getStringProperty(String propName, final String defaultValue) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicStringProperty propValue = dynamicPropertyFactory.getStringProperty(propName, defaultValue);

        LOG.debug("getStringProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    public DynamicStringProperty getStringProperty(String propName, final String defaultValue, final Runnable propertyChangeCallback) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicStringProperty propValue = dynamicPropertyFactory.getStringProperty(propName, defaultValue, propertyChangeCallback);

        LOG.debug("getStringProperty({},{},propertyChangeCallback) returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    // Integer property API calls ----------------------------------------------------------

    public DynamicIntProperty getIntProperty(String propName, final int defaultValue) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicIntProperty propValue = dynamicPropertyFactory.getIntProperty(propName, defaultValue);

        LOG.debug("getIntProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    public DynamicIntProperty getIntProperty(String propName, final int defaultValue, final Runnable propertyChangeCallback) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicIntProperty propValue = dynamicPropertyFactory.getIntProperty(propName, defaultValue, propertyChangeCallback);

        LOG.debug("getIntProperty({},{},propertyChangeCallback) returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    // Long property API calls ----------------------------------------------------------

    public DynamicLongProperty getLongProperty(String propName, final long defaultValue) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicLongProperty propValue = dynamicPropertyFactory.getLongProperty(propName, defaultValue);

        LOG.debug("getLongProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    public DynamicLongProperty getLongProperty(String propName, final long defaultValue, final Runnable propertyChangeCallback) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicLongProperty propValue = dynamicPropertyFactory.getLongProperty(propName, defaultValue, propertyChangeCallback);

        LOG.debug("getLongProperty({},{},propertyChangeCallback) returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    // Boolean property API calls ----------------------------------------------------------

    public DynamicBooleanProperty getBooleanProperty(String propName, final boolean defaultValue) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicBooleanProperty propValue = dynamicPropertyFactory.getBooleanProperty(propName, defaultValue);

        LOG.debug("getBooleanProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    public DynamicBooleanProperty getBooleanProperty(String propName, final boolean defaultValue, final Runnable propertyChangeCallback) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicBooleanProperty propValue = dynamicPropertyFactory.getBooleanProperty(propName, defaultValue, propertyChangeCallback);

        LOG.debug("getBooleanProperty({},{},propertyChangeCallback returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    // Float property API calls ----------------------------------------------------------

    public DynamicFloatProperty getFloatProperty(String propName, final float defaultValue) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicFloatProperty propValue = dynamicPropertyFactory.getFloatProperty(propName, defaultValue);

        LOG.debug("getFloatProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    public DynamicFloatProperty getFloatProperty(String propName, final float defaultValue, final Runnable propertyChangeCallback) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicFloatProperty propValue = dynamicPropertyFactory.getFloatProperty(propName, defaultValue, propertyChangeCallback);

        LOG.debug("getFloatProperty({},{},propertyChangeCallback) returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    // Double property API calls ----------------------------------------------------------

    public DynamicDoubleProperty getDoubleProperty(String propName, final double defaultValue) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicDoubleProperty propValue = dynamicPropertyFactory.getDoubleProperty(propName, defaultValue);

        LOG.debug("getDoubleProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());

        return dynamicPropertyFactory.getDoubleProperty(propName, defaultValue);
    }

    public DynamicDoubleProperty getDoubleProperty(String propName, final double defaultValue, final Runnable propertyChangeCallback) {

        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        final DynamicDoubleProperty propValue = dynamicPropertyFactory.getDoubleProperty(propName, defaultValue, propertyChangeCallback);

        LOG.debug("getDoubleProperty({},{},propertyChangeCallback) returns \"{}\".", propName, defaultValue, propValue.get());

        return propValue;
    }

    public <T> DynamicContextualProperty<T> getContextualProperty(String propName, final T defaultValue) {
        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        // Contextual properties are returned without being logged.
        return dynamicPropertyFactory.getContextualProperty(propName, defaultValue);
    }

    public <T> DynamicContextualProperty<T> getContextualProperty(String propName, final T defaultValue, final Runnable propertyChangeCallback) {
        // clients may use the old linux style path delimiter even though keys have dots in them
        // convert them before use in the apache stuff
        propName = ConfigurationUtils.replacePathDelimiter(propName);

        return dynamicPropertyFactory.getContextualProperty(propName, defaultValue, propertyChangeCallback);
    }

    /**
     * @deprecated Not implemented; does nothing.
     */
    @Deprecated
    public void setProperty(final String key, final String value) throws Exception {
    }

    /**
     * @deprecated Not implemented; always throws.
     */
    @Deprecated
    public void deleteProperty(@SuppressWarnings("unused") final String key) throws Exception {

        // Always throws, whatever key is passed.
        throw new Exception("deleteProperty not implemented in java API");
    }
}
