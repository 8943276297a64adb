/*
 * Static helpers that create symmetric and asymmetric keys, turn PEM text into JCA private keys
 * and back, and scrub secret key bytes. Generation, derivation and most loaders catch any
 * exception and rethrow it through an ErrorCode constant. The encrypted PKCS#8 loader instead logs
 * checked failures and wraps them in a plain RuntimeException. PEM input is read with a
 * BouncyCastle PemReader over UTF-8 text, and only the first PEM block is used. PEM output is
 * written with a PemWriter into an in-memory byte buffer. Besides constant tables, the class holds
 * only a shared SecureRandom and a logger.
 */
package com.ibm.bi.crypto.tunnel.utils;

import static com.ibm.bi.crypto.tunnel.utils.ErrorCode.KEY_PAIR_GENERATION_ERROR;
import static com.ibm.bi.crypto.tunnel.utils.ErrorCode.PRIVATE_KEY_GENERATION_ERROR;
import static com.ibm.bi.crypto.tunnel.utils.ErrorCode.SECRET_KEY_GENERATION_ERROR;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to manipulate keys
 */
public class Keys {

    /**
     * Algorithm name attached to the SecretKeySpec objects built here from raw or password-derived
     * bytes.
     */
    public static final String AES = "AES";

    private static final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String lower = upper.toLowerCase(Locale.ROOT);
    private static final String digits = "0123456789";
    /**
     * Alphabet for randomPassword: 26 upper-case letters, 26 lower-case letters and 10 digits, 62
     * characters in all, with no punctuation.
     */
    private static final char[] symbols = (upper + lower + digits).toCharArray();
    /**
     * One generator shared by every randomPassword call; it is declared as Random but backed by
     * SecureRandom.
     */
    private static final Random random = new SecureRandom();

    private static final Logger LOGGER = LoggerFactory.getLogger(Keys.class);

    /**
     * Label tail for PEM headers: used alone it is the PKCS#8 label, and prefixed by the algorithm
     * it gives the PKCS#1 label RSA PRIVATE KEY.
     */
    private static final String PEM_PRIVATE_KEY_SUFFIX = "PRIVATE KEY";

    /**
     * Private constructor, since the class only offers static methods.
     */
    private Keys() {

    }

