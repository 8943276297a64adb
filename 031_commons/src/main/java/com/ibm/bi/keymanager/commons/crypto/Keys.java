/*
 * Static helpers that create, derive, convert and wipe key material. Symmetric keys come from a
 * JCE AES generator, from raw bytes, or from PBKDF2 over a password. Key pairs come from a
 * KeyPairGenerator for a named algorithm. Private keys move between java.security objects and PEM
 * text: PKCS8 either plain or password-encrypted through Bouncy Castle, and PKCS1 for RSA only,
 * with fromPemEncodedPkcs1 reading what pemEncodedPkcs1 writes. Most failures are wrapped into
 * ErrorCode exceptions, and maskSecretKey zeroes a SecretKeySpec's internal bytes so a caller such
 * as SecretKeysCache can wipe a key once it is no longer needed.
 */
package com.ibm.bi.keymanager.commons.crypto;

import com.ibm.bi.keymanager.commons.ErrorCode;
import com.ibm.bi.keymanager.commons.crypto.passwords.Util;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;
import java.util.Random;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.Objects.requireNonNull;

public class Keys {
	/**
	 * the AES cipher algorithm.
	 */
	public static final String AES = "AES";
	/**
	 * required by BC for PKCS encryption.
	 */
	public static final BouncyCastleProvider BOUNCY_CASTLE_PROVIDER = new BouncyCastleProvider();
	/**
	 * help generate random passwords.
	 */
	private static final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Locale.ROOT keeps the lower-case alphabet independent of the default locale, so a locale
	 * with special casing rules cannot change it.
	 */
	private static final String lower = upper.toLowerCase(Locale.ROOT);
	private static final String digits = "0123456789";
	/**
	 * The alphabet has 26 + 26 + 10 = 62 characters, with no punctuation.
	 */
	private static final char[] symbols = (upper + lower + digits).toCharArray();
	/**
	 * this random is a secure random.
	 */
	private static final Random random = new SecureRandom();
	private static final Logger LOGGER = LoggerFactory.getLogger(Keys.class);
	/**
	 * for PEM conversion.
	 */
	private static final String PEM_PRIVATE_KEY_SUFFIX = "PRIVATE KEY";

	/**
	 * Only static members exist, so instances are never needed.
	 */
	private Keys() {
	}

