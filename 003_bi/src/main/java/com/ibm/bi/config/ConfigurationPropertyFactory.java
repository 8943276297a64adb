/*
 * Gives the process one shared access point to dynamic configuration built on Archaius. The first
 * getInstance call wires a source factory, a polling executor, a properties reader and an
 * ArchaiusSetup, then initializes the setup before the factory itself. Callers either fetch typed
 * dynamic properties, each name first passed through ConfigurationUtils.replacePathDelimiter, or
 * register a consumer with whenReady. A ready flag, guarded by the instance lock, decides whether
 * consumers run at once or are queued. If sources are not ready at initialize, a ReadyChecker
 * polls every 100 ms on its own executor until they are; makeReady then tears it down and runs the
 * queued consumers outside the lock.
 */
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
 * The main access API for the Configuration service.
 * <p>
 * Singleton pattern. So, only create an instance the first call to getInstance().
 */
public class ConfigurationPropertyFactory
{
    private  static final Logger LOG = LoggerFactory.getLogger(ConfigurationPropertyFactory.class);
  	/**
  	 * Created lazily by getInstance or replaced through setInstance; produceWhenReady and
  	 * provideConfig pass this static value, not this, to consumers.
  	 */
  	private  static ConfigurationPropertyFactory instance;
   
   	private DynamicPropertyFactory 		dynamicPropertyFactory;
    private ArchaiusSetup                   archaiusSetup;


    /**
     * Read and written only under the instance lock, and once set to true no shown code sets it
     * back to false.
     */
    private boolean ready = false;
    /**
     * This field, scheduledReadyCheck and readyChecker are non-null only while readiness is being
     * polled; makeReady nulls all three.
     */
    private 						  ScheduledExecutorService 	    readyCheckScheduledExecSvc;
    private 						  ScheduledFuture<?>            scheduledReadyCheck;
    private ReadyChecker 			           		                readyChecker;

    /**
     * Created on the first consumer registered before readiness, then drained and set back to null
     * when readiness is reached.
     */
    private                   List<Consumer<ConfigurationPropertyFactory>> waitingForConfig;

    static {
        // Runs at class load, so both system properties are set before the constructor first calls
        // DynamicPropertyFactory.getInstance and Archaius reads them.
        ConfigurationPropertyFactory.setDisableDefaultConfig("true");
        System.setProperty("archaius.configuration.disableDelimiterParsing", "true");
    }


   /**
     * Sets the system property that controls whether Archaius loads its default configuration.
     *
     * @param value the property value
     */
    protected static void setDisableDefaultConfig(String value) {
        System.setProperty("archaius.dynamicProperty.disableDefaultConfig", value);
    }

    /**
     * create an initialized singleton ConfigurationPropertyFactory instance.
     */
    private static void makeConfigurationPropertyFactory() {
        // The one polling executor built here is shared by the properties reader and the Archaius
        // setup.
        ConfigurationSourceFactoryInt configSourceFactory = new ConfigurationSourceFactory();
        ScheduledExecutorService scheduledExecutorService = FixedDelayPollingSchedulerOnYourExecutor.makePollingExecutorService("com.ibm.bi.config.Poller");

        PropertiesReader propertiesReader = new PropertiesReader(ConfigurationUtils.getRepositoryRoot(), scheduledExecutorService);
        ArchaiusSetup archaiusSetup = new ArchaiusSetup(configSourceFactory, propertiesReader, scheduledExecutorService);
        // The instance is published before either initialize runs, so a consumer run during
        // instance.initialize already gets a non-null instance. archaiusSetup.initialize must come
        // first because instance.initialize asks it whether the sources are ready.
        instance = new ConfigurationPropertyFactory(archaiusSetup);
        archaiusSetup.initialize();
        instance.initialize();
    }

    /**
     * Does not call initialize; makeConfigurationPropertyFactory calls it after the setup is
     * initialized, and a directly built instance stays not ready until initialize is called.
     */
    ConfigurationPropertyFactory(ArchaiusSetup archaiusSetup) {
        this.archaiusSetup = archaiusSetup;
        dynamicPropertyFactory = DynamicPropertyFactory.getInstance();

    }


