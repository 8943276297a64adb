package com.ibm.bi.platform.commons.messages;

import java.util.Locale;

/**
 * This class encapsulates message Key and its parameters. These messages are
 * used with CommonsException.
 * 
 */
public class Message {

	/** Message key for this message. */
	private IMessageKey mMessageKey;

	/** Message parameters. */
	private Object[] mArguments = new Object[0];

	/**
	 * With no parameters the argument array is empty, never null.
	 */
	public Message(final IMessageKey.Param0 key) {
		this(new Object[] {}, key);
	}
	
	public Message(final IMessageKey.Param1 key, final Object par1) {
		this(new Object[] { par1 }, key);
	}

	public Message(final IMessageKey.Param2 key, final Object par1,
			final Object par2) {
		this(new Object[] { par1, par2 }, key);
	}

	public Message(final IMessageKey.Param3 key, final Object par1,
			final Object par2, final Object par3) {
		this(new Object[] { par1, par2, par3 }, key);
	}

	public Message(final IMessageKey.Param4 key, final Object par1,
			final Object par2, final Object par3, final Object par4) {
		this(new Object[] { par1, par2, par3, par4 }, key);
	}

	public Message(final IMessageKey.Param5 key, final Object par1,
			final Object par2, final Object par3, final Object par4,
			final Object par5) {
		this(new Object[] { par1, par2, par3, par4, par5 }, key);
	}

	public Message(final IMessageKey.Param6 key, final Object par1,
			final Object par2, final Object par3, final Object par4,
			final Object par5, final Object par6) {
		this(new Object[] { par1, par2, par3, par4, par5, par6 }, key);
	}

	public Message(final IMessageKey.Param7 key, final Object par1,
			final Object par2, final Object par3, final Object par4,
			final Object par5, final Object par6, final Object par7) {
		this(new Object[] { par1, par2, par3, par4, par5, par6, par7 }, key);
	}

	public Message(final IMessageKey.Param8 key, final Object par1,
			final Object par2, final Object par3, final Object par4,
			final Object par5, final Object par6, final Object par7,
			final Object par8) {
		// The arguments are kept in this order, so the first value fills {0} and the tenth fills
		// {9}.
		this(new Object[] { par1, par2, par3, par4, par5, par6, par7, par8 },
				key);
	}

	public Message(final IMessageKey.Param9 key, final Object par1,
			final Object par2, final Object par3, final Object par4,
			final Object par5, final Object par6, final Object par7,
			final Object par8, final Object par9) {
		this(
				new Object[] { par1, par2, par3, par4, par5, par6, par7, par8,
						par9 }, key);
	}

	public Message(final IMessageKey.Param10 key, final Object par1,
			final Object par2, final Object par3, final Object par4,
			final Object par5, final Object par6, final Object par7,
			final Object par8, final Object par9, final Object par10) {
		this(new Object[] { par1, par2, par3, par4, par5, par6, par7, par8,
				par9, par10 }, key);
	}

	/**
	 * Constructor.
	 * @param messageParams the message parameters
	 * @param messageKey the message key
	 */
	Message(final Object[] messageParams, final IMessageKey messageKey) {
		// This package-private constructor takes any key with any array and checks no arity. Only
		// the public ParamN constructors enforce the argument count.
		this.mMessageKey = messageKey;
		setArguments(messageParams);
	}

	/**
	 * Returns the message's arguments.
	 * @return message's arguments
	 */
	public Object[] getArguments() {
		// This returns the stored array itself, so changes to its elements alter what later
		// formatting produces.
		return this.mArguments;
	}

	/**
	 * Sets the message's arguments values.
	 * @param args the message parameters
	 */
	protected void setArguments(final Object[] args) {
		// A null array becomes an empty one, so mArguments is never null after construction.
		if (args == null) {
			this.mArguments = new Object[0];
		} else {
			// The caller's array is stored without a copy.
			this.mArguments = args;
		}
	}

	/**
	 * Returns the message in the default locale.
	 * @return the message
	 */
	public String getMessage() {
		// Nothing is cached. Each call looks up the bundle and formats again.
		return getLocalizedMessage(Locale.getDefault());
	}

	/**
	 * Returns the message in the default locale.
	 * @return the localized message
	 */
	public String getLocalizedMessage() {
		return getLocalizedMessage(Locale.getDefault());
	}

	/**
	 * Returns the message in the given locale.
	 * @param loc the locale
	 * @return the localized message
	 */
	public String getLocalizedMessage(Locale loc) {
		return getMessageImpl(loc);
	}

	/**
	 * Returns the message depending on the <code>Locale</code>.
	 * @param locale the <code>Locale</code>
	 * @return the message
	 */
	private String getMessageImpl(Locale locale) {
		// The lookup always goes through the single shared MessageUtil instance.
		return MessageUtil.getInstance().getMessage(this.mMessageKey, locale,
				this.mArguments);
	}

	/**
	 * @return the messageKey
	 */
	public IMessageKey getMessageKey() {
		return this.mMessageKey;
	}

	/**
	 * A null key makes the lookup return null, and toString turns that into an empty string.
	 */
	@Override
	public String toString() {
		final String msg = getLocalizedMessage();
		return msg != null ? msg : "";
	}
}
