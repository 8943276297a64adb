package com.ibm.bi.search.util;

import com.ibm.bi.config.ConfigurationPropertyFactory;

import java.util.function.Consumer;

/**
 * Simply calls the given callback, passing a ConfigurationPropertyFactory that was supplied upon
 * construction.
 */
public class PassThroughBiConfig extends BIConfig {
    private final ConfigurationPropertyFactory configFactory;

    public PassThroughBiConfig(ConfigurationPropertyFactory configFactory) {
        this.configFactory = configFactory;
    }

    @Override
    public void callWhenReady(Consumer<ConfigurationPropertyFactory> callback) {
        // Runs the callback at once on the calling thread with the factory given at construction,
        // which may be null; nothing is awaited.
        callback.accept(configFactory);
    }

}
