/*
 * Creates and checks Base64 HMAC tokens over byte data, keyed by a CSK from the CAMCskKs keystore.
 * protectData computes an HMAC with the current CSK alias and the configured HMAC algorithm, then
 * serialises a version 1 token through the Token field writers. verifyData decodes a token and
 * dispatches on its first byte, either to the version 1 reader or to the version 2 parser. Version
 * 2 tokens, built by createHMACToken2, use their own layout of length-prefixed fields and name a
 * digest algorithm. Each path gets its Mac from MacWithCskPool by CSK digest and locks it while
 * computing.
 */
package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfiguration;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMCskKs;
import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;
import com.ibm.bi.platform.commons.crypto.internal.utils.MacWithCskPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMACSession extends Token {

	private static final Logger LOGGER = LoggerFactory.getLogger(HMACSession.class);

	/**
	 * used for loading active CSK
	 */
	private CAMCskKs camCskKs = null;

	/**
	 * We should bump the version whenever we will change the structure of the output/token.
	 * We will use the version during the verification to construct the token accordingly.
	 */
	private static final int VERSION_1 = 1;

	/**
	 * verifyData accepts only tokens whose first byte is 1 or this value.
	 */
	private static final byte VERSION2 = (byte) 2;

	/**
	 * Every length prefix in a version 2 token takes this many bytes, least significant first.
	 */
	public static final int INT_ARRAY_LENGTH = 4;

	private int version;

	/**
	 * These fields are filled by protectData or by readToken, and calculateHMAC reads cskAlias and
	 * hmacAlgorithm from here. They therefore hold one call's token, so an instance handles one
	 * call at a time.
	 */
	private byte[] cskAlias;

	private byte[] hmacAlgorithm;

	private byte[] hmac;

	/**
	 * public constructor
	 */
	public HMACSession() {
	}

	public String protectData(byte[] data) throws CAMCryptoException {
		LOGGER.trace("Start HMAC protectData");
		// protectData reports failures by returning null and logging, not by throwing.
		if (!loadCAMCskKs()) {
			LOGGER.error("Not able to load CSK keystore for generating HMAC token");
			return null;
		}
		this.cskAlias = camCskKs.getCurrentCSKAlias();
		this.hmacAlgorithm = JCAMCryptoConfiguration.getProvider().getHMACAlgorithm().getBytes();
		LOGGER.trace("Start generating HMAC token");

		// calculateHMAC uses the alias and algorithm just stored in the fields above.
		byte[] hmacBytes = calculateHMAC(data);
		if (hmacBytes != null) {
			this.hmac = hmacBytes;
		} else {
			LOGGER.error("Failed at calculating HMAC");
			return null;
		}

		byte[] binaryToken = null;
		try {
			//creating HMAC token V1
			binaryToken = writeToken();
		} catch (CAMCryptoException e) {
			LOGGER.error("Failed at writing token. Exception: " + e.getMessage());
			return null;
		}
		String b64HMACToken = new String(Base64.encodeBase64(binaryToken));

		LOGGER.trace("HMAC protectData completed. The input data (lentgh = " + 
				data.length + ") is protected by HMAC token: " + b64HMACToken);

		return b64HMACToken;
	}

	public boolean verifyData(byte[] data, String b64HMACToken) throws CAMCryptoException {
		LOGGER.trace("Start HMAC verifyData, input data length = " + data.length +
				", HMAC token: " + b64HMACToken);
		// A null or empty token is treated as a plain mismatch.
		if (b64HMACToken == null || b64HMACToken.length() == 0 ) {
			return false;
		}
		byte[] binaryToken = Base64.decodeBase64(b64HMACToken);
		LOGGER.trace("Base64 decoded the input data");
		if (binaryToken == null || binaryToken.length == 0) {
			LOGGER.error("Invalid HMAC token");
			return false;
		}
		// The first byte chooses the format: 1 goes to the Token-based reader, 2 to the
		// length-prefixed parser, and any other value fails.
		byte tokenVersion = binaryToken[0];
		if (tokenVersion == VERSION_1) {
			return verifyHMACToken1(data, binaryToken);
		} else if (tokenVersion == VERSION2){
			return verifyHMACToken2(data, binaryToken);
		} else {
			LOGGER.error("Invalid HMAC token version");
			return false;
		}
		
	}

	private boolean verifyHMACToken1(byte[] data, byte[] binaryToken) throws CAMCryptoException {
		try {
			// readToken fills version, cskAlias, hmacAlgorithm and hmac from the token. The HMAC
			// below is therefore recomputed with the key alias and algorithm the token names, not
			// the current ones.
			readToken(binaryToken);
		} catch (CAMCryptoException e) {
			LOGGER.error("Failed at reading token. Exception: " + e.getMessage());
			return false;
		}

		LOGGER.trace("Start verifying HMAC token.");
		// Make sure the version is available
		if (!loadCAMCskKs()) {
			LOGGER.error("Not able to load CSK keystore for verifying HMAC token");
			return false;
		}
		if (this.version != VERSION_1) {
			LOGGER.error("Invalid HMAC token version.");
			return false;
		}
		byte[] hmacBytes = calculateHMAC(data);
		// MessageDigest.isEqual does not stop at the first differing byte; a missing value on
		// either side counts as a mismatch.
		if (hmacBytes == null || this.hmac == null || !MessageDigest.isEqual(hmacBytes, this.hmac)) {
			LOGGER.error("Invalid HAMC token.");
			return false;
		}
		LOGGER.trace("HMAC verifyData completed");
		return true;
	}
	
	@Override
	public void writeToken(ByteArrayOutputStream out) throws CAMCryptoException {
        // Field order here must match readToken exactly. The version byte is always written as 1,
        // whatever this.version holds.
        this.writeVersion(out, HMACSession.VERSION_1);
        this.writeByteArray(out, this.cskAlias);
        this.writeByteArray(out, this.hmacAlgorithm);
        this.writeByteArray(out, this.hmac);
    }

	@Override
    public void readToken(ByteArrayInputStream in) throws CAMCryptoException {
        this.version = this.readVersion(in);
        this.cskAlias = this.readByteArray(in);
        this.hmacAlgorithm = this.readByteArray(in);
        this.hmac = this.readByteArray(in);
    }

	protected byte[] createHMACToken2(byte[] inputdata) throws CAMCryptoException {
		//Calculate digest with configured algorithm
		String mdAlgorithm = JCAMCryptoConfiguration.getProvider().getDigestAlgorithm();
		// For example, SHA-256 becomes HmacSHA256, the Mac name the pool is asked for.
		String hmacAlgorithm = "Hmac" + mdAlgorithm.replace("SHA-", "SHA");
		// This counts characters but is used as a byte count, so the configured name must use
		// single-byte characters, as SHA-256 does.
		int algorithmLength =  mdAlgorithm.length();

		byte hmacVersion = VERSION2;

		try {
			if (!loadCAMCskKs()) {
				LOGGER.error("Not able to load CSK keystore for generating HMAC token");
				return null;
			}
			SecretKey key = camCskKs.getCSK();
			// The digest of the CSK from getCSK goes into the token so that verification can pick
			// the same key.
			byte[] cskDigest = camCskKs.getCSKAlias(key);
			int cskDigestLength = cskDigest.length;

			Mac mac = MacWithCskPool.getInstance().getMacGivenCSKDigest(cskDigest, hmacAlgorithm);
			byte[] hmac;
			// The pooled Mac may be shared, so holding its lock keeps another thread's update out
			// of this doFinal. doFinal then leaves the Mac reset for its next user.
			synchronized (mac) {
				mac.update(inputdata);
				hmac = mac.doFinal();
			}
			int hmacLength = hmac.length;

			//create hmacToken with hmac version, csk digest, digest algorithm and hmac
			int sizeFieldLength = INT_ARRAY_LENGTH; //Size of a field to store the length. Following 1 is for version
			//length of all fields to store the size
			int tokenLength = 1  + 3 * sizeFieldLength + cskDigestLength + algorithmLength  + hmacLength; 
			// Example: a 32-byte digest, SHA-256 (7 bytes) and a 32-byte HMAC give 1 + 12 + 32 + 7
			// + 32 = 84 bytes.
			byte[] token = new byte[tokenLength];

			// Byte 0 holds version 2; the three fields follow, each as a four-byte length and then
			// its bytes.
			token[0] = (byte)(hmacVersion & 0xFF); 
			int pos = 1;
			pos += addTokenField(token, pos, cskDigest);
			pos += addTokenField(token, pos, mdAlgorithm.getBytes());
			pos += addTokenField(token, pos, hmac);

			LOGGER.trace("hmac token created length = " + token.length);
			return token;
		} catch (CAMCryptoException | InvalidKeyException 
				| JcaFactory.CouldNotGetInstanceException e) {
			LOGGER.error("Failed at createHMACToken2. Exception: " + e.getMessage());
		}
		// Every failure yields null, so callers must check the result.
		return null;
	}

	boolean verifyHMACToken2(byte[] inputdata, byte[] token) throws CAMCryptoException {
		int sizeFieldLength = INT_ARRAY_LENGTH;
		int pos = 1;
		// Parsing starts after the version byte and walks the same three fields in order.
		// getTokenField throws IllegalArgumentException on a truncated or inconsistent token, and
		// that exception is not caught here.
		byte[] cskDigest = getTokenField(token, pos);
		pos += sizeFieldLength + cskDigest.length;
		String mdAlgorithm = new String(getTokenField(token, pos));
		String hmacAlg = "Hmac" + mdAlgorithm.replace("SHA-", "SHA");
		pos += sizeFieldLength + mdAlgorithm.length();
		byte[] hmac = getTokenField(token, pos);
		pos += sizeFieldLength + hmac.length;
		
		//calculate Hmac for input with cskDigest and hmac algorithm
		try {
			// The Mac is chosen by the digest carried in the token, not by the current CSK.
			Mac mac = MacWithCskPool.getInstance().getMacGivenCSKDigest(cskDigest, hmacAlg);
			byte[] actualHmac;
			synchronized(mac) {
				mac.update(inputdata);
				actualHmac = mac.doFinal();
			}
				
			boolean hashesMatch = actualHmac != null && MessageDigest.isEqual(hmac, actualHmac);
			LOGGER.trace("hmac verified");
			return hashesMatch;
		} catch (CAMCryptoException | InvalidKeyException 
				| JcaFactory.CouldNotGetInstanceException e) {
			// A key lookup or Mac failure counts as a failed check and returns false.
			LOGGER.trace("hmac verification vailed with exception: " + e.toString());
			return false;
		}
	}

	/**
	 * Keeps the singleton after the first success. Failure returns false instead of throwing, so
	 * callers can log and return their own failure value.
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

	/**
	 * Returns null both when no Mac can be obtained for the stored alias and algorithm and when
	 * computing the HMAC fails.
	 */
	private byte[] calculateHMAC(byte[] theData) {
		Mac mac = null;
		byte[] hmacBytes;
		try {
			String alg = new String(this.hmacAlgorithm);
			mac = MacWithCskPool.getInstance().getMacGivenCSKDigest(this.cskAlias, alg);
			hmacBytes = null;
		} catch (Exception e) {
			LOGGER.error("Failed at initializing MAC object with exception: " + e.getClass().getName() + 
					", message = " + e.getMessage());
			return null;
		}
		try {
			synchronized(mac) {
				mac.update(theData);
				hmacBytes = mac.doFinal();
			}
		} catch (IllegalStateException e) {
			LOGGER.error("Failed at generating HMAC bytes. Exception: " + e.getMessage());
			return null;
		}
		return hmacBytes;
	}
	
	/**
	 * Returns the number of bytes written, 4 plus the data length, which callers add to pos. The
	 * token must already have room, as createHMACToken2 sizes it.
	 */
	private int addTokenField(byte[] token, int pos, byte[] dataField) {
		int sizeFieldLength = INT_ARRAY_LENGTH;
		int ret = pos;
		int fieldDataLength = dataField.length;
		//1. Write the length of the data field into the token
		byte[] sizeByte = toByteArray(fieldDataLength);
		System.arraycopy(sizeByte, 0, token, ret, sizeFieldLength);
		ret +=  sizeFieldLength;
		//2. Write the data
		System.arraycopy(dataField, 0, token, ret, fieldDataLength);
		ret +=  fieldDataLength;
		return ret - pos;
	}
	
	private byte[] getTokenField(byte[] token, int pos) {
		// 1. get data length from sizeBuffer
		int sizeFieldLength = INT_ARRAY_LENGTH;
		byte[] lengthFieldBytes = new byte[INT_ARRAY_LENGTH];
		// For an 84-byte token, pos 80 is the last place a four-byte length fits; the length read
		// must also fit in the bytes that follow it.
		if (pos < 0 || pos > token.length - INT_ARRAY_LENGTH) {
			throw new IllegalArgumentException("field position outside of buffer");
		}
		System.arraycopy(token, pos, lengthFieldBytes, 0, INT_ARRAY_LENGTH);
		int fieldLength = toInt(lengthFieldBytes);
		if (fieldLength < 0) {
			throw new IllegalArgumentException("negative field length");
		}
		if (fieldLength > (token.length - pos - INT_ARRAY_LENGTH)) {
			throw new IllegalArgumentException("field length lager than buffer");
		}
		// 2. Read data from buffer
		byte[] fieldData = new byte[fieldLength];
		System.arraycopy(token, pos+INT_ARRAY_LENGTH, fieldData, 0, fieldLength);
		return fieldData;
	}
	 
/**
 * The value is stored least significant byte first: 300 becomes {0x2C, 0x01, 0, 0}.
 */
private byte[] toByteArray(int intVal) {
       byte[] byteArray = new byte[INT_ARRAY_LENGTH];
       toByteArray(intVal, byteArray, 0, INT_ARRAY_LENGTH);
       return byteArray;
   }
 
   /**
    * write the integer value into specified byte array from starting position and length
    * @param intVal the integer value to be written
    * @param byteArray the target buffer.
    * @param offset the offset in the buffer to write to.
    * @param len the length to write to, in bytes.
    */
   private void toByteArray(int intVal, byte[] byteArray, int offset, int len) {
       int max = offset + len;
       for (int i = offset; i < max; i++) {
           byteArray[i] = (byte) intVal;
           // The unsigned shift moves each higher byte down in turn, including the sign bits of
           // negative values.
           intVal >>>= 8;
       }
   }
 
   /**
    * Convert an byte array to an integer.
    * @param byteArray the byte array to be read from
    * @return the integer converted from the byte array
    */
   private int toInt(byte[] byteArray) {
       int val = 0;
       int len = INT_ARRAY_LENGTH;
       // Reading from the last byte down leaves byte 0 least significant, which undoes
       // toByteArray: {0x2C, 0x01, 0, 0} gives 300.
       for (int i = len - 1; i >= 0; i--) {
           val <<= 8;
           val |= (int) byteArray[i] & 0xFF;
       }
       return val;
   }
	
}
