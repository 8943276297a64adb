/*
 * Base for sealing engines keyed by a password. encrypt and decrypt pass the password straight to
 * the AES helpers in Ciphers, and verifySecretIntegrity confirms a recovered password against an
 * optional bcrypt hash before it is used.
 */
package com.ibm.bi.keymanager.commons.crypto.passwords;

import static com.google.common.base.Preconditions.checkState;
import static com.ibm.bi.keymanager.commons.crypto.passwords.Util.maskCharArrayContent;

import com.ibm.bi.keymanager.commons.crypto.Ciphers;
import com.ibm.bi.keymanager.commons.crypto.Hashes;

public abstract class PasswordBasedSealingEngine implements SealingEngine {

  protected final String verificationBcrypt;

  public PasswordBasedSealingEngine(String verificationBcrypt) {
    this.verificationBcrypt = verificationBcrypt;
  }

  protected byte[] decrypt(String password, byte[] encryptedData) {
    return Ciphers.aesDecrypt(password, encryptedData);
  }

  protected byte[] encrypt(String password, byte[] clearData) {
    return Ciphers.aesEncrypt(password, clearData);
  }

  /**
   * Fails with IllegalStateException carrying the message below when the hash does not match. The
   * char copy is masked in the finally block whether or not the check passes. Needs a non-null
   * verificationBcrypt, which the subclass checks before calling.
   */
  protected void verifySecretIntegrity(String secret) {
    char[] secretAsChars = secret.toCharArray();
    try {
      checkState(Hashes.verifyBcrypt(verificationBcrypt, secretAsChars),
                 "Recovered master password doesn't correspond to the provided verification bcrypt hash");
    } finally {
      maskCharArrayContent(secretAsChars);
    }
  }
}
