package com.ibm.bi.keymanager.commons.crypto.passwords;

/**
 * Implementations turn clear text into a sealed string; unseal reverses seal.
 */
public interface SealingEngine {
    // encrypt a clearText and encode to base64
    String seal(String unsealedString);

    // decrypt the key
    String unseal(String sealedString);
}
