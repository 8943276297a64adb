package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfiguration;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMCskKs;
import com.ibm.bi.platform.commons.crypto.internal.utils.MacWithCskPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Mac;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token holding an expiry time, service id, CSK alias, HMAC algorithm name (version 2 only) and an
 * HMAC, exchanged as Base64 text.
 */
public class TrustedRequestSession extends Token {
	private static final Logger LOGGER = LoggerFactory.getLogger(TrustedRequestSession.class);
	private CAMCskKs camCskKs = null;
	// timeout the token after 5 minutes by default
	private int timeout_millisecond = 300000;

	private static final int VERSION_1 = 1;
	private static final int VERSION_2 = 2;
	/**
	 * Version written by generateToken unless setVersion stored a non-zero override.
	 */
	private static final int VERSION = VERSION_2;

	private int version;

	private Date timestamp;

	private byte[] serviceid;
	private byte[] cskAlias;
	private byte[] hmacAlgorithm;
	private byte[] hmac;

	// Set this to test other versions.
	private int version_test = 0;

	public TrustedRequestSession() {
	}

	/**
	 * Generate and return a token
	 * <p>
	 * 
	 * @param serviceid
	 *            the id of a service server
	 * @return a token, or null if it could not be generated
	 * @throws CAMCryptoException
	 *             An error occurred while generating the token.
	 */
	public String generateToken(String serviceid) throws CAMCryptoException {
		LOGGER.trace("generateToken called");

		if (!loadCAMCskKs()) {
			LOGGER.error("Not able to load CSK keystore");
			return null;
		}

		// A zero override means the default VERSION is used.
		if (version_test != 0) {
			version = version_test;
		} else {
			version = VERSION;
		}
		// The stored timestamp is the expiry moment, not the creation time; with the default
		// 300000 ms it is now plus five minutes.
		timestamp = getTimeoutDate(timeout_millisecond);
		this.serviceid = serviceid.getBytes();
		this.cskAlias = camCskKs.getCurrentCSKAlias();
		// Version 1 tokens do not carry the algorithm name, so both writer and readToken fix it as
		// HmacSHA256 and must stay in step.
		if (version == VERSION_1) {
			this.hmacAlgorithm = "HmacSHA256".getBytes();
		} else {
			this.hmacAlgorithm = JCAMCryptoConfiguration.getProvider().getHMACAlgorithm().getBytes();
		}

		// Must run after timestamp, serviceid and cskAlias are set, because calculateHMAC reads
		// those fields.
		byte[] hmacBytes = calculateHMAC();
		if (hmacBytes != null) {
			this.hmac = hmacBytes;
		} else {
			LOGGER.error("Failed at calculating HMAC");
			return null;
		}

		byte[] binaryToken = null;
		try {
			binaryToken = writeToken();
		} catch (CAMCryptoException e) {
			LOGGER.error("Failed at writing token. Exception: " + e.getMessage());
			return null;
		}

		String base64Token = new String(Base64.encodeBase64(binaryToken));
		LOGGER.trace("generateToken completed");
		return base64Token;
	}

	/**
	 * Verify if the token is valid
	 * 
	 * @param base64Token
	 *            the Base64 encoded token
	 * 
	 * @return true - token is trusted
	 *         false - token is not trusted
	 * 
	 * @throws CAMCryptoException
	 *             An error occurred while verifying the token.
	 */
	public boolean verifyToken(String base64Token) throws CAMCryptoException {
		LOGGER.trace("verifyToken called");

		// Null or empty input, or text with no Base64 characters, ends up here as null or empty.
		byte[] binaryToken = Base64.decodeBase64(base64Token);
		if (binaryToken == null || binaryToken.length == 0) {
			LOGGER.error("Token is not Base 64 encoded");
			return false;
		}

		if (!loadCAMCskKs()) {
			LOGGER.error("Not able to load CSK keystore");
			return false;
		}

		try {
			readToken(binaryToken);
		} catch (CAMCryptoException e) {
			LOGGER.error("Failed at reading token. Exception: " + e.getMessage());
			return false;
		}

		// readToken returns early on an unknown version without setting the other fields, so stop
		// before timestamp is used.
		if (version != VERSION_1 && version != VERSION_2) {
			return false;
		}

		Date now = new Date();
		// A token is still accepted during its expiry millisecond itself.
		if (now.getTime() > timestamp.getTime()) {
			LOGGER.error("token is expired.");
			return false;
		}

		// Recomputed with the key named by the token's own alias and algorithm; the HMAC covers
		// the timestamp text, service id and alias.
		byte[] hmacBytes = calculateHMAC();
		if (!MessageDigest.isEqual(hmacBytes, hmac)) {
			LOGGER.error("invalid token.");
			return false;
		}
		LOGGER.trace("verifyToken completed");
		return true;
	}