    /**
     * get the singleton instance of this ConfigurationPropertyFactory.
     *
     * This method is synchronized to avoid creating more than one instance.
     *
     * @return instance of ConfigurationPropertyFactory
     */
    public synchronized static ConfigurationPropertyFactory getInstance() {
        // The static synchronized method holds the class lock, so concurrent first callers build
        // and initialize the factory only once.
        if (instance == null) {
            makeConfigurationPropertyFactory();
        }
        return instance;
    }

    /**
     * set the singleton instance of this ConfigurationPropertyFactory.
     *
     * @param instance instance of ConfigurationPropertyFactory
     */
    public static void setInstance(ConfigurationPropertyFactory instance) {
        ConfigurationPropertyFactory.instance = instance;
    }


    /**
     * allow a caller to receive the singleton instance only after the configuration has successfully started up.
     * <p>
     * Note: if the configuration is already ready, the consumer is run on the calling thread.
     *
     * @param configConsumer receives the instance once the configuration is ready
     */
    public static void whenReady(Consumer<ConfigurationPropertyFactory> configConsumer) {
        // May build and initialize the singleton first, so the consumer can run before this call
        // returns if the sources are ready at once.
        getInstance().produceWhenReady(configConsumer);
    }

    private void produceWhenReady(Consumer<ConfigurationPropertyFactory> configConsumer) {
        // The same lock guards ready in initialize and makeReady. A consumer therefore either sees
        // ready as true or is added to the list before that list is drained, so it is neither lost
        // nor run twice. In the ready case the consumer runs while this lock is held.
        synchronized (this) {
            if (ready) {
                LOG.debug("produceWhenReady: config is ready so give it to consumer {} on calling thread.", configConsumer);
                configConsumer.accept(instance);
            } else {
                LOG.debug("produceWhenReady: config is NOT ready.  Will call consumer {} when it is ready.", configConsumer);
                // The list is null both before the first early registration and after a drain, so
                // it is recreated here when needed.
                if (waitingForConfig == null) {
                    waitingForConfig = new ArrayList<>();
                }
                waitingForConfig.add(configConsumer);
            }
        }
    }

    void initialize() {
        // The consumers are copied into a local list under the lock and run after the lock is
        // released, so a slow consumer or one that calls back into this class does not block other
        // threads.
        List<Consumer<ConfigurationPropertyFactory>> pending = new ArrayList<>();
        synchronized (this) {
            // If the sources are already ready, no poller is created and the three polling fields
            // stay null.
            if (archaiusSetup.configSourcesReady()) {
                ready = true;
                if (waitingForConfig != null) {
                    pending.addAll(waitingForConfig);
                    waitingForConfig = null;
                }
            } else {
                LOG.debug("initialize: config sources are NOT ready. Scheduling periodic checks");
                readyCheckScheduledExecSvc      = FixedDelayPollingSchedulerOnYourExecutor.makePollingExecutorService("com.ibm.bi.config.readyChecker");
                readyChecker             = this.new ReadyChecker();
                // First check after 100 ms, then every 100 ms, on an executor used only for this
                // check.
                scheduledReadyCheck             = readyCheckScheduledExecSvc.scheduleAtFixedRate(readyChecker, 100,100, TimeUnit.MILLISECONDS);
            }
        }
        provideConfig(pending);
    }

    /**
     * Called only from ReadyChecker on the ready-check thread, after it has seen
     * configSourcesReady return true.
     */
    private void makeReady() {
        List<Consumer<ConfigurationPropertyFactory>> pending = new ArrayList<>();
            synchronized (this) {
            ready = true;
            // cancel(false) does not interrupt, so the run that is executing this method finishes.
            // shutdown then releases the executor's thread once that run returns.
            scheduledReadyCheck.cancel(false);
            scheduledReadyCheck = null;
            readyCheckScheduledExecSvc.shutdown();
            readyCheckScheduledExecSvc = null;
            readyChecker = null;
            if (waitingForConfig != null) {
                pending.addAll(waitingForConfig);
                // The list is cleared and set to null after copying, so a later produceWhenReady
                // sees ready and runs its consumer directly instead of adding to a stale list.
                waitingForConfig.clear();
                waitingForConfig = null;
            }
        }
        LOG.debug("configuration is ready, so pass it to any waiting consumers");
        provideConfig(pending);
    }