	/**
	 * generates a new AES key. size must be 128 or 256.
	 */
	public static SecretKey randomAesSecretKey(int size) {
		// Any other size, for example 192, is rejected with an IllegalArgumentException before the
		// JCE is touched, so it is not wrapped in an ErrorCode.
		checkArgument(size == 128 || size == 256, "aes key size should be 128 or 256");
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(AES);
			keyGen.init(size);
			return keyGen.generateKey();
		}
		catch (Exception e) {
			throw ErrorCode.SECRET_KEY_GENERATION_ERROR.exception(e);
		}
	}

	/**
	 * deserializes a secret key from its encoded form.
	 */
	public static SecretKey aesSecretKeyFromEncodedFormat(byte[] encodedKey) {
		requireNonNull(encodedKey);
		// The length is not checked here, so any byte count is accepted as an AES key;
		// SecretKeySpec itself throws IllegalArgumentException for an empty array.
		return new SecretKeySpec(encodedKey, AES);
	}

	/**
	 * creates a secret key from a password.
	 */
	public static SecretKey aesSecretKeyFromPassword(char[] password) {
		requireNonNull(password);
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
			// PBKDF2 runs 10000 iterations and produces 256 bits, which is a 32-byte AES-256 key.
			// Because the salt is a constant, the same password always derives the same key, so a
			// key can be rebuilt later from the password alone.
			KeySpec spec = new PBEKeySpec(password, "SALTYWALTY".getBytes(StandardCharsets.UTF_8), 10000, 256);
			SecretKey tmp = factory.generateSecret(spec);
			// The PBKDF2 factory's key is not labelled AES, so its raw bytes are rewrapped under
			// the AES algorithm name.
			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), AES);
			return new SecretKeySpec(secret.getEncoded(), AES);
		}
		catch (Exception e) {
			throw ErrorCode.SECRET_KEY_GENERATION_ERROR.exception(e);
		}
	}

	/**
	 * creates a secret key from a password. delegates the generation to {@link #aesSecretKeyFromPassword(char[])}.
	 */
	public static SecretKey aesSecretKeyFromPassword(String password) {
		requireNonNull(password);
		char[] passwordChars = null;
		try {
			passwordChars = password.toCharArray();
			return aesSecretKeyFromPassword(passwordChars);
		} finally {
			if (passwordChars != null) {
				Util.maskCharArrayContent(passwordChars);
			}
		}
	}

	/**
	 * generates a new key pair.
	 *
	 * @param algorithm the algorithm the key pair will be built for (RSA, EC, ...)
	 * @param size      the key's size
	 */
	public static KeyPair newKeyPair(String algorithm, int size) {
		requireNonNull(algorithm);
		checkArgument(size > 0, "key pair key size should be positive");
		try {
			// JCA algorithm lookup ignores case. The meaning of size depends on the algorithm, for
			// example modulus bits for RSA and field size bits for EC.
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm.toLowerCase());
			keyPairGenerator.initialize(size);
			return keyPairGenerator.generateKeyPair();
		}
		catch (Exception e) {
			throw ErrorCode.KEY_PAIR_GENERATION_ERROR.exception(e);
		}
	}

	/**
	 * generates a man-friendly password.
	 */
	public static char[] randomPassword(int length) {
		// The length must be at least 2.
		checkArgument(length > 1, "password length should be greater then 1");
		char[] password = new char[length];
		for (int i = 0; i < password.length; i++) {
			// Each character is drawn uniformly from the 62 symbols, giving about 5.95 bits per
			// character. For example, 16 characters give about 95 bits.
			password[i] = symbols[random.nextInt(symbols.length)];
		}
		return password;
	}

	/**
	 * reads a non-encrypted private key in PKCS8 format.
	 */
	public static PrivateKey fromNonEncryptedPkcs8(InputStream inputStream, String privateKeyAlgorithm) {
		requireNonNull(inputStream);
		requireNonNull(privateKeyAlgorithm);
		try {
			PemReader pemReader = new PemReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			// Only the first PEM block is read and its label is not checked. A stream without a
			// PEM block makes readPemObject return null, and the resulting exception is wrapped as
			// PRIVATE_KEY_GENERATION_ERROR.
			KeySpec keySpec = new PKCS8EncodedKeySpec(pemReader.readPemObject().getContent());
			KeyFactory kf = KeyFactory.getInstance(privateKeyAlgorithm);
			return kf.generatePrivate(keySpec);
		}
		catch (Exception e) {
			throw ErrorCode.PRIVATE_KEY_GENERATION_ERROR.exception(e);
		}
	}

	/**
	 * reads an encrypted private key in PKCS8 format.
	 */
	public static PrivateKey fromPemEncodedPkcs8Encrypted(InputStream keySource, char[] password, String cryptoAlgorithm) {
		try {
			// These null checks sit inside the try, so a null argument also surfaces as
			// COULD_NOT_READ_PKCS8_KEY.
			requireNonNull(keySource);
			requireNonNull(password);
			requireNonNull(cryptoAlgorithm);
			PemReader pemReader = new PemReader(new InputStreamReader(keySource, StandardCharsets.UTF_8));
			EncryptedPrivateKeyInfo pkInfo = new EncryptedPrivateKeyInfo(pemReader.readPemObject().getContent());
			PBEKeySpec keySpec = new PBEKeySpec(password);
			// The PBE algorithm named inside the encrypted structure selects the key factory. The
			// password-derived key then decrypts the structure in getKeySpec, which is where a
			// wrong password fails.
			SecretKeyFactory pbeKeyFactory = SecretKeyFactory.getInstance(pkInfo.getAlgName());
			PKCS8EncodedKeySpec encodedKeySpec = pkInfo.getKeySpec(pbeKeyFactory.generateSecret(keySpec));
			KeyFactory keyFactory = KeyFactory.getInstance(cryptoAlgorithm);
			return keyFactory.generatePrivate(encodedKeySpec);
		}
		catch (Exception e) {
			LOGGER.error("Exception occurred while loading private key from pkcs8", e);
			throw ErrorCode.COULD_NOT_READ_PKCS8_KEY.exception(e);
		}
	}

	/**
	 * extracts PKCS1 encoded private key from the private key, in its PEM format (which is PKCS8)
	 */
	public static byte[] pemEncodedPkcs1(PrivateKey privateKey) {
		try {
			// The catch below handles only IOException, so the null and RSA checks here throw
			// their own exceptions unwrapped.
			requireNonNull(privateKey);
			requireNonNull(privateKey.getAlgorithm(), "private key algorithm shouldn't be null");
			String algorithm = privateKey.getAlgorithm().toUpperCase();
			checkArgument(algorithm.equalsIgnoreCase("RSA"), "PKCS1 generation is only supported for RSA private keys");
			// For RSA this gives the PKCS1 label "RSA PRIVATE KEY".
			String pemID = algorithm + " " + PEM_PRIVATE_KEY_SUFFIX;
			byte[] privateKeyPkcs8 = privateKey.getEncoded();
			PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(privateKeyPkcs8);
			// getEncoded returns a PKCS8 PrivateKeyInfo. The inner private key it wraps is the
			// PKCS1 RSAPrivateKey structure, and its DER bytes become the PEM body.
			ASN1Encodable encodable = pkInfo.parsePrivateKey();
			ASN1Primitive primitive = encodable.toASN1Primitive();
			byte[] privateKeyPkcs1 = primitive.getEncoded();
			if (privateKeyPkcs1 == null) {
				return null;
			}
			PemObject pemObject = new PemObject(pemID, privateKeyPkcs1);
			ByteArrayOutputStream pemBytesSink = new ByteArrayOutputStream();
			PemWriter pemWriter = new PemWriter(new OutputStreamWriter(pemBytesSink, StandardCharsets.UTF_8));
			pemWriter.writeObject(() -> pemObject);
			// Closing flushes the buffered writer into the byte sink. Reading the sink before the
			// close could return empty or truncated PEM.
			pemWriter.close();
			return pemBytesSink.toByteArray();
		}
		catch (IOException e) {
			LOGGER.error("Exception occurred while generating pem encoded private key", e);
			throw ErrorCode.PRIVATE_KEY_GENERATION_ERROR.exception(e);
		}
	}

	/**
	 * extracts PKCS8 encoded private key from the private key, in its PEM format.
	 */
	public static byte[] pemEncodedPkcs8(PrivateKey privateKey) {
		try {
			requireNonNull(privateKey);
			byte[] privateKeyPkcs8 = privateKey.getEncoded();
			// There is no algorithm check, and the generic PKCS8 label is used for any key type.
			PemObject pemObject = new PemObject(PEM_PRIVATE_KEY_SUFFIX, privateKeyPkcs8);
			ByteArrayOutputStream pemBytesSink = new ByteArrayOutputStream();
			PemWriter pemWriter = new PemWriter(new OutputStreamWriter(pemBytesSink, StandardCharsets.UTF_8));
			pemWriter.writeObject(() -> pemObject);
			pemWriter.close();
			return pemBytesSink.toByteArray();
		}
		catch (IOException e) {
			LOGGER.error("Exception occurred while generating pem encoded private key", e);
			throw ErrorCode.PRIVATE_KEY_GENERATION_ERROR.exception(e);
		}
	}

	/**
	 * encrypts the private key with the password and returns it as PEM encoded PKCS8.
	 */
	public static byte[] pemEncodedPkcs8Encrypted(PrivateKey privateKey, char[] password) {
		try {
			requireNonNull(privateKey);
			JceOpenSSLPKCS8EncryptorBuilder encryptorBuilder =
					new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.PBE_SHA1_3DES).setProvider(BOUNCY_CASTLE_PROVIDER);
			encryptorBuilder.setRandom(new SecureRandom());
			encryptorBuilder.setPasssword(password);
			OutputEncryptor encryptor = encryptorBuilder.build();
			PemObject pemObject =
					new PKCS8Generator(PrivateKeyInfo.getInstance(privateKey.getEncoded()), encryptor).generate();
			ByteArrayOutputStream pemBytesSink = new ByteArrayOutputStream();
			PemWriter pemWriter = new PemWriter(new OutputStreamWriter(pemBytesSink, StandardCharsets.UTF_8));
			pemWriter.writeObject(() -> pemObject);
			pemWriter.close();
			return pemBytesSink.toByteArray();
		}
		catch (Exception e) {
			LOGGER.error("Exception occurred while generating pem encoded private key", e);
			throw ErrorCode.PRIVATE_KEY_GENERATION_ERROR.exception(e);
		}
	}

	/**
	 * reads PKCS1 input stream and turns into private key object.
	 */
	public static PrivateKey fromPemEncodedPkcs1(InputStream inputStream, String privateKeyAlgorithm) {
		requireNonNull(inputStream);
		requireNonNull(privateKeyAlgorithm, "private key algorithm shouldn't be null");
		// This check runs before the try, so a non-RSA name throws IllegalArgumentException rather
		// than an ErrorCode exception.
		checkArgument(privateKeyAlgorithm.equalsIgnoreCase("RSA"), "PKCS1 generation is only supported for RSA private keys");
		try {
			PemReader pemReader = new PemReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			RSAPrivateKey rsa = RSAPrivateKey.getInstance(pemReader.readPemObject().getContent());
			RSAPrivateCrtKeyParameters privateKeyParameter = new RSAPrivateCrtKeyParameters(
					rsa.getModulus(),
					rsa.getPublicExponent(),
					rsa.getPrivateExponent(),
					rsa.getPrime1(),
					rsa.getPrime2(),
					rsa.getExponent1(),
					rsa.getExponent2(),
					rsa.getCoefficient());
			// The eight CRT components taken from the PKCS1 body are rewrapped as a PKCS8
			// PrivateKeyInfo, which the JCA converter turns into a PrivateKey.
			return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfoFactory.createPrivateKeyInfo(privateKeyParameter));
		}
		catch (Exception e) {
			throw ErrorCode.PRIVATE_KEY_GENERATION_ERROR.exception(e);
		}
	}

	/**
	 * this method tries to fill the internal secret key's bytes with null bytes.
	 */
	public static void maskSecretKey(SecretKey secretKey) {
		// Other SecretKey implementations are silently left untouched.
		if (secretKey instanceof SecretKeySpec) {
			try {
				SecretKeySpec spec = (SecretKeySpec) secretKey;
				Class<SecretKeySpec> type = SecretKeySpec.class;
				Field valueField = type.getDeclaredField("key");
				// Reaching the JDK's internal field may be refused at runtime; that exception is
				// caught below, only logged at info level, and the key is left intact.
				valueField.setAccessible(true);
				byte[] key = (byte[]) valueField.get(spec);
				for (int i = 0; i < key.length; i++)
					key[i] = 0;
				// After zeroing, the field is set to null, so the key object is unusable from then
				// on. Call this only when no one still needs the key.
				valueField.set(spec, null);
			}
			catch (Exception e) {
				LOGGER.info("could not mask secret key", e);
			}
		}
	}
}
