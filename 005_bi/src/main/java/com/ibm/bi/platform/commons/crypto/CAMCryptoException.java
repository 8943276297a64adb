/*
 * Checked exception for crypto failures; it carries a Message and, optionally, an underlying
 * cause, both handed to CommonsException.
 */
package com.ibm.bi.platform.commons.crypto;

import com.ibm.bi.platform.commons.messages.CommonsException;
import com.ibm.bi.platform.commons.messages.Message;

public class CAMCryptoException extends CommonsException {

	private static final long serialVersionUID = -8926252637176598381L;

	public CAMCryptoException(Message msg) {
		super(msg);
	}

	public CAMCryptoException(Throwable th, Message msg) {
		super(th, msg);
	}
}