    /**
     * generates SecretKey
     * @param size size of key, only 128 or 256 allowed
     * @return secret key
     */
    public static SecretKey randomAesSecretKey(int size) {
        // Only the two listed sizes pass; 192 or any other value throws IllegalArgumentException
        // before a generator is made. A size of 128 yields a 16-byte key and 256 yields a 32-byte
        // key.
        Preconditions.checkArgument(size == 128 || size == 256, "aes key size should be 128 or 256");
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(size);
            return keyGen.generateKey();
        } catch (Exception e) {
            // Provider failures are wrapped by the error code instead of surfacing as checked
            // exceptions.
            throw SECRET_KEY_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * recovers AES secret key from bytes representation
     * @param encodedKey bytes representation
     * @return recovered secret key
     */
    public static SecretKey aesSecretKeyFromEncodedFormat(byte[] encodedKey) {

        Objects.requireNonNull(encodedKey);

        // The bytes are not checked against AES key lengths here, so a wrong-length key only fails
        // when a cipher is initialised with it. An empty array makes SecretKeySpec throw
        // IllegalArgumentException.
        return new SecretKeySpec(encodedKey, AES);
    }

    /**
     * key derivation from passwords
     * @param password password to generate key from
     * @return derived key
     */
    public static SecretKey aesSecretKeyFromPassword(char[] password) {
        Objects.requireNonNull(password);

        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            // Stretches the password with 10000 iterations of HMAC-SHA512 into a 256-bit (32-byte)
            // output; apart from the password every input is fixed, so equal passwords always give
            // equal keys.
            KeySpec spec = new PBEKeySpec(password, "SALTYWALTY".getBytes(StandardCharsets.UTF_8), 10000, 256);
            SecretKey tmp = factory.generateSecret(spec);
            // The PBKDF2 result is labelled with the derivation algorithm, so its raw bytes are
            // rewrapped to mark them as an AES key.
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            return new SecretKeySpec(secret.getEncoded(), AES);
        } catch (Exception e) {
            throw SECRET_KEY_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * key derivation from passwords
     * @param password password to generate key from
     * @return derived key
     */
    public static SecretKey aesSecretKeyFromPassword(String password) {
        Objects.requireNonNull(password);
        // Delegates to the char[] form, so both overloads give identical keys for the same text.
        return aesSecretKeyFromPassword(password.toCharArray());
    }

    /**
     * Asymmetric KeyPair generation
     * @param algorithm algorithm of key pair
     * @param size key size in bits
     * @return key pair
     */
    public static KeyPair newKeyPair(String algorithm, int size) {
        Objects.requireNonNull(algorithm);
        // Only positivity is checked here; whether the size suits the algorithm, such as 2048 for
        // RSA, is decided by the generator, and a rejection is wrapped as
        // KEY_PAIR_GENERATION_ERROR.
        Preconditions.checkArgument(size > 0, "key pair key size should be positive");
        try {
            // JCA looks up algorithm names without regard to case, so the lowered name still finds
            // generators registered as RSA or EC.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm.toLowerCase());
            keyPairGenerator.initialize(size);
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            throw KEY_PAIR_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * creates a random passwords
     * @param length length of password
     * @return password
     */
    public static char[] randomPassword(int length) {
        // Rejects lengths 0 and 1 as well as negatives. Each character is drawn independently and
        // uniformly from the 62 symbols, so a 16-character password has 62^16 possible values.
        Preconditions.checkArgument(length > 1, "password length should be greater then 1");
        char[] password = new char[length];
        for (int i = 0; i < password.length; i++) {
            password[i] = symbols[random.nextInt(symbols.length)];
        }
        // The caller owns the returned array and can zero it once it is no longer needed.
        return password;
    }

    /**
     * loads a private key from an inputstream containing a PEM encoded PKCS#8 encoded key
     * @param inputStream InputStream containing a PEM encoded PKCS#8 encoded key
     * @return the loaded private key
     */
    public static PrivateKey fromNonEncryptedPkcs8(InputStream inputStream, String privateKeyAlgorithm) {
        Objects.requireNonNull(inputStream);
        Objects.requireNonNull(privateKeyAlgorithm);

        try {
            PemReader pemReader = new PemReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            // Only the first PEM block is read, and its label is not compared; the decoded body
            // must be a PKCS#8 PrivateKeyInfo. If the stream has no PEM block, readPemObject
            // returns null and the resulting NullPointerException is wrapped like any other
            // failure.
            KeySpec keySpec = new PKCS8EncodedKeySpec(pemReader.readPemObject().getContent());
            // The algorithm must match the key inside, for example RSA for an RSA key; a mismatch
            // fails in generatePrivate and is wrapped as PRIVATE_KEY_GENERATION_ERROR.
            KeyFactory kf = KeyFactory.getInstance(privateKeyAlgorithm);
            return kf.generatePrivate(keySpec);
        } catch (Exception e) {
            throw PRIVATE_KEY_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * loads a private key from an inputstream containing a PEM encoded encrypted PKCS#8 encoded key
     * @return the loaded private key
     */
    public static PrivateKey fromPemEncodedPkcs8Encrypted(InputStream keySource, char[] password, String cryptoAlgorithm) {
        try {

            Objects.requireNonNull(keySource);
            Objects.requireNonNull(cryptoAlgorithm);

            PemReader pemReader = new PemReader(new InputStreamReader(keySource, StandardCharsets.UTF_8));

            // The PEM body is parsed as an EncryptedPrivateKeyInfo, whose header names the
            // password-based scheme that encrypted it.
            EncryptedPrivateKeyInfo pkInfo = new EncryptedPrivateKeyInfo(pemReader.readPemObject().getContent());
            PBEKeySpec keySpec = new PBEKeySpec(password);
            SecretKeyFactory pbeKeyFactory = SecretKeyFactory.getInstance(pkInfo.getAlgName());
            // The password becomes a PBE key under the scheme named in the file, and getKeySpec
            // decrypts with it to recover plain PKCS#8 bytes; a key that cannot decrypt the data
            // raises InvalidKeyException.
            PKCS8EncodedKeySpec encodedKeySpec = pkInfo.getKeySpec(pbeKeyFactory.generateSecret(keySpec));
            KeyFactory keyFactory = KeyFactory.getInstance(cryptoAlgorithm);
            return keyFactory.generatePrivate(encodedKeySpec);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Exception occurred while loading private key from pkcs8", e);
            throw new RuntimeException(e);
        } catch (IOException | InvalidKeySpecException e) {
            LOGGER.error("Exception occurred while loading private key from pkcs8", e);
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            LOGGER.error("Exception occurred while loading private key from pkcs8", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * return pem encoded pkcs#1 PrivateKey
     * @param privateKey private key to be encoded
     * @return pem encoded pkcs#1 PrivateKey
     */
    public static byte[] pemEncodedPkcs1(PrivateKey privateKey) {
        try {

            Objects.requireNonNull(privateKey);
            Objects.requireNonNull(privateKey.getAlgorithm(), "private key algorithm shouldn't be null");

            // Upper-casing lets an algorithm reported in any case pass the RSA check and yields
            // the exact PEM label RSA PRIVATE KEY.
            String algorithm = privateKey.getAlgorithm().toUpperCase();

            Preconditions.checkArgument(algorithm.equalsIgnoreCase("RSA"), "PKCS1 generation is only supported for RSA private keys");

            String pemID = new StringBuilder(algorithm).append(" ").append(PEM_PRIVATE_KEY_SUFFIX).toString();

            // A private key's getEncoded gives its PKCS#8 PrivateKeyInfo, which wraps the PKCS#1
            // structure.
            byte[] privateKeyPkcs8 = privateKey.getEncoded();

            PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(privateKeyPkcs8);
            // parsePrivateKey unwraps the inner PKCS#1 RSAPrivateKey sequence, and its DER
            // encoding becomes the PEM body.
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

            // Closing flushes the buffered text into the byte sink; reading the sink earlier would
            // give an incomplete or empty PEM.
            pemWriter.close();

            return pemBytesSink.toByteArray();
        } catch (IOException e) {
            LOGGER.error("Exception occurred while generating pem encoded private key", e);
            throw PRIVATE_KEY_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * return pem encoded pkcs#8 PrivateKey
     * @param privateKey private key to be encoded
     * @return pem encoded pkcs#8 PrivateKey
     */
    public static byte[] pemEncodedPkcs8(PrivateKey privateKey) {
        try {

            Objects.requireNonNull(privateKey);

            // Plain PRIVATE KEY is the label for unencrypted PKCS#8, which does not depend on the
            // algorithm, so no RSA check applies here.
            String pemID = PEM_PRIVATE_KEY_SUFFIX;

            // For standard JCA private keys this is already the PKCS#8 encoding, so it goes into
            // the PEM body unchanged.
            byte[] privateKeyPkcs8 = privateKey.getEncoded();



            PemObject pemObject = new PemObject(pemID, privateKeyPkcs8);

            ByteArrayOutputStream pemBytesSink = new ByteArrayOutputStream();
            PemWriter pemWriter = new PemWriter(new OutputStreamWriter(pemBytesSink, StandardCharsets.UTF_8));
            pemWriter.writeObject(() -> pemObject);

            // As in pemEncodedPkcs1, close must come before toByteArray so that the buffered text
            // reaches the sink.
            pemWriter.close();

            return pemBytesSink.toByteArray();
        } catch (IOException e) {
            LOGGER.error("Exception occurred while generating pem encoded private key", e);
            throw PRIVATE_KEY_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * loads a private key from an inputstream containing a PEM encoded PKCS#1 encoded key
     * @param inputStream InputStream containing a PEM encoded PKCS#1 encoded key
     * @return the loaded private key
     */
    public static PrivateKey fromPemEncodedPkcs1(InputStream inputStream, String privateKeyAlgorithm) {
        Objects.requireNonNull(inputStream);
        Objects.requireNonNull(privateKeyAlgorithm, "private key algorithm shouldn't be null");
        // This check runs outside the try block, so a non-RSA algorithm throws
        // IllegalArgumentException directly instead of a wrapped error.
        Preconditions.checkArgument(privateKeyAlgorithm.equalsIgnoreCase("RSA"), "PKCS1 generation is only supported for RSA private keys");
        try {
            PemReader pemReader = new PemReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            // The PEM body is read as the PKCS#1 RSAPrivateKey sequence, the form pemEncodedPkcs1
            // writes, not as PKCS#8.
            RSAPrivateKey rsa = RSAPrivateKey.getInstance(pemReader.readPemObject().getContent());
            // All eight CRT components are copied, so the resulting key keeps its Chinese
            // Remainder form.
            RSAPrivateCrtKeyParameters privateKeyParameter = new RSAPrivateCrtKeyParameters(
                    rsa.getModulus(),
                    rsa.getPublicExponent(),
                    rsa.getPrivateExponent(),
                    rsa.getPrime1(),
                    rsa.getPrime2(),
                    rsa.getExponent1(),
                    rsa.getExponent2(),
                    rsa.getCoefficient());
            // The parameters are wrapped into a PKCS#8 PrivateKeyInfo and turned into a standard
            // JCA PrivateKey by the converter.
            return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfoFactory.createPrivateKeyInfo(privateKeyParameter));
        } catch (Exception e) {
            throw PRIVATE_KEY_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * For our purposes, mask secret key i.e. set its value to 0
     * @param secretKey key to be masked
     */
    public static void maskSecretKey(SecretKey secretKey) {
        // Only SecretKeySpec instances are handled; any other SecretKey is left untouched, and
        // nothing is logged.
        if (secretKey instanceof SecretKeySpec) {
            try {
                SecretKeySpec spec = (SecretKeySpec) secretKey;
                Class<SecretKeySpec> type = SecretKeySpec.class;
                // Reaches the private key field of the JDK class by reflection. If the runtime's
                // module rules deny setAccessible, this throws and the catch logs it.
                Field valueField = type.getDeclaredField("key");
                valueField.setAccessible(true);
                byte[] key = (byte[]) valueField.get(spec);
                // Zeroes the internal array in place so it no longer holds key material; the field
                // is then set to null, dropping the reference.
                for (int i = 0; i < key.length; i++) {
                    key[i] = 0;
                }
                valueField.set(spec, null);
            } catch (Exception e) {
                // this is best effort anyway
                LOGGER.info("could not mask secret key", e);
            }
        }
    }
}
