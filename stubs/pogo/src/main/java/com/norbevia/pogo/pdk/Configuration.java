/*
 * Stand-in for the dispatcher plug-in API (pogo): the settings handed to a handler, read from the
 * dispatcher stand-in's settings.
 */
package com.norbevia.pogo.pdk;

import java.util.Properties;

public class Configuration {

	private final Properties properties;

	public Configuration(Properties properties) {
		this.properties = properties;
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}
}