	/**
	 * Returns the server ID which is contained in the trustToken if the trustToken is verified
	 * 
	 * @param trustToken
	 *            the token to be verified
	 * @return null if trustToken can't be verified otherwise the server ID contained in the trustToken
	 * @throws CAMCryptoException
	 */
	public String getServiceIDAndVerifyToken(String trustToken) throws CAMCryptoException {
		LOGGER.trace("getServiceIDAndVerifyToken called");
		String serviceIDString = null;

		boolean isTrusted = verifyToken(trustToken);
		if (isTrusted) {
			LOGGER.trace("Verified trustToken and return the server ID");
			// serviceid was filled in by readToken during verifyToken.
			serviceIDString = new String(this.serviceid);
		} else {
			LOGGER.error("Not return the server ID because not able to verify the trustToken");
		}
		LOGGER.trace("getServiceIDAndVerifyToken completed");

		return serviceIDString;
	}

	/**
	 * set the valid time period for the generated token in milliseconds. Default is 5 minutes = 300000 milliseconds
	 * 
	 * @param timeout_millisecond
	 *            valid time period in milliseconds
	 */
	public void setTimeout(int timeout_millisecond) {
		this.timeout_millisecond = timeout_millisecond;
	}

	/**
	 * Only affects generateToken; zero restores the default version.
	 */
	protected void setVersion(int version) {
		version_test = version;
	}

	/**
	 * Field order is version, expiry, service id, CSK alias, algorithm (version 2 and later),
	 * HMAC; readToken must read in the same order.
	 */
	@Override
	public void writeToken(ByteArrayOutputStream out) throws CAMCryptoException {
		writeVersion(out, version);
		writeTime(out, timestamp);
		writeByteArray(out, serviceid);
		writeByteArray(out, cskAlias);

		if (version > VERSION_1) {
			writeByteArray(out, hmacAlgorithm);
		}

		writeByteArray(out, hmac);

	}

	@Override
	public void readToken(ByteArrayInputStream in) throws CAMCryptoException {
		version = readVersion(in);

		if (version != VERSION_1 && version != VERSION_2) {
			return;
		}

		timestamp = readTime(in);
		serviceid = readByteArray(in);
		cskAlias = readByteArray(in);
		if (version == VERSION_1) {
			this.hmacAlgorithm = "HmacSHA256".getBytes();
		} else {
			this.hmacAlgorithm = readByteArray(in);
		}
		hmac = readByteArray(in);
	}

	/**
	 * Keystore is cached after the first successful load; a failed load is retried on the next
	 * call.
	 */
	private boolean loadCAMCskKs() {
		if (camCskKs == null) {
			try {
				camCskKs = CAMCskKs.getInstance();
			} catch (CAMCryptoException e) {
				LOGGER.error("Not able to get CSK keystore instance. Exception: " + e.getMessage());
				return false;
			}
		}

		return true;
	}

	private byte[] calculateHMAC() {

		// Generator and verifier must produce the same text for the same instant, so pattern and
		// default time zone have to match on both sides.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSSSS");

		byte[] timestampBytes = sdf.format(timestamp).getBytes();

		Mac mac = null;

		try {
			String alg = new String(this.hmacAlgorithm);
			mac = MacWithCskPool.getInstance().getMacGivenCSKDigest(cskAlias, alg);
		} catch (Exception e) {
			// if the MAC can't be initialized, we are not able to generate the HMAC.
			LOGGER.error("Failed at initializing MAC object with exception: " + e.getClass().getName() + ", message = "
					+ e.getMessage());
			return null;
		}

		byte[] hmacBytes = null;

		try {

			// The Mac comes from a pool, so it is locked across all updates and doFinal, which
			// also resets it for the next user.
			synchronized (mac) {
				mac.update(timestampBytes);
				mac.update(this.serviceid);
				mac.update(this.cskAlias);
				hmacBytes = mac.doFinal();

			}
		} catch (IllegalStateException e) {
			LOGGER.error("Failed at generating HMAC bytes. Exception: " + e.getMessage());
			return null;
		}
		return hmacBytes;
	}

	private Date getTimeoutDate(int timeout_millisecond) {
		Date now = new Date();
		long lNow = now.getTime();
		long timeoutTime = lNow + timeout_millisecond;
		return new Date(timeoutTime);
	}
}
