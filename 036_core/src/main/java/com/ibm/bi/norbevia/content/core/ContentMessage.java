/*
 * Holds a message key and its string arguments, and renders them as text in a chosen locale. Each
 * constructor stores the key with an argument array of fixed length. getLocalizedMessage looks the
 * key's toString() up in the bundle the key names, retries in English if that fails, and then
 * fills the {n} placeholders with MessageFormat. toString renders in the default locale and falls
 * back to the key's name.
 */
package com.ibm.bi.norbevia.content.core;

import com.ibm.bi.platform.commons.messages.IMessageKey;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ContentMessage {
	/**
	 * A null key makes getLocalizedMessage return null, and toString return "".
	 */
	private IMessageKey mMessageKey;

	/**
	 * Entry i fills placeholder {i} of the bundle pattern.
	 */
	private String[] mArguments = null;

	public ContentMessage(IMessageKey.Param0 messageKey) {
		mMessageKey = messageKey;
		// An empty array makes getLocalizedMessage return the pattern without running
		// MessageFormat.
		mArguments = new String[0];
	}

	public ContentMessage(IMessageKey.Param1 messageKey, String par1) {
		mMessageKey = messageKey;
		mArguments = new String[] { par1 };
	}

	public ContentMessage(IMessageKey.Param2 messageKey, String par1,
			String par2) {
		mMessageKey = messageKey;
		mArguments = new String[] { par1, par2 };
	}

	public ContentMessage(IMessageKey.Param3 messageKey, String par1,
			String par2, String par3) {
		mMessageKey = messageKey;
		mArguments = new String[] { par1, par2, par3 };
	}

	public ContentMessage(IMessageKey.Param4 messageKey, String par1,
			String par2, String par3, String par4) {
		mMessageKey = messageKey;
		mArguments = new String[] { par1, par2, par3, par4 };
	}

	public ContentMessage(IMessageKey.Param5 messageKey, String par1,
			String par2, String par3, String par4, String par5) {
		mMessageKey = messageKey;
		mArguments = new String[] { par1, par2, par3, par4, par5 };
	}

	public ContentMessage(IMessageKey.Param6 messageKey, String par1,
			String par2, String par3, String par4, String par5, String par6) {
		mMessageKey = messageKey;
		mArguments = new String[] { par1, par2, par3, par4, par5, par6 };
	}

	public ContentMessage(IMessageKey.Param6 messageKey, String par1,
			String par2, String par3, String par4, String par5, String par6,
			String par7) {
		mMessageKey = messageKey;
		mArguments = new String[] { par1, par2, par3, par4, par5, par6, par7 };
	}

	public ContentMessage(IMessageKey.Param6 messageKey, String par1,
			String par2, String par3, String par4, String par5, String par6,
			String par7, String par8) {
		mMessageKey = messageKey;
		mArguments = new String[] { par1, par2, par3, par4, par5, par6, par7,
				par8 };
	}

	public ContentMessage(IMessageKey.Param6 messageKey, String par1,
			String par2, String par3, String par4, String par5, String par6,
			String par7, String par8, String par9) {
		mMessageKey = messageKey;
		mArguments = new String[] { par1, par2, par3, par4, par5, par6, par7,
				par8, par9 };
	}

	public ContentMessage(IMessageKey.Param6 messageKey, String par1,
			String par2, String par3, String par4, String par5, String par6,
			String par7, String par8, String par9, String par10) {
		mMessageKey = messageKey;
		mArguments = new String[] { par1, par2, par3, par4, par5, par6, par7,
				par8, par9, par10 };
	}

	/**
	 * Returns the stored array itself, so a caller's edits change later rendering.
	 */
	public String[] getArguments() {
		return mArguments;
	}

	/**
	 * A null or empty array later skips formatting, the same as a zero-argument key.
	 */
	protected void setArguments(String[] args) {
		mArguments = args;
	}

	/**
	 * Resolves the pattern by key and locale, then substitutes the arguments. The result is null
	 * only when the key is null.
	 */
	public String getLocalizedMessage(java.util.Locale loc) {
		ResourceBundle bundle;
		String rawMsg;

		if (mMessageKey == null) {
			return null;
		}

		String strKey = mMessageKey.toString();
		Locale locale = loc;

		// A null locale means the JVM default locale.
		if (locale == null) {
			locale = Locale.getDefault();
		}

		// fall back to the English bundle if the bundle or key is missing
		try {
			bundle = ResourceBundle.getBundle(mMessageKey.getBundleFileName(),
					locale);
			rawMsg = bundle.getString(strKey);
		} catch (MissingResourceException m) {
			// Second attempt with Locale.ENGLISH covers both a missing bundle and a key absent
			// from the localized bundle.
			try {
				bundle = ResourceBundle.getBundle(
						mMessageKey.getBundleFileName(), Locale.ENGLISH);
				rawMsg = bundle.getString(strKey);
			} catch (MissingResourceException mre) {
				// If English also fails, the exception's text is returned instead of being thrown.
				return mre.getMessage();
			}
		}

		// Without arguments, quotes and braces in the pattern come back exactly as written in the
		// bundle.
		if (mArguments == null || mArguments.length == 0) {
			return rawMsg;
		} else {
			// For example, pattern "Field {0} missing" with arguments {"name"} gives "Field name
			// missing". The cast passes the array as the varargs array.
			return MessageFormat.format(rawMsg, (Object[]) mArguments);
		}
	}

	public IMessageKey getMessageKey() {
		return mMessageKey;
	}

	public String toString() {
		String msg = getLocalizedMessage(Locale.getDefault());

		// Order of preference is the localized text, then the key name, then "".
		return (msg != null ? msg : (mMessageKey != null ? mMessageKey.getName() : ""));
	}
}
