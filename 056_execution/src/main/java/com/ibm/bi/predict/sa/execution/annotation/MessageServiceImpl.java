/*
 * Resolves a Messages bundle by name and locale and exposes it as a MessageBundle whose lookups
 * delegate to Messages.get.
 */
package com.ibm.bi.predict.sa.execution.annotation;

import com.ibm.bi.predict.messages.Messages;

import java.util.Locale;

/**
 * Implementation of {@link MessageService} backed by {@link Messages}.
 */
public class MessageServiceImpl implements MessageService {

	@Override
	public MessageService.MessageBundle getMessageBundle(String bundle, Locale locale) {
		Messages messages = Messages.getMessagesFor(bundle, locale);
		// The bundle is resolved once per call here, and every getMessage call on the returned
		// lambda reuses it.
		return (key, parameters) -> messages.get(key, parameters);
	}

}
