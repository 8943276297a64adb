package com.ibm.bi.collaboration.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

/**
 * A Provider Configurator Factory manages all classes that implement the Provider Configurator interface.
 */
@ApplicationScoped
public class ProviderConfiguratorFactory
{
    // Map of ProviderConfigurator keyed by provider type.
    private Map<String, ProviderConfigurator> configuratorMap = new HashMap<>();

    /**
     * CDI supplies every ProviderConfigurator bean. If two beans report the same type, the one
     * iterated later replaces the earlier one in the map.
     */
    @Inject
    void setConfigurators(@Any Instance<ProviderConfigurator> configurators)
    {
        // With no beans the map stays empty. Lookups then return null, and type lists give an
        // empty collection.
        if (!configurators.isUnsatisfied())
        {
            for (ProviderConfigurator providerConfigurator : configurators)
            {
                configuratorMap.put(providerConfigurator.getType(), providerConfigurator);
            }
        }
    }

    /**
     * Easy access method to retrieve specific providers based on a list of types for configuration.
     * 
     * @param supportedPlatforms
     *            A list of provider configuration types. Only those types specified will be returned.
     * @return the corresponding provider configurators.
     */
    public Collection<ProviderConfigurator> getProviderConfigurators(List<String> supportedPlatforms)
    {
        List<ProviderConfigurator> result = new ArrayList<>();

        // The result follows HashMap key order, not the order of supportedPlatforms. Listed types
        // with no configurator are skipped without error.
        for (String key : this.configuratorMap.keySet())
        {
            if (supportedPlatforms.contains(key))
            {
                result.add(this.configuratorMap.get(key));
            }
        }
        // Callers receive a read-only view.
        return Collections.unmodifiableCollection(result);
    }

    /**
     * Specific getter for a ProviderConfigurator based on the provider type.
     * 
     * @param providerType
     *            The type of the provider configuration.
     * @return The ProviderConfigurator for the given provider type.
     */
    public ProviderConfigurator getProviderConfigurator(String providerType)
    {
        // Returns null for an unknown or null type.
        return this.configuratorMap.get(providerType);
    }
}
