/*
 * Adapts a configuration property factory to the DynamicConfigSource interface. Each getter asks
 * the factory for a dynamic property object, passing it the key, the default and the change
 * callback, and then wraps that object in a Supplier.
 */
package com.ibm.bi.content.echocache.config;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;

import java.util.function.Supplier;

public class DynamicConfigSourceFromCPF implements DynamicConfigSource {

    private final ConfigurationPropertyFactory cpf;

    public DynamicConfigSourceFromCPF(ConfigurationPropertyFactory configPropFactory) {
        this.cpf = configPropFactory;
    }

    @Override
    public Supplier<Integer> getIntProperty(String prop, int defaultValue, Runnable onChangeCallback) {
        // The property object is captured rather than its value, so every later get() reads it
        // again instead of returning a snapshot taken here.
        final DynamicIntProperty intProp = cpf.getIntProperty(prop, defaultValue, onChangeCallback);
        return new Supplier<Integer>()
        {
            @Override
            public Integer get()
            {
                return intProp.getValue();
            }
        };
    }

    @Override
    public Supplier<Long> getLongProperty(String prop, long defaultValue, Runnable onChangeCallback) {
        final DynamicLongProperty longProp = cpf.getLongProperty(prop, defaultValue, onChangeCallback);
        return new Supplier<Long>()
        {
            @Override
            public Long get()
            {
                return longProp.getValue();
            }
        };
    }

}
