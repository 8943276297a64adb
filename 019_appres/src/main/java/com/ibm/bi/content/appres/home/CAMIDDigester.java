package com.ibm.bi.content.appres.home;

import com.ibm.bi.norbevia.content.core.exceptions.ContentException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * The result is always 40 lowercase hex characters, the 20-byte SHA-1 digest hex encoded.
 */
public class CAMIDDigester {

	/**
	 * compute the SHA1 of the supplied string
	 * @param camid the string to digest
	 * @return the hex encoded digest
	 */
	public String digest(String camid) {
		try {
			MessageDigest digester = MessageDigest.getInstance("SHA-1");
			digester.update(camid.getBytes());
			return new String(Hex.encodeHex(digester.digest()));
		} catch (NoSuchAlgorithmException e) {
			throw new ContentException("cant find SHA1", e);
		}
	}
}
