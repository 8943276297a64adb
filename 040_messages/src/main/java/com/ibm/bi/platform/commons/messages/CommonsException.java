package com.ibm.bi.platform.commons.messages;

import java.util.Locale;

/**
 * CommonsException can be used in the whole application.
 * 
 */
public class CommonsException extends Exception {

	private static final long serialVersionUID = -352765776754848597L;

	/** Encapsulated message for this exception. */
	private transient Message mMessage;

	/**
	 * Constructor.
	 * @param message message key for this exception
	 */
	public CommonsException(Message message) {
		// A null cause leaves getCause() returning null.
		this(null, message);
	}
	
	/**
	 * Constructor.
	 * @param cause cause for this exception
	 * @param message message key for this exception
	 */
	public CommonsException(Throwable cause, Message message) {
		// The detail message passed up is null. All text comes from mMessage through the
		// overridden getMessage methods, so it is resolved again on each call.
		super(null, cause);
		mMessage = message;
	}
	
	/**
	 * Returns the exception message's arguments.
	 * @return the message parameters
	 */
	public Object[] getArguments() {
		// mMessage is transient, so it is not written out when the exception is serialized.
		return this.mMessage.getArguments();
	}

	/** {@inheritDoc} */
	@Override
	public String getMessage() {
		// localized is the default
		return getLocalizedMessage(Locale.getDefault());
	}

	/** {@inheritDoc} */
	@Override
	public String getLocalizedMessage() {
		return getLocalizedMessage(Locale.getDefault());
	}

	/**
	 * Returns the localized message.
	 * @param loc the locale
	 * @return the localized message
	 */
	public String getLocalizedMessage(Locale loc) {
		return this.mMessage.getLocalizedMessage(loc);
	}

	/**
	 * Returns the message key.
	 * @return the message key
	 */
	public IMessageKey getMessageKey() {
		return this.mMessage.getMessageKey();
	}

	/**
	 * Returns the error code of the message key.
	 * @return the error code
	 */
	public String getErrorCode() {
		return this.mMessage.getMessageKey().getErrorCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		final String msg = getLocalizedMessage();
		// This override prints only the localized text, without the class name. A null text, which
		// occurs when the key is null, becomes an empty string.
		return msg != null ? msg : "";
	}
}
