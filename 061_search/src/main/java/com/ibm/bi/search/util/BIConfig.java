/*
 * Instance wrapper that hands a callback straight to the static
 * ConfigurationPropertyFactory.whenReady hook.
 */
package com.ibm.bi.search.util;

import com.ibm.bi.config.ConfigurationPropertyFactory;

import java.util.function.Consumer;

public class BIConfig {

    public void callWhenReady(Consumer<ConfigurationPropertyFactory> callback) {
        ConfigurationPropertyFactory.whenReady(callback);
    }
}
