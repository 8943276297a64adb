package com.ibm.bi.config.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;

import org.junit.jupiter.api.Test;

/** The base URL of a URL that gives no port carries the scheme's default port. */
class ConfigurationUtilsTest
{
	@Test
	void baseUrlOfUrlWithoutPortUsesTheSchemeDefaultPort()
	{
		URL base = ConfigurationUtils.getHostPortFromURL("https://cm.example.com/p2pd/servlet/dispatch");
		assertEquals("https://cm.example.com:443", String.valueOf(base));
	}
}
