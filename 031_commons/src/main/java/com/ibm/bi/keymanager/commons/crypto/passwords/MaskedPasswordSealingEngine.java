/*
 * Holds a sealing password in masked form and uses it for exactly one seal or unseal. Each call
 * gets the masked text from the supplier and unmasks it by Base64 decoding, xor with MASK, then
 * UTF-8 decoding. If the parent holds a bcrypt hash, it checks the password against it, then runs
 * the parent's password-based encrypt or decrypt, with Base64 on the sealed side. After success,
 * both the unmasked copy and the supplied string go to maskStringContent, and the instance refuses
 * any further call.
 */
package com.ibm.bi.keymanager.commons.crypto.passwords;

import static com.ibm.bi.keymanager.commons.BinaryUtil.xor;
import static com.ibm.bi.keymanager.commons.crypto.passwords.Util.maskStringContent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;

public class MaskedPasswordSealingEngine extends PasswordBasedSealingEngine {

  public static final byte MASK = (byte) 245;

  private final Supplier<String> maskedPasswordSupplier;
  /**
   * Set only at the end of a successful seal or unseal, so if verification or decryption throws,
   * it stays false and the same instance can be tried again.
   */
  private volatile boolean isEngineUsed;

  public MaskedPasswordSealingEngine(String maskedPassword) {
    // The lambda returns the same String object on every call, so the later maskStringContent on
    // supplier.get() reaches the caller's own string.
    this(() -> maskedPassword);
  }

  public MaskedPasswordSealingEngine(Supplier<String> maskedPasswordSupplier) {
    this(maskedPasswordSupplier, null);
  }

  public MaskedPasswordSealingEngine(Supplier<String> maskedPasswordSupplier, String verificationBcrypt) {
    super(verificationBcrypt);
    this.maskedPasswordSupplier = maskedPasswordSupplier;
  }

  /**
   * Runs the steps of maskSealingPassword in reverse order: Base64 decode, xor with MASK, UTF-8
   * decode.
   */
  public static String unmaskSealingPassword(String maskedPassword) {
    return new String(xor(Base64.getDecoder().decode(maskedPassword), MASK), StandardCharsets.UTF_8);
  }

  public static String maskSealingPassword(String unmaskedPassword) {
    return Base64.getEncoder().encodeToString(xor(unmaskedPassword.getBytes(StandardCharsets.UTF_8), MASK));
  }

  @Override
  public String unseal(String sealedString) {
    if (isEngineUsed) {
      throw new UnsupportedOperationException("Engine has already been used, create a new instance to perform your operation");
    }
    // The supplier is read here and again after decryption, so it must return the same value both
    // times for the masking step to hit the string that was used.
    String clearPassword = unmaskSealingPassword(maskedPasswordSupplier.get());
    
    if (verificationBcrypt != null) {
      verifySecretIntegrity(clearPassword);
    }
    
    String unsealedStr = new String(decrypt(clearPassword, Base64.getDecoder().decode(sealedString)), StandardCharsets.UTF_8);
    maskStringContent(clearPassword); // Mask local copy
    maskStringContent(maskedPasswordSupplier.get()); // Mask supplied String
    isEngineUsed = true;
    return unsealedStr;
  }

  @Override
  public String seal(String unsealedString) {
    if (isEngineUsed) {
      throw new UnsupportedOperationException("Engine has already been used, create a new instance to perform your operation");
    }
    String clearPassword = unmaskSealingPassword(maskedPasswordSupplier.get());
    
    if (verificationBcrypt != null) {
      verifySecretIntegrity(clearPassword);
    } 
    
    String sealedStr = Base64.getEncoder().encodeToString(encrypt(clearPassword, unsealedString.getBytes(StandardCharsets.UTF_8)));
    maskStringContent(clearPassword); // Mask local copy
    maskStringContent(maskedPasswordSupplier.get()); // Mask supplied String
    isEngineUsed = true;
    return sealedStr;
  }
}
