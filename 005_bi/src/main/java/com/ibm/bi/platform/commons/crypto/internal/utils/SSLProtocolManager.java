/*
 * Fetches the SSL protocol list from the registered crypto configuration provider, returning null
 * when no provider is registered.
 */
package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfiguration;
import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfigurationProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLProtocolManager {
	/**
	 * Logger
	 */

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLProtocolManager.class);
		
	public static String[] getSSLProtocols() {
		
		String[] sslProtocols = null;
		JCAMCryptoConfigurationProvider jcamProvider = JCAMCryptoConfiguration
				.getProvider();

		// With no provider, the caller gets null rather than an exception and must handle that.
		if (jcamProvider == null) {
			LOGGER.trace("Failed to get JCAMCryptoConfigurationProvider");
			return null;
		}
		// The provider's array is handed back as is; no copy is made here.
		sslProtocols = jcamProvider.getSSLProtocols();
		return sslProtocols;
	}
}
