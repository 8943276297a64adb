package com.ibm.bi.admin.account.commons;

import com.ibm.bi.admin.commons.exception.AdminException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

/**
 * This class encodes the password in very simple way.
 * 
 */
public class AccountServiceEncoder {

    private static final String DEFAULT_ALGORITHM = "SHA-256"; 


    /**
     * Password encoder: Base64 of the message digest, prefixed with the
     * algorithm name in braces.
     * 
     * @param message
     * @param algorithm
     * @return
     * @throws NoSuchAlgorithmException
     */

    public static String encodeMessageWithAlgorithm(String message, String algorithm) throws NoSuchAlgorithmException {

        MessageDigest messageDigest = null;
        messageDigest = MessageDigest.getInstance(algorithm);
        messageDigest.update(message.getBytes());
        byte[] bytes = messageDigest.digest();
        byte[] encodedBytes = Base64.encodeBase64(bytes);
        String hash = new String(encodedBytes);

        return "{" + algorithm + "}" + hash;
    }


    /**
     * Encodes the message with the default algorithm. If
     * {@link MessageDigest#getInstance(String)} throws because the algorithm
     * does not exist, the exception is wrapped in an {@link AdminException}.
     * 
     * @param message
     * @return
     */
    public static String encodeMessage(String message) {
        String encodedString = null;
        try {
            encodedString = encodeMessageWithAlgorithm(message, DEFAULT_ALGORITHM);
            return encodedString;
        } catch (NoSuchAlgorithmException e) {
            throw new AdminException(e);
        }
    }

}
