package com.ibm.bi.platform.commons.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Bundle control that reads the messages .properties files as UTF-8.
 */
public class ResourceBundleControl extends ResourceBundle.Control {

	private static final String PROPERTIES = "properties";

	@Override
	public List<String> getFormats(String baseName) {
		return Collections.singletonList(PROPERTIES);
	}

	/**
	 * Returns null when no file exists for this locale, so the lookup goes on to the parent
	 * locale.
	 */
	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IOException {
		String resourceName = toResourceName(toBundleName(baseName, locale), PROPERTIES);
		InputStream stream = loader.getResourceAsStream(resourceName);
		if (stream == null) {
			return null;
		}
		try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(reader);
		}
	}
}
