/*
 * Derives an authenticity token from a Base64 session id by walking the decoded id's
 * length-prefixed fields until it reaches the digest. readLength uses toInt and checks each field
 * length against the decoded bytes. generateToken puts the bytes of "V1" in front of the digest
 * and Base64-encodes the result.
 */
package com.ibm.bi.auth;

public class AuthenticityToken {

	public static String wrapTest(String msg) {
		return new StringBuilder("wrapit!_").append(msg).append("_wrapit!").toString();
	}

	/**
	 * Reads four bytes as a little-endian int, because the loop starts at the highest offset:
	 * bytes 05 00 00 00 give 5.
	 */
	private static int toInt(byte[] bytes, int offset) {
		int val = 0;
		for (int i = 3; i >=0; i--) {
			val = (val << 8) | (bytes[offset+i] & 0xff);
		}
		return val;
	}

	/**
	 * Rejects an offset with fewer than four bytes after it, and any length that is negative or
	 * longer than the bytes after its prefix, so the array copy of the digest stays inside the
	 * buffer.
	 */
	private static int readLength(byte[] bytes, int offset) {
		if (offset < 0 || offset > bytes.length - 4) {
			throw new IllegalArgumentException("Invalid session id");
		}
		int len = toInt(bytes, offset);
		if (len < 0 || len > bytes.length - offset - 4) {
			throw new IllegalArgumentException("Invalid session id");
		}
		return len;
	}
	/*
	 * Generate a token for a session id from the digest part of the decoded session id.
	 * @return string of authenticity token
	 */

	public static String generateToken(String userSessionId) {			
		byte[] VERSION = "V1".getBytes();
		// One pair of surrounding double quotes is removed before decoding.
		if(userSessionId.charAt(0)=='"' && userSessionId.charAt(userSessionId.length()-1)=='"')
		{
			userSessionId = userSessionId.substring(1, userSessionId.length()-1);
		}
		byte[] bytes = BiBase64.decode(userSessionId);

		//get the session digest
		byte version	= (byte)(bytes[0] & 0xff);
		// After the version byte come the time, id and cipher fields, then an iv field only when
		// version is 2 or more, then the digest; each field is a four-byte length followed by that
		// many bytes.
		int timeLen		= readLength(bytes, 1);					
		int idLenStart		= 1 + 4 + timeLen;		
		int idLen		= readLength(bytes, idLenStart);			
		int cipherLenStart 	= idLenStart + 4 + idLen;
		int cipherLen 		= readLength(bytes, cipherLenStart);
		int digestLenStart 	= cipherLenStart + 4 + cipherLen;
		if (version >= 2) {
			int ivLenStart = digestLenStart;
			int ivLen = readLength(bytes, ivLenStart);
			digestLenStart += (4 + ivLen);
		}
		int digestLen 		= readLength(bytes, digestLenStart);
		int digestStart 	= digestLenStart + 4;
		byte token[] = new byte[digestLen+VERSION.length];
		System.arraycopy(VERSION, 0, token, 0, VERSION.length);
		System.arraycopy(bytes, digestStart, token, VERSION.length, digestLen);
		return BiBase64.encode(token).toString();
	}
}
