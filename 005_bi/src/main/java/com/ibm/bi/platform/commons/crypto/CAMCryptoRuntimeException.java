/*
 * Unchecked wrapper that carries a CAMCryptoException as its cause.
 */
package com.ibm.bi.platform.commons.crypto;

public class CAMCryptoRuntimeException extends RuntimeException {

	public CAMCryptoRuntimeException(CAMCryptoException e) {
		super(e);
	}
}
