package com.ibm.bi.predict.sa.execution.annotation;

import java.util.Locale;

/**
 * Interface for message service used by annotations.
 *
 */
public interface MessageService {

	/**
	 * Returns the {@link MessageBundle} instance for the passed bundle name and locale.
	 * 
	 * @param bundle Key of the bundle to create
	 * @param locale {@link Locale} to use
	 * 
	 * @return {@link MessageBundle} to use
	 */
	MessageBundle getMessageBundle(String bundle, Locale locale);
	
	/**
	 * Simple interface for fetching messages from a bundle.
	 */
	@FunctionalInterface
	public interface MessageBundle {
		/**
		 * Returns a message contained in this bundle.
		 * 
		 * @param key Key of the message
		 * @param parameters Optional parameters for the message
		 * 
		 * @return Message in the locale of the bundle
		 */
		String getMessage(String key, Object... parameters);
	}
}
