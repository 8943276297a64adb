/*
 * Static hashing helpers: SHA-256 digests of raw bytes, and password hashing and checking with
 * Bouncy Castle's OpenBSD bcrypt.
 */
package com.ibm.bi.keymanager.commons.crypto;

import com.ibm.bi.keymanager.commons.ErrorCode;
import org.bouncycastle.crypto.generators.OpenBSDBCrypt;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Objects;

public class Hashes {

    private Hashes () {
    }

    public static byte[] sha256(byte[] data) {
        Objects.requireNonNull(data);
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            return messageDigest.digest(data);
        } catch (Exception e) {
            throw ErrorCode.HASH_GENERATION_ERROR.exception(e);
        }
    }

    public static String generateBcrypt(char[] password) {
        Objects.requireNonNull(password);
        // Each call draws a fresh 16-byte salt and uses cost 12 (2^12 rounds), so hashing one
        // password twice gives different strings that both verify.
        return OpenBSDBCrypt.generate(password, new SecureRandom().generateSeed(16), 12);
    }

    public static boolean verifyBcrypt(String bcryptString, char[] password) {
        Objects.requireNonNull(bcryptString);
        Objects.requireNonNull(password);
        return OpenBSDBCrypt.checkPassword(bcryptString, password);
    }
}
