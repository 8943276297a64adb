package com.ibm.bi.config.external;

import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * A read-only view of another configuration. Reads go to the wrapped configuration, so later
 * changes to it show through; any attempt to add, set or clear a property throws
 * UnsupportedOperationException.
 */
public class ReadOnlyConfigurationWrapper extends AbstractConfiguration {

	private final AbstractConfiguration config;

	public ReadOnlyConfigurationWrapper(AbstractConfiguration config) {
		this.config = config;
		setDelimiterParsingDisabled(true);
	}

	@Override
	public boolean isEmpty() {
		return config.isEmpty();
	}

	@Override
	public boolean containsKey(String key) {
		return config.containsKey(key);
	}

	@Override
	public Object getProperty(String key) {
		return config.getProperty(key);
	}

	@Override
	public Iterator<String> getKeys() {
		return config.getKeys();
	}

	@Override
	protected void addPropertyDirect(String key, Object value) {
		throw new UnsupportedOperationException("read-only configuration");
	}

	@Override
	protected void clearPropertyDirect(String key) {
		throw new UnsupportedOperationException("read-only configuration");
	}
}
