package com.ibm.bi.predict.result;

import com.ibm.bi.predict.messages.Messages;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This is the approach to generalizing messages
 * We need translated captions with arguments, we need ids for those captions,
 * user messages and receipt of execution results need messages with their own arguments
 */
public class Message {
	private final MessageCode messageCode;
	private final Messages messages;
	private final Object[] parameters;
	private final List<String> columnIds;


	/**
	 * Returns a new <code>Message</code> based on the message code and the locale provided.
	 *
	 * @param code
	 * @param locale the locale
	 * @return the new message
	 */
	public static Message fromCode(MessageCode code, Locale locale) {
	    // Creates a message with no column ids and no parameters.
	    return new Message(code, locale);
	}

	/**
	 * Constructor for a Message object
	 */
	public Message(MessageCode messageCode, List<String> columnIds, Locale locale, Object... parameters) {
		this.messageCode = messageCode;
		this.columnIds = columnIds;
		// The parameter array is stored as given, not copied.
		this.parameters = parameters;
		// The bundle name is fixed, so every message code must have a key in Predict_Messages.
		messages = Messages.getMessagesFor("Predict_Messages", locale);
	}
	
	public Message(MessageCode code, Locale locale) {
	    this(code, Collections.<String>emptyList(), locale);
	}
	public Message(MessageCode code, Locale locale, Object... parameters) {
        this(code, Collections.<String>emptyList(), locale, parameters);
    }

	/**
	 * Get the message code
	 * @return the messageCode
	 */
	public MessageCode getMessageCode() {
		return messageCode;
	}

	public String getCaption() {
		// The enum constant name is the bundle key, so renaming a constant breaks its lookup.
		return messages.get(messageCode.name(), parameters);
	}

	public List<String> getColumnIds() {
		return columnIds;
	}
}
