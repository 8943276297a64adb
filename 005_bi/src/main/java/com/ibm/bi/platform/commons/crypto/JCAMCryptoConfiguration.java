package com.ibm.bi.platform.commons.crypto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the cryptographic configuration provider. The provider reading the configuration
 * properties (TitanConfigAPIConfigurationProvider) lives in a module built on top of this one, so
 * it is loaded by class name; when it is not on the class path, or cannot be created, the
 * NOOPCryptoConfigurationProvider is used instead. The provider is created once per class load.
 */
public class JCAMCryptoConfiguration {

	private static final Logger LOGGER = LoggerFactory.getLogger(JCAMCryptoConfiguration.class);

	static final String CONFIG_PROVIDER_CLASS = "com.ibm.bi.platform.commons.cfgprovider.TitanConfigAPIConfigurationProvider";

	private static volatile JCAMCryptoConfigurationProvider provider;

	private JCAMCryptoConfiguration() {
	}

	public static JCAMCryptoConfigurationProvider getProvider() {
		if (provider == null) {
			synchronized (JCAMCryptoConfiguration.class) {
				if (provider == null) {
					provider = loadProvider(CONFIG_PROVIDER_CLASS);
				}
			}
		}
		return provider;
	}

	static JCAMCryptoConfigurationProvider loadProvider(String className) {
		try {
			Class<?> providerClass = Class.forName(className, true, JCAMCryptoConfiguration.class.getClassLoader());
			return (JCAMCryptoConfigurationProvider) providerClass.getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			LOGGER.error("Unable to load the cryptography configuration provider " + className
					+ ", using " + NOOPCryptoConfigurationProvider.class.getName(), e);
			return new NOOPCryptoConfigurationProvider();
		}
	}
}
