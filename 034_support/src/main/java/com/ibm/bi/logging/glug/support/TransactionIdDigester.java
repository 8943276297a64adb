/*
 * Turns a random string, the current time in milliseconds and a random long into a SHA-1 digest
 * written out as a 40-character id. getNextID writes those inputs through a DataOutputStream into
 * a byte buffer. getDigest hashes the buffer, and hexify maps each byte to two characters from the
 * sixteen-symbol alphabet.
 */
package com.ibm.bi.logging.glug.support;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * used to digest things into a transaction ID
 * the current one is based on a time stamp and something random
 *
 */
public class TransactionIdDigester {
	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionIdDigester.class);

	/**
	 * Sixteen symbols, one for each 4-bit value.
	 */
	private static final char[] hex_chars = { 's', 'l', 'v', 'G', '9', 'q', 'w', '4', 'd', 'j', '2', 'h', 'y', '8',
			'C', 'M' };
	private MessageDigest digester;
	/**
	 * Exposes its internal buffer so the digest reads the written bytes without copying them.
	 */
	private HackByteArrayOutputStream baos;
	private DataOutputStream daos;
	private StringBuilder sb;

	TransactionIdDigester() throws NoSuchAlgorithmException {
		try {
			digester = MessageDigest.getInstance("SHA");
			baos = new HackByteArrayOutputStream(256);
			daos = new DataOutputStream(baos);
			sb = new StringBuilder(40);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("Fail to initialize transactionIdDigester, reason: No Such Algorithm");
			throw e;
		}
	}

	String getDigest() {
		// Only the first getLength bytes of the buffer hold data; the rest is spare capacity.
		digester.update(this.baos.getBytes(), 0, baos.getLength());
		byte[] bytes = digester.digest();

		hexify(bytes);

		return this.sb.toString();
	}

	private void hexify(byte[] bytes) {
		sb.setLength(0);

		for (int i = 0; i < bytes.length; i++) {
			final byte b = bytes[i];
			// Writes the low nibble first, then the high one; masking with 240 keeps the index
			// within 0..15 even for negative bytes.
			this.sb.append(TransactionIdDigester.hex_chars[(b & 15)]).append(TransactionIdDigester.hex_chars[((b & 240) >> 4)]);
		}
	}

	private class HackByteArrayOutputStream extends ByteArrayOutputStream {
		HackByteArrayOutputStream(int initialSize) {
			super(initialSize);
		}

		byte[] getBytes() {
			return this.buf;
		}

		public int getLength() {
			return this.count;
		}
	}

	/**
	 * 
	 * @param random
	 *            - extra input mixed into the digest, may be null
	 * @return the digest, or null on failure
	 */
	public String getNextID(String random) {
		TransactionIdDigester td = null;
		long seq = System.currentTimeMillis();
		long r = new Random().nextLong();
		try {
			// Uses a fresh instance for each call, so every id is hashed from an empty buffer and
			// this instance's state is not used.
			td = new TransactionIdDigester();
			if (random != null) {
				td.daos.write(random.getBytes());
			}
			td.daos.writeLong(seq);
			td.daos.writeLong(r);
			return td.getDigest();
		} catch (Exception x) {
			LOGGER.error("Fail to initialize transactionIdDigester",x);
			return null;
		}
	}
}
