/*
 * Unchecked exception whose text comes from a wrapped Message instead of a stored string. Each
 * key-typed constructor builds a Message from a ParamN key and its N arguments. All of them end in
 * the (Throwable, Message) constructor, which sets the cause and keeps the Message. The getters
 * then resolve the text, arguments, key and error code through that Message each time they are
 * called. Key lookup and argument formatting happen in MessageUtil.
 */
package com.ibm.bi.platform.commons.messages;

import java.util.Locale;

/**
 * CommonsRuntimeException can be used throughout the whole application. This
 * class extends RuntimeException and allows to external group to add their
 * messages to be used in Commons exceptions.
 * 
 */

public class CommonsRuntimeException extends RuntimeException {

	/** Determine if a deserialized file is compatible with this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Encapsulated message for this exception. */
	private transient Message mMessage;

	/**
	 * Constructor.
	 * 
	 * @param key
	 *            message key for this exception
	 */
	
	public CommonsRuntimeException(final IMessageKey.Param0 key) {
		// Each key-typed constructor packs the key and its arguments into a new Message, then
		// chains to the Message constructor. The ParamN type of the key fixes how many arguments
		// must follow: a Param2 key only compiles with exactly two values.
		this(new Message(key));
	}
	
	public CommonsRuntimeException(final IMessageKey.Param1 key,final Object par1) {
		this(new Message(key,par1));
	}

	public CommonsRuntimeException(final IMessageKey.Param2 key,final Object par1, final Object par2) {
		this(new Message(key,par1,par2));
	}

	public CommonsRuntimeException(final IMessageKey.Param3 key,final Object par1, final Object par2, final Object par3) {
		this(new Message(key,par1,par2,par3));
	}

	public CommonsRuntimeException(final IMessageKey.Param4 key,final Object par1, final Object par2, final Object par3, final Object par4) {
		this(new Message(key,par1,par2,par3,par4));
	}

	public CommonsRuntimeException(final IMessageKey.Param5 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5) {
		this(new Message(key,par1,par2,par3,par4,par5));
	}

	public CommonsRuntimeException(final IMessageKey.Param6 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5, final Object par6) {
		this(new Message(key,par1,par2,par3,par4,par5, par6));
	}
	
	public CommonsRuntimeException(final IMessageKey.Param7 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5, final Object par6, final Object par7) {
		this(new Message(key,par1,par2,par3,par4,par5, par6, par7));
	}

	public CommonsRuntimeException(final IMessageKey.Param8 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5, final Object par6, final Object par7, final Object par8) {
		this(new Message(key,par1,par2,par3,par4,par5, par6, par7, par8));
	}
	
	public CommonsRuntimeException(final IMessageKey.Param9 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5, final Object par6, final Object par7, final Object par8, final Object par9) {
		this(new Message(key,par1,par2,par3,par4,par5, par6, par7, par8, par9));
	}

	public CommonsRuntimeException(final IMessageKey.Param10 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5, final Object par6, final Object par7, final Object par8, final Object par9, final Object par10) {
		this(new Message(key,par1,par2,par3,par4,par5, par6, par7, par8, par9, par10));
	}
	
	/**
	 * These overloads mirror the ones above but also pass the cause along, so it becomes
	 * getCause() of this exception.
	 */
	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param0 key) {
		this(cause,new Message(key));
	}
	
	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param1 key,final Object par1) {
		this(cause,new Message(key,par1));
	}

	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param2 key,final Object par1, final Object par2) {
		this(cause,new Message(key,par1,par2));
	}

	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param3 key,final Object par1, final Object par2, final Object par3) {
		this(cause,new Message(key,par1,par2,par3));
	}

	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param4 key,final Object par1, final Object par2, final Object par3, final Object par4) {
		this(cause,new Message(key,par1,par2,par3,par4));
	}

	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param5 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5) {
		this(cause,new Message(key,par1,par2,par3,par4,par5));
	}

	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param6 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5, final Object par6) {
		this(cause,new Message(key,par1,par2,par3,par4,par5, par6));
	}
	
	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param7 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5, final Object par6, final Object par7) {
		this(cause,new Message(key,par1,par2,par3,par4,par5, par6, par7));
	}

	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param8 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5, final Object par6, final Object par7, final Object par8) {
		this(cause,new Message(key,par1,par2,par3,par4,par5, par6, par7, par8));
	}
	
	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param9 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5, final Object par6, final Object par7, final Object par8, final Object par9) {
		this(cause,new Message(key,par1,par2,par3,par4,par5, par6, par7, par8, par9));
	}

	public CommonsRuntimeException(final Throwable cause, final IMessageKey.Param10 key,final Object par1, final Object par2, final Object par3, final Object par4, final Object par5, final Object par6, final Object par7, final Object par8, final Object par9, final Object par10) {
		this(cause,new Message(key,par1,par2,par3,par4,par5, par6, par7, par8, par9, par10));
	}
	
	public CommonsRuntimeException(final Message message) {
		// The cast is needed here. A bare null next to a Message would match both the (Throwable,
		// Message) constructor and the (Param1 key, Object) one, and the compiler could not choose
		// between them.
		this((Throwable) null, message);
	}
	
	public CommonsRuntimeException(final Throwable cause, final Message message) {
		// A null detail message is handed to RuntimeException. The text is produced on demand from
		// mMessage by the overridden getters below rather than being stored in the superclass.
		super(null, cause);
		mMessage = message;
	}
	
	/**
	 * Returns the exception message's arguments.
	 * @return the message parameters
	 */
	public Object[] getArguments() {
		// Returns the Message's own argument array. For a Param2 key built with "a" and "b" this
		// is {"a", "b"}, and for a Param0 key it is an empty array.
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
		// Both getMessage and this method use the JVM default locale at the moment of the call.
		// The same exception can therefore render differently if the default locale changes
		// between calls.
		return getLocalizedMessage(Locale.getDefault());
	}

	/**
	 * Returns the localized message.
	 * @param loc the locale
	 * @return the localized message
	 */
	public String getLocalizedMessage(Locale loc) {
		// Every call does a fresh bundle lookup and format through Message and MessageUtil;
		// nothing is cached in the exception.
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
		// The error code is read from the key itself, not parsed out of the formatted text.
		return this.mMessage.getMessageKey().getErrorCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		final String msg = getLocalizedMessage();
		// A Message built with a null key formats to null, so this falls back to an empty string.
		// It also replaces Throwable's usual class-name prefix with just the localized text.
		return msg != null ? msg : "";
	}

}
