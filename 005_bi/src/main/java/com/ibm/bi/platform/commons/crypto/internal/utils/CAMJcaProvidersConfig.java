/*
 * Binds the KeyStore types PKCS12 and BKS to the Bouncy Castle provider type in the JcaFactory
 * provider configuration.
 */
package com.ibm.bi.platform.commons.crypto.internal.utils;

import java.security.KeyStore;

public class CAMJcaProvidersConfig extends JcaFactory.JcaProvidersConfig {

	@Override
	protected void config() {

		bind(KeyStore.class, "PKCS12", ProviderType.BOUNCY_CASTLE);
		bind(KeyStore.class, "BKS", ProviderType.BOUNCY_CASTLE);

	}

}
