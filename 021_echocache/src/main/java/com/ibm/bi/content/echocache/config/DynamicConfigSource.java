package com.ibm.bi.content.echocache.config;

import java.util.function.Supplier;

/**
 * An abstract source of Netflix-type dynamic configuration objects.
 * These represent properties read from an underlying source (e.g., a file)
 * that can be updated at arbitrary times as the underlying state changes.
 * Change providers are decoupled from the interface between the source and consumer of the config
 * properties, so that the source can be pluggable.
 */
public interface DynamicConfigSource {
    /**
     * Get an int property
     * @param prop identifier for the property
     * @param defaultValue default value, not associated with actual supplier
     * @param onChangeCallback optional callback to execute whenever the property changes
     * @return a supplier that lets you query the current property value that changes over time
     */
    public Supplier<Integer> getIntProperty(String prop, int defaultValue, Runnable onChangeCallback);
    /**
     * Get a long property
     * @param prop identifier for the property
     * @param defaultValue default value, not associated with actual supplier
     * @param onChangeCallback optional callback to execute whenever the property changes
     * @return a supplier that lets you query the current property value that changes over time
     */
    public Supplier<Long> getLongProperty(String prop, long defaultValue, Runnable onChangeCallback);
}