    /** Gives the instance to each consumer that waited for the configuration, outside the lock. */
    private void provideConfig(List<Consumer<ConfigurationPropertyFactory>> pending) {
        // An empty list does nothing. Each consumer is given the static instance, which could
        // differ from this if setInstance replaced it.
        pending.stream().forEach(c -> {
            LOG.debug("provide config to consumer {}", c);
            try {
                c.accept(instance);
            } catch (RuntimeException x) {
                // A RuntimeException from one consumer is logged and the loop moves on to the
                // rest; an Error is not caught and ends the loop.
                LOG.error("consumer {} failed when configuration became ready", c, x);
            }
            LOG.debug("returned from consumer {}", c);
        });
    }


    /**
     * An inner class, so it reads the outer archaiusSetup and calls the outer makeReady.
     */
    private class ReadyChecker implements Runnable
    {
        @Override
        public void run()
        {
            // Catching every exception keeps the scheduled task alive, because a
            // scheduleAtFixedRate task that throws is not run again. The check then retries on the
            // next 100 ms tick.
            try{
            if (archaiusSetup.configSourcesReady()) {
                LOG.info("ReadyChecker: config sources are ready.");
                makeReady();
            }
               }catch(Exception x){
                LOG.error("error checking if configuration is ready", x);
                //continue
            }
        }
    }


    public ArchaiusSetup getArchaiusSetup() {
        return archaiusSetup;
    }

    /**
     * Looks for keys from the configuration sources matching the provided string.
     * 
     * @param keypath appears in the starting tree of one or more keys
     *
     * @return ArrayList with one or more keys ( dot-separated ).
     */
    public ArrayList<String> getKeyNames(String keypath)
    {
        // Delegates the key search to ArchaiusSetup.
        return archaiusSetup.getKeyNames(keypath);
    }

    /**
     * Get the full non-sensitive key name for the specified full or partial name.
     * 
     * @param keyname key name (or partial name). ( dot separated )
     * 
     * @return The full key name as a string.
     */
    public String getNoneSensitiveKeyname(String keyname)
    {
		// Delegates name resolution to ArchaiusSetup.getNonSensitiveFullKeyname.
		return archaiusSetup.getNonSensitiveFullKeyname(keyname);
    }

    public DynamicStringProperty getStringProperty(String propName) {
        // With no default given, an unset property reads as the string "default" rather than null.
        String defaultValue = "default";
        // Every getter normalizes the name with replacePathDelimiter before lookup, so the logged
        // and looked-up name may differ from what the caller passed.
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicStringProperty propValue  = dynamicPropertyFactory.getStringProperty(propName, defaultValue);
        // The get call in the log arguments reads the current value every time, even when debug
        // logging is off.
        LOG.debug("getStringProperty({}) returns \"{}\".", propName, propValue.get());
        return propValue;
    }


