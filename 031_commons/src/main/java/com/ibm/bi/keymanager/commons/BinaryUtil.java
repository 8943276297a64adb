package com.ibm.bi.keymanager.commons;

public class BinaryUtil {

	private BinaryUtil() {
	}

	/**
	 * Returns a new array holding each byte of data xor-ed with mask; applying it twice with the same
	 * mask gives the original bytes back.
	 */
	public static byte[] xor(byte[] data, byte mask) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ mask);
		}
		return result;
	}
}
