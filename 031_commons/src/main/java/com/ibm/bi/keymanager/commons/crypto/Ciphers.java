package com.ibm.bi.keymanager.commons.crypto;

import com.ibm.bi.keymanager.commons.ErrorCode;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Ciphers {

    private Ciphers() {
    }

    /**
     * AES is a symmetric block cipher, an object decrypts with the same passphrase with which it has been encrypted
     */
    public static byte[] aesEncrypt(String password, byte[] data) { //NOSONAR
        Objects.requireNonNull(password);
        Objects.requireNonNull(data);
        SecretKey aesSecret = Keys.aesSecretKeyFromPassword(password);
        byte[] encryptedData = aesEncrypt(aesSecret, data);
        Keys.maskSecretKey(aesSecret);
        return encryptedData;
    }

    /**
     * AES is a symmetric block cipher, an object decrypts with the same passphrase with which it has been encrypted
     */
    public static byte[] aesEncrypt(SecretKey secretKey, byte[] data) {
        Objects.requireNonNull(secretKey);
        Objects.requireNonNull(data);
        try {
            // On fait un encryptage par bloc de 128 bits.
            int ivSize = 16;

            byte[] iv = new byte[ivSize];
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //NOSONAR
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            byte[] encrypted = aesCipher.doFinal(data);

            byte[] encryptedIvAndText = new byte[ivSize + encrypted.length];
            System.arraycopy(iv, 0, encryptedIvAndText, 0, ivSize);
            System.arraycopy(encrypted, 0, encryptedIvAndText, ivSize, encrypted.length);
            return encryptedIvAndText;
        } catch (Exception e) {
            throw ErrorCode.COULD_NOT_ENCRYPT_CONTENT.exception(e);
        }
    }

    public static byte[] aesDecrypt(String password, byte[] data) { //NOSONAR
        Objects.requireNonNull(password);
        Objects.requireNonNull(data);
        SecretKey aesSecret = Keys.aesSecretKeyFromPassword(password);
        return aesDecrypt(aesSecret, data);
    }

    public static byte[] aesDecrypt(SecretKey secretKey, byte[] encryptedData) {
        Objects.requireNonNull(secretKey);
        Objects.requireNonNull(encryptedData);
        try {
            int ivSize = 16;
            byte[] iv = new byte[ivSize];
            System.arraycopy(encryptedData, 0, iv, 0, iv.length);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            int encryptedSize = encryptedData.length - ivSize;
            byte[] encryptedBytes = new byte[encryptedSize];
            System.arraycopy(encryptedData, ivSize, encryptedBytes, 0, encryptedSize);

            Cipher cipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding"); //NOSONAR
            cipherDecrypt.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            return cipherDecrypt.doFinal(encryptedBytes);
        } catch (Exception e) {
            throw ErrorCode.COULD_NOT_DECRYPT_CONTENT.exception(e);
        }
    }

    /**
     * An object is encrypted with the public key of the receiver, this receiver only is able to decrypt the data
     * using his private key
     */
    public static byte[] asymmetricDecrypt(String keyPairAlgorithm, KeyPair keyPair, byte[] encryptedData) {
        Objects.requireNonNull(keyPairAlgorithm);
        Objects.requireNonNull(keyPair);
        Objects.requireNonNull(encryptedData);
        try {
            Cipher asymmetricCipher = Cipher.getInstance(cipher(keyPairAlgorithm)); //NOSONAR
            asymmetricCipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return asymmetricCipher.doFinal(encryptedData);
        } catch (Exception e) {
            throw ErrorCode.COULD_NOT_DECRYPT_CONTENT.exception(e);
        }
    }

    /**
     * An object is encrypted with the public key of the receiver, this receiver only is able to decrypt the data
     * using his private key
     */
    public static byte[] asymmetricEncrypt(String keyPairAlgorithm, KeyPair keyPair, byte[] data) {
        Objects.requireNonNull(keyPairAlgorithm);
        Objects.requireNonNull(keyPair);
        Objects.requireNonNull(data);
        try {
            Cipher asymmetricCipher = Cipher.getInstance(cipher(keyPairAlgorithm)); //NOSONAR
            asymmetricCipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            return asymmetricCipher.doFinal(data);
        } catch (Exception e) {
            throw ErrorCode.COULD_NOT_ENCRYPT_CONTENT.exception(e);
        }
    }

    /**
     * Maps the key pair algorithm to the cipher transformation: EC keys are used with ECIES.
     */
    private static String cipher(String keyPairAlgorithm) {
        if (keyPairAlgorithm.equals("EC")) { //NOSONAR
            return "ECIES"; //NOSONAR
        }
        return keyPairAlgorithm;
    }
}