    public DynamicStringProperty getStringProperty(String propName, String defaultValue) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicStringProperty propValue  = dynamicPropertyFactory.getStringProperty(propName, defaultValue);
        LOG.debug("getStringProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }


    public DynamicStringProperty getStringProperty(String propName, String defaultValue, Runnable propertyChangeCallback) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        // Archaius runs the callback when the property's value changes; the returned object keeps
        // tracking later updates.
        DynamicStringProperty propValue  = dynamicPropertyFactory.getStringProperty(propName, defaultValue, propertyChangeCallback);
        LOG.debug("getStringProperty({},{},propertyChangeCallback) returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }

    /**
     * Int, long, boolean, float and double getters follow the same pattern: normalize the name,
     * ask the Archaius factory with the caller's default, log the current value, and return the
     * dynamic handle.
     */
    public DynamicIntProperty getIntProperty(String propName, int defaultValue) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicIntProperty propValue  = dynamicPropertyFactory.getIntProperty(propName, defaultValue);
        LOG.debug("getIntProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }


    public DynamicIntProperty getIntProperty(String propName, int defaultValue, Runnable propertyChangeCallback) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicIntProperty propValue  = dynamicPropertyFactory.getIntProperty(propName, defaultValue, propertyChangeCallback);
        LOG.debug("getIntProperty({},{},propertyChangeCallback) returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }




    public DynamicLongProperty getLongProperty(String propName, long defaultValue) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicLongProperty propValue  = dynamicPropertyFactory.getLongProperty(propName, defaultValue);
        LOG.debug("getLongProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }


    public DynamicLongProperty getLongProperty(String propName, long defaultValue, Runnable propertyChangeCallback) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicLongProperty propValue  = dynamicPropertyFactory.getLongProperty(propName, defaultValue, propertyChangeCallback);
        LOG.debug("getLongProperty({},{},propertyChangeCallback) returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }


    public DynamicBooleanProperty getBooleanProperty(String propName, boolean defaultValue) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicBooleanProperty propValue  = dynamicPropertyFactory.getBooleanProperty(propName, defaultValue);
        LOG.debug("getBooleanProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }

    public DynamicBooleanProperty getBooleanProperty(String propName, boolean defaultValue, Runnable propertyChangeCallback) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicBooleanProperty propValue  = dynamicPropertyFactory.getBooleanProperty(propName, defaultValue, propertyChangeCallback);
        LOG.debug("getBooleanProperty({},{},propertyChangeCallback returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }



    public DynamicFloatProperty getFloatProperty(String propName, float defaultValue) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicFloatProperty propValue  = dynamicPropertyFactory.getFloatProperty(propName, defaultValue);
        LOG.debug("getFloatProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }


    public DynamicFloatProperty getFloatProperty(String propName, float defaultValue, Runnable propertyChangeCallback) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicFloatProperty propValue  = dynamicPropertyFactory.getFloatProperty(propName, defaultValue, propertyChangeCallback);
        LOG.debug("getFloatProperty({},{},propertyChangeCallback) returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }


    /**
     * Unlike the other typed getters, this one returns the result of a second factory lookup for
     * the same name and default rather than the propValue it logged.
     */
    public DynamicDoubleProperty getDoubleProperty(String propName, double defaultValue) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicDoubleProperty propValue  = dynamicPropertyFactory.getDoubleProperty(propName, defaultValue);
        LOG.debug("getDoubleProperty({},{}) returns \"{}\".", propName, defaultValue, propValue.get());
        return dynamicPropertyFactory.getDoubleProperty(propName, defaultValue);
    }


    public DynamicDoubleProperty getDoubleProperty(String propName, double defaultValue, Runnable propertyChangeCallback) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        DynamicDoubleProperty propValue  = dynamicPropertyFactory.getDoubleProperty(propName, defaultValue, propertyChangeCallback);
        LOG.debug("getDoubleProperty({},{},propertyChangeCallback) returns \"{}\".", propName, defaultValue, propValue.get());
        return propValue;
    }


    /**
     * Contextual getters normalize the name like the others but neither read nor log a value.
     */
    public <T> DynamicContextualProperty<T> getContextualProperty(String propName, T defaultValue) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        return dynamicPropertyFactory.getContextualProperty(propName, defaultValue);
    }

    public <T> DynamicContextualProperty<T> getContextualProperty(String propName, T defaultValue, Runnable propertyChangeCallback) {
        propName = ConfigurationUtils.replacePathDelimiter(propName);
        return dynamicPropertyFactory.getContextualProperty(propName, defaultValue, propertyChangeCallback);
    }


    /**
     * Kept for callers and deprecated; it accepts the call and changes no configuration.
     */
    @Deprecated
    public void setProperty(String key, String value) throws Exception {
    }

    @Deprecated
    public void deleteProperty(String key) throws Exception {
        // Always throws a checked Exception, so callers must handle it.
        throw new Exception("deleteProperty not implemented in java API");
    }


}
