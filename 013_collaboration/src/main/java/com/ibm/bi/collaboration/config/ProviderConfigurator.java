package com.ibm.bi.collaboration.config;

import com.ibm.bi.json.JsonObject;

/**
 * The Provider Configurator interface provides an abstraction layer to allow all provider specifics to be handled in
 * one place.
 * 
 * Each supported provider type has a class that implements this interface.
 */
public interface ProviderConfigurator
{
    /**
     * @return The provider type that this configurator handles.
     */
    String getType();

    /**
     * @return provider configuration metadata.
     */
    JsonObject getMetadata();

    /**
     * Validate a request payload.
     * 
     * @param payload
     *            The request payload.
     */
    void validate(JsonObject payload);

    /**
     * Convert an API JSON specification into a specification suitable for saving into Collaboration Manager.
     * 
     * @param payload
     *            The request payload.
     * @return A specification suitable for saving.
     */
    String toCMSpecification(JsonObject payload);

    /**
     * @return <code>true</code> if this provider has credentials.
     */
    boolean hasCredentials();

    /**
     * Return the credentials for this CM configuration.
     * 
     * @param payload
     *            the request payload.
     * @return The credentials JSON specification.
     */
    String toCMCredentials(JsonObject payload);

    /**
     * Add properties to the credential payload.
     * 
     * @param payload
     *            the request payload.
     * @param credentials
     *            the credentials that were part of the original request
     * @param isTest
     *            <code>true</code> if this is a temporary provider
     */
    void addCredentialProperties(JsonObject payload, JsonObject credentials, boolean isTest);

    /**
     * Searches the payload for credential placeholder values.
     * 
     * @param payload
     *            The JSON to search for placeholder strings.
     * @return <code>true</code> if there is at least one placeholder value detected.
     */
    boolean findCredentialPlaceholders(JsonObject payload);

    /**
     * Replaces placeholder values in the payload with the corresponding values from the credentials.
     * 
     * @param payload
     *            The JSON to check and replace values in.
     * @param credentials
     *            The credential specific JSON.
     */
    void replaceCredentialPlaceholders(JsonObject payload, JsonObject credentials);
}
