package com.ibm.bi.platform.commons.crypto.internal.keystore;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.api.CAMKeyPair;
import com.ibm.bi.platform.commons.crypto.api.Parameters;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A key distributor which handle distribution of key pairs.
 */
public class KeyDistributor {


    private static final Logger LOGGER = LoggerFactory.getLogger(KeyDistributor.class);

    /**
     * Keys are lower-cased provider names and values are class names. A name registered again
     * replaces the earlier class name.
     */
    private static Map<String, String> providerNameToClassName = new HashMap<>();

    private static String defaultProviderName;

    static {
        // Registers "local" as the default. If that fails, defaultProviderName stays null, and
        // getInstance() then fails with could_not_instantiate_key_distributor.
        try {
            addProvider("local", "com.ibm.bi.platform.commons.crypto.internal.keystore.LocalKeyDistributorProvider");
            defaultProviderName = "local";
            LOGGER.info("default key distributor provider is set to {}", defaultProviderName);
        } catch (CAMCryptoException e) {
            LOGGER.error("couldn't add the default key distributor provider", e);
        }
    }

    KeyDistributorSpi keyDisributorSpi;

    /**
     * Constructor
     *
     * @param keyDistributorSpi the the underlying spi
     */
    private KeyDistributor(KeyDistributorSpi keyDistributorSpi) {
        this.keyDisributorSpi = keyDistributorSpi;
        assert keyDisributorSpi != null;
    }

    /**
     * @param name      the name of the provider
     * @param className the fully qualified provide class name
     * @throws CAMCryptoException in case of an error
     */
    public static void addProvider(String name, String className) throws CAMCryptoException {
        KeyDistributorSpi keyDistributorSpi = null;
        try {
            // The class is instantiated once only to check that it loads, has a no-argument
            // constructor and is a KeyDistributorSpi. The instance is discarded and only the class
            // name is kept.
            keyDistributorSpi = (KeyDistributorSpi) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new CAMCryptoException(e,
                    CamCryptoMessageKeys.could_not_add_provider.buildMessage(className));
        }
        if (keyDistributorSpi != null) {
            providerNameToClassName.put(name.toLowerCase(), className);
        }
    }

    /**
     * @return a instance for the default provider name
     * @throws CAMCryptoException in case of an error
     */
    public static KeyDistributor getInstance() throws CAMCryptoException {
        return getInstance(defaultProviderName);
    }

    /**
     * @param providerName the provider name
     * @return a instance for the provider name {@code providerName}
     * @throws CAMCryptoException in case of an error
     */
    public static KeyDistributor getInstance(String providerName) throws CAMCryptoException {
        KeyDistributorSpi keyDistributorSpi;
        try {
            // Lookup ignores case. An unknown name gives a null class name, and Class.forName then
            // throws. That error is wrapped like any other. Every call creates a new spi instance.
            final String providerClassName = providerNameToClassName.get(providerName.toLowerCase());
            keyDistributorSpi = (KeyDistributorSpi) Class.forName(providerClassName).newInstance();
            return new KeyDistributor(keyDistributorSpi);
        } catch (Exception e) {
            throw new CAMCryptoException(e, CamCryptoMessageKeys.could_not_instantiate_key_distributor.buildMessage(providerName));
        }

    }

    /**
     * @param algorithm the algorithm for the key pair
     * @return the key pair
     * @throws CAMCryptoException in case of an error
     */
    public CAMKeyPair getKeyPair(final String algorithm) throws CAMCryptoException {
        return keyDisributorSpi.engineGetKeyPair(algorithm);
    }

    /**
     * @param algorithm the algorithm for the key pair
     * @param params    the parameters
     * @return the key pair
     * @throws CAMCryptoException in case of an error
     */
    public CAMKeyPair getKeyPair(final String algorithm, final Parameters params)
            throws CAMCryptoException {
        return keyDisributorSpi.engineGetKeyPair(algorithm, params);
    }

    /**
     * The spi of the provider
     */
    public static abstract class KeyDistributorSpi {
        /**
         * @param algorithm the algorithm for the key pair
         * @return the key pair
         * @throws CAMCryptoException in case of an error
         */
        public abstract CAMKeyPair engineGetKeyPair(final String algorithm)
                throws CAMCryptoException;

        /**
         * @param algorithm the algorithm for the key pair
         * @param params    the parameters
         * @return the key pair
         * @throws CAMCryptoException in case of an error
         */
        public abstract CAMKeyPair engineGetKeyPair(final String algorithm, final Parameters params)
                throws CAMCryptoException;
    }
}
