/*
 * Presents only the environment variables whose names are in a given set. getMap copies just the
 * whitelisted entries, and getProperty returns null for any other name. containsKey and getKeys
 * answer from the whitelist itself, even for names the environment lacks.
 */
package com.ibm.bi.config.setup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.EnvironmentConfiguration;

public class WhitelistEnvironmentConfiguration extends EnvironmentConfiguration {
    
    private Set<String> whitelist;
    
    public WhitelistEnvironmentConfiguration(Set<String> whitelist) {
        this.whitelist = whitelist;
    }

    @Override
    public Map<String, Object> getMap() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> ee : super.getMap().entrySet()) {
            if (whitelist.contains(ee.getKey())) {
                result.put(ee.getKey(), ee.getValue());
            }
        }
        return result;
    }

    @Override
    public Object getProperty(String key) {
        return (whitelist.contains(key) ? super.getProperty(key) : null);
    }

    @Override
    public boolean containsKey(String key) {
        // Returns true for a whitelisted name even when the variable is unset.
        return whitelist.contains(key);
    }

    @Override
    public Iterator<String> getKeys() {
        // The iterator runs over the whitelist set, so it can yield names that have no value.
        return whitelist.iterator();
    }
    
    public void putPropertyForTesting(String key, String value) {
        // Writes straight into the inherited map, but the entry is visible only if its key is
        // whitelisted.
        super.map.put(key, value);
    }

}
