/*
 * Blocks until the configured data directory stops reading as "default", then hands the
 * ConfigurationPropertyFactory to the callback on the caller's thread. callWhenReady first obtains
 * the factory (the injected one, or the global instance when none was given), then repeatedly
 * reads the data directory with a sleep between reads. If the retry limit is exceeded, a
 * SearchException is thrown and the callback is never invoked. The retry limit and sleep length
 * are static, so they are shared by every instance.
 */
package com.ibm.bi.search.util;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;

import java.lang.invoke.MethodHandles;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation repeatedly reads the data directory from the BI Configuration until it is no longer
 * "default", then calls the callback. It implements a configurable sleep between retries and max retries.
 */
public class PollingBiConfig extends BIConfig {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final int DEFAULT_SLEEP_BETWEEN_RETRIES = 1000;
    private static final int DEFAULT_MAX_RETRIES = 600;
    /**
     * These static values are changed only by the package-private setters and reset(), so a change
     * affects all instances until reset() restores the defaults.
     */
    private static int sleepBetweenRetries = DEFAULT_SLEEP_BETWEEN_RETRIES;
    private static int maxRetries = DEFAULT_MAX_RETRIES;

    private ConfigurationPropertyFactory cpf;

    public PollingBiConfig() {
        this(null);
    }

    protected PollingBiConfig(ConfigurationPropertyFactory cpf) {
        this.cpf = cpf;
    }

    @Override
    public void callWhenReady(Consumer<ConfigurationPropertyFactory> callback) {
        // The factory must be resolved before the data directory is read, because getDataDirectory
        // passes cpf to SearchConfig.
        lazyInitializeConfigurationPropertyFactory();
        String dataDir = getDataDirectory();
        LOG.info("BI Configuration is ready. Data directory is {}", dataDir);
        callback.accept(cpf);
    }

    private void lazyInitializeConfigurationPropertyFactory() {
        if (cpf == null) {
            cpf = ConfigurationPropertyFactory.getInstance();
        }
    }

    private String getDataDirectory() {
        int retries = 0;
        String dataDir = SearchConfig.getDataDirectory(cpf);
        while (isNotAvailable(dataDir)) {
            retries++;
            checkMaxRetries(retries);
            sleep(sleepBetweenRetries);
            dataDir = SearchConfig.getDataDirectory(cpf);
        }
        return dataDir;
    }

    private boolean isNotAvailable(String dataDir) {
        return "default".equals(dataDir);
    }

    /**
     * With the default of 600, retries 1 through 600 pass and each is followed by a 1000 ms sleep;
     * the 601st failed read throws, after about 600 seconds of sleeping.
     */
    private void checkMaxRetries(int retries) {
        if (retries > maxRetries) {
            throw new SearchException(SearchMessageKeys.INTERNAL_ERROR, "Timed out waiting for BI Configuration to be ready");
        }
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOG.info("Interrupted while waiting for BI Configuration to be ready.", e);
            // The interrupt flag is restored, so later Thread.sleep calls in the loop throw at
            // once and the remaining retries run without waiting.
            Thread.currentThread().interrupt();
        }
    }

    static void setMaxRetries(int maxRetries) {
        PollingBiConfig.maxRetries = maxRetries;
    }

    static void setSleepBetweenRetries(int sleepBetweenRetries) {
        PollingBiConfig.sleepBetweenRetries = sleepBetweenRetries;
    }

    static void reset() {
        setMaxRetries(DEFAULT_MAX_RETRIES);
        setSleepBetweenRetries(DEFAULT_SLEEP_BETWEEN_RETRIES);
    }

}
