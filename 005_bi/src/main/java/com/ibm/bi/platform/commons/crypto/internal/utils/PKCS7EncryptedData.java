package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMCskKs;
import com.ibm.bi.platform.commons.messages.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RC2CBCParameter;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Implements the PKCS7 Encrypted Data format
 */
public class PKCS7EncryptedData {

	/**
	 * The initial version of our plaintext encoding format
	 */
	static final int CURRENT_CSK_PLAINTEXT_ENCODING_VERSION = 1;

	/**
	 * Decodes the specified PKCS7 formatted buffer using the current secret key
	 * set.
	 * 
	 * @param data
	 *            The PKCS7 formatted data to decode
	 * @return A clear-text byte array corresponding to the specified PKCS7 data
	 * 
	 * @exception CAMCryptoException
	 *                Thrown if the specified data could not be decoded using
	 *                any of the current secret keys.
	 */
	public static byte[] decode(byte[] data) throws CAMCryptoException {
		if (data.length > 0) {
			ASN1InputStream dis = null;

			try {
				dis = new ASN1InputStream(new ByteArrayInputStream(data));
			} catch (IndexOutOfBoundsException e) {
				throw new CAMCryptoException(e,
						new Message(
								CamCryptoMessageKeys.could_not_decode_pkcs7_bad_data));
			}

			try {
				// Read and parse the PKCS7 data
				ASN1Primitive pkcs = dis.readObject();

				// Check the content type
				ContentInfo contentInfo = ContentInfo.getInstance(pkcs);
				String ct = contentInfo.getContentType().getId();
				if (!ct.equals(PKCSObjectIdentifiers.encryptedData.getId())) {
					throw new CAMCryptoException(
							new Message(
									CamCryptoMessageKeys.could_not_decode_pkcs7_invalid_type,
									ct));
				}

				// The encrypted data wrapper is a sequence
				ASN1Sequence encDataWrapper = (ASN1Sequence) contentInfo
						.getContent();

				// Check the PKCS7 version
				if (!(encDataWrapper.getObjectAt(0) instanceof ASN1Integer)) {
					throw new CAMCryptoException(new Message(
							CamCryptoMessageKeys.could_not_decode_pkcs7_data));
				}

				// The encrypted data info is another sequence

				EncryptedContentInfo encInfo = null;
				ASN1Sequence encContentInfo = (ASN1Sequence) encDataWrapper
						.getObjectAt(1);

				if (encContentInfo.size() == 2) { 
					ASN1Sequence algorithmIdentifierSequence = (ASN1Sequence) encContentInfo
							.getObjectAt(0);
					ASN1ObjectIdentifier algorithmOid = (ASN1ObjectIdentifier) algorithmIdentifierSequence
							.getObjectAt(0);
					ASN1Encodable algorithmParams = algorithmIdentifierSequence
							.getObjectAt(1);
					AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
							algorithmOid, algorithmParams);

					ASN1TaggedObject encryptedContentTagged = (ASN1TaggedObject) encContentInfo
							.getObjectAt(1);
					DEROctetString encryptedContent = (DEROctetString) encryptedContentTagged
							.getObject();

					encInfo = new EncryptedContentInfo(
							PKCSObjectIdentifiers.data, algorithmIdentifier,
							encryptedContent);
				} else {

					encInfo = EncryptedContentInfo.getInstance(encContentInfo);

				}

				// Decrypt using the CSK referenced by the content

				return getDecryptionResultUsingCSK(encInfo);

			} catch (Exception e) {
				throw new CAMCryptoException(
						e,
						new Message(
								CamCryptoMessageKeys.could_not_decode_pkcs7_internal_error));
			}
		} else {
			throw new CAMCryptoException(new Message(
					CamCryptoMessageKeys.could_not_decode_pkcs7_no_data));
		}
	}

	/**
	 * Encodes the specified clear-text buffer into a PKCS7 formatted buffer
	 * using the current secret key.
	 * 
	 * @param plaintext
	 *            The clear-text byte array to encode
	 * @return A byte array containing the PKCS7 formatted data
	 * 
	 * @exception CAMCryptoException
	 *                Thrown if a problem occurs during the encoding process.
	 */
	public static byte[] encode(byte[] plaintext) throws CAMCryptoException {

		try {

			// Get the key

			SecretKey key = CAMCskKs.getInstance().getCSK();

			// Get the algorithm we'll use for encrypting the data, and the
			// algorithm identifier for the content type

			String alg = EncodedCSK.lookupAlg(key);
			String algOid = "";

			// Use AES in CBC mode with PKCS5 padding

			if (alg.equalsIgnoreCase("AES")) {
				alg = "AES/CBC/PKCS5Padding";
				int keySize = (key.getEncoded().length) * 8;
				if (keySize == 128) {
					algOid = NISTObjectIdentifiers.id_aes128_CBC.getId();
				} else if (keySize == 256) {
					algOid = NISTObjectIdentifiers.id_aes256_CBC.getId();
				} else {
					throw new CAMCryptoException(
							new Message(
									CamCryptoMessageKeys.could_not_decode_pkcs7_invalid_alg,
									new String("key size = " + Integer
											.toString(keySize))));
				}
			}

			// Use DES, DESede and RC2 in CBC mode with PKCS5 padding

			if (alg.equalsIgnoreCase("DES")) {
				alg = "DES/CBC/PKCS5Padding";
				algOid = OIWObjectIdentifiers.desCBC.getId();
			} else if (alg.equalsIgnoreCase("DESede")) {
				alg = "DESede/CBC/PKCS5Padding";
				algOid = PKCSObjectIdentifiers.des_EDE3_CBC.getId();
			} else if (alg.equalsIgnoreCase("RC2")) {
				alg = "RC2/CBC/PKCS5Padding";
				algOid = PKCSObjectIdentifiers.RC2_CBC.getId();
			} else if (alg.equalsIgnoreCase("RC4")) {
				alg = "RC4";
				algOid = PKCSObjectIdentifiers.rc4.getId();
			}

			// Get the JCE provider

			String jceProvider = JVMEnvironment.getInstance().getJCEProvider();

			// Init a cipher for encrypting the data

			Cipher cipher = Cipher.getInstance(alg, jceProvider);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			// Generate the encrypted content info

			EncryptedContentInfo data = generateUsingCSK(cipher, plaintext,
					algOid, key);

			// Encode the encrypted data into a sequence
			ASN1EncodableVector encDataVector = new ASN1EncodableVector();
			encDataVector.add(new ASN1Integer(BigInteger.ZERO));
			encDataVector.add(data);
			DERSequence encDataWrapper = new DERSequence(encDataVector);

			// Create the content info

			ContentInfo contentInfo = new ContentInfo(
					PKCSObjectIdentifiers.encryptedData, encDataWrapper);

			// Encode the resulting data structure and return it to the caller
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DEROutputStream dos = new DEROutputStream(baos);
			dos.writeObject(contentInfo);
			return baos.toByteArray();

		} catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
			throw new CAMCryptoException(
					e,
					new Message(
							CamCryptoMessageKeys.could_not_decode_pkcs7_invalid_alg,
							"DES/CBC/PKCS5Padding"));
		} catch (Exception e) {
			throw new CAMCryptoException(
					e,
					new Message(
							CamCryptoMessageKeys.could_not_decode_pkcs7_internal_error));
		}
	}

	/**
	 * Generates a cipher object initialized to decrypt an encrypted data
	 * segment using the specified secret key.
	 * 
	 * @param info
	 *            The encrypted content info extracted from the PKCS7 data
	 * @param secretKeyBytes
	 *            The secret key to use when decrypting the content.
	 * 
	 * @return A cipher object configured to decrypt the specified data using
	 *         the specified symmetric key.
	 */
	private static Cipher generateCipher(EncryptedContentInfo info,
			byte[] secretKeyBytes) throws CAMCryptoException {

		// Get the algorithm identifier

		String algId = info.getContentEncryptionAlgorithm().getAlgorithm()
				.getId();

		// Build the data used to initialize the cipher

		ASN1Encodable encodedParams = info
				.getContentEncryptionAlgorithm().getParameters();
		ASN1Primitive params = null;
		if (encodedParams != null) {
			params = encodedParams.toASN1Primitive();
		}

		// Create the cipher

		try {
			// Get the JCE provider

			String jceProvider = JVMEnvironment.getInstance().getJCEProvider();

			Cipher cipher;

			// Configure a cipher for AES

			if (algId.equals(NISTObjectIdentifiers.id_aes128_CBC.getId())
					|| algId.equals(NISTObjectIdentifiers.id_aes256_CBC.getId())) {

				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", jceProvider);
				SecretKey key = new SecretKeySpec(secretKeyBytes, "AES");
				ASN1OctetString iv;
				try {
					iv = (ASN1OctetString) params;
				} catch (ClassCastException cce) {
					throw new CAMCryptoException(
							cce,
							new Message(
									CamCryptoMessageKeys.could_not_decode_pkcs7_data));
				}
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv == null ? null : iv.getOctets()));

			}

			// Configure a cipher for DESede

			else if (algId.equals(PKCSObjectIdentifiers.des_EDE3_CBC.getId())) {

				cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", jceProvider);
				SecretKey key = new SecretKeySpec(secretKeyBytes, "DESede");
				ASN1OctetString iv;
				try {
					iv = (ASN1OctetString) params;
				} catch (ClassCastException cce) {
					throw new CAMCryptoException(
							cce,
							new Message(
									CamCryptoMessageKeys.could_not_decode_pkcs7_data));
				}
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv == null ? null : iv.getOctets()));

			}

			// Configure a cipher for DES

			else if (algId.equals(OIWObjectIdentifiers.desCBC.getId())) {

				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding", jceProvider);
				SecretKey key = new SecretKeySpec(secretKeyBytes, "DES");
				ASN1OctetString iv;
				try {
					iv = (ASN1OctetString) params;
				} catch (ClassCastException cce) {
					throw new CAMCryptoException(
							cce,
							new Message(
									CamCryptoMessageKeys.could_not_decode_pkcs7_data));
				}
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv == null ? null : iv.getOctets()));

			}

			// Configure a cipher for RC2

			else if (algId.equals(PKCSObjectIdentifiers.RC2_CBC.getId())) {

				cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding", jceProvider);
				SecretKey key = new SecretKeySpec(secretKeyBytes, "RC2");
				RC2CBCParameter rc2Params = RC2CBCParameter
						.getInstance(params);
				int effectiveKeySize = key.getEncoded().length * 8;
				cipher.init(Cipher.DECRYPT_MODE, key, new RC2ParameterSpec(
						effectiveKeySize, rc2Params.getIV()));

			} else if (algId.equals(PKCSObjectIdentifiers.rc4.getId())) {

				cipher = Cipher.getInstance("RC4", jceProvider);
				SecretKey key = new SecretKeySpec(secretKeyBytes, "RC4");
				cipher.init(Cipher.DECRYPT_MODE, key);

			}

			// No match

			else {
				throw new CAMCryptoException(new Message(
						CamCryptoMessageKeys.could_not_decode_pkcs7_invalid_alg,
						algId));
			}

			return cipher;
		}

		catch (InvalidAlgorithmParameterException e) {
			throw new CAMCryptoException(
					e,
					new Message(
							CamCryptoMessageKeys.could_not_decode_pkcs7_data));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new CAMCryptoException(
					e,
					new Message(
							CamCryptoMessageKeys.could_not_decode_pkcs7_invalid_alg,
							"RSA"));
		} catch (Exception e) {
			throw new CAMCryptoException(
					e,
					new Message(
							CamCryptoMessageKeys.could_not_decode_pkcs7_internal_error));
		}

	}

	/**
	 * Generates the encrypted content info result of encrypting the specified
	 * plain text using the specified cipher
	 * 
	 * @param cipher
	 *            A cipher initialized for encryption
	 * @param content
	 *            The plain text data to encrypt
	 * @param algId
	 *            A dotted OID string to specify the algorithm to use when
	 *            encrypting the content
	 * @param csk
	 *            The CSK to use when encrypting the content
	 * @return The encrypted version of the plain text
	 */
	private static EncryptedContentInfo generateUsingCSK(Cipher cipher,
			byte[] content, String algId, SecretKey csk)
			throws CAMCryptoException {

		// Generate the params if they are required

		ASN1Primitive params = null;
		try {
			AlgorithmParameters algParams = cipher.getParameters();
			if (algParams != null) {
				byte[] encodedParams = algParams.getEncoded("ASN.1");
				ByteArrayInputStream bais = new ByteArrayInputStream(
						encodedParams);
				ASN1InputStream dis = new ASN1InputStream(bais);
				params = dis.readObject();
			}
		} catch (IOException e) {
			throw new CAMCryptoException(
					e,
					new Message(
							CamCryptoMessageKeys.could_not_decode_pkcs7_internal_error));
		}

		// Invariant part of content info data structure

		ASN1ObjectIdentifier contentType = new ASN1ObjectIdentifier(
				PKCSObjectIdentifiers.data.getId());
		AlgorithmIdentifier contentEncryptionAlgorithm;

		// Algorithm identifier part of structure

		if (params != null) {
			contentEncryptionAlgorithm = new AlgorithmIdentifier(
					new ASN1ObjectIdentifier(algId), params);
		} else {
			contentEncryptionAlgorithm = new AlgorithmIdentifier(
					new ASN1ObjectIdentifier(algId));
		}

		// Encrypted content part of structure

		DEROctetString encryptedContent;
		try {

			// Create the structure with the version and the padding

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] ptheader = { 0, 'C', 'A', 'M', 0 };
			baos.write(ptheader);
			baos.write(CURRENT_CSK_PLAINTEXT_ENCODING_VERSION);
			int randomdatalen = cipher.getBlockSize() > 0 ? cipher
					.getBlockSize() : 8;
			baos.write((byte) randomdatalen);
			SecureRandom random = JVMEnvironment.getInstance()
					.getSecureRandom();
			byte[] randbytes = new byte[randomdatalen];
			random.nextBytes(randbytes);
			baos.write(randbytes);

			// Append the data

			baos.write(content);

			// Get the CSK alias

			byte[] cskHash = CAMCskKs.getInstance().getCSKAlias(csk);

			// Encrypt the data

			byte[] encContent = cipher.doFinal(baos.toByteArray());

			// Create structure with cskhash and the encrypted plain text

			try {

				// Create the structure

				baos = new ByteArrayOutputStream();
				baos.write(cskHash);
				baos.write(encContent);

			} catch (IOException e) {
				throw new CAMCryptoException(
						e,
						new Message(
								CamCryptoMessageKeys.could_not_decode_pkcs7_internal_error));
			}

			// Create the octet string

			encryptedContent = new DEROctetString(baos.toByteArray());

		} catch (Exception e) {
			throw new CAMCryptoException(
					e,
					new Message(
							CamCryptoMessageKeys.could_not_decode_pkcs7_internal_error));
		}

		// Create and return the structure

		return new EncryptedContentInfo(contentType,
				contentEncryptionAlgorithm, encryptedContent);
	}

	/**
	 * Returns the decrypted plain text result of decrypting the specified
	 * information using the encryption parameters and the CSK identified by
	 * the content.
	 * 
	 * @param info
	 *            The encrypted data to decrypt
	 * @return The decrypted content
	 */
	private static byte[] getDecryptionResultUsingCSK(EncryptedContentInfo info)
			throws CAMCryptoException {

		// Read the encrypted content, strip out the CSK hash

		int digestLen = CAMCskKs.getInstance().getCSKAliasLength();
		byte[] encrContent = info.getEncryptedContent().getOctets();
		ByteArrayInputStream bais = new ByteArrayInputStream(encrContent);
		byte[] cskDigestOnly;
		byte[] contentOnly;
		try {
			cskDigestOnly = new byte[digestLen];
			bais.read(cskDigestOnly, 0, digestLen);
			contentOnly = new byte[encrContent.length - digestLen];
			bais.read(contentOnly);
		} catch (IOException e) {
			throw new CAMCryptoException(
					e,
					new Message(
							CamCryptoMessageKeys.could_not_decode_pkcs7_internal_error));
		}

		// Retrieve the key from the key store

		SecretKey csk = CAMCskKs.getInstance().getCSK(cskDigestOnly);

		// Setup the cipher

		Cipher cipher = generateCipher(info, csk.getEncoded());

		// Decrypt the content

		byte[] decryptedData;
		try {
			decryptedData = cipher.doFinal(contentOnly);
		} catch (Exception e) {
			throw new CAMCryptoException(e, new Message(
					CamCryptoMessageKeys.could_not_decode_pkcs7_data));
		}

		// Determine if the CAM header is present and strip it and the random
		// padding from the decrypted content.

		byte[] ptheader = { 0, 'C', 'A', 'M', 0 };
		boolean match = true;
		if (decryptedData.length >= ptheader.length) {

			for (int i = 0; i < ptheader.length; i++) {
				if (decryptedData[i] != ptheader[i]) {
					match = false;
					break;
				}
			}

		} else {

			match = false;
		}

		if (match) {
			int pos = ptheader.length;
			int version = decryptedData[pos++];
			if (version > CURRENT_CSK_PLAINTEXT_ENCODING_VERSION) {

				// Version is out of range of current supported, fail

				throw new CAMCryptoException(new Message(
						CamCryptoMessageKeys.could_not_decode_pkcs7_plaintext_version));
			}
			int randomdatalen = decryptedData[pos++];
			if (randomdatalen <= 0 || randomdatalen >= 32) {

				// Random data length is out of range, fail

				throw new CAMCryptoException(
						new Message(
								CamCryptoMessageKeys.could_not_decode_pkcs7_internal_error));
			}
			// Skipping the random data
			int nonplaintextpartlen = 7 + randomdatalen;
			int plaintextlen = decryptedData.length - nonplaintextpartlen;
			byte[] actualplaintext = new byte[plaintextlen];
			System.arraycopy(decryptedData, nonplaintextpartlen,
					actualplaintext, 0, plaintextlen);
			decryptedData = actualplaintext;
		}

		// Return the decrypted data

		return decryptedData;
	}
}
