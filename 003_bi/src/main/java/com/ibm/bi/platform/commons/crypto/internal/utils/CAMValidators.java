package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CAMCryptoRuntimeException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMKeyStore;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * CAM validators contains all {@link Validator}
 */
public class CAMValidators {

  /**
   * The algorithm name is lowercased, so "RSA" and "rsa" take the same branch. Any algorithm other
   * than RSA or EC gives an invalid result rather than an exception.
   */
  public static final Validator<PrivateKey> PRIVATE_KEY_MIN_LENGTH_VALIDATOR = privateKey -> {
    String keyCryptoAlgorithm = privateKey.getAlgorithm().toLowerCase();
    switch(keyCryptoAlgorithm) {
      case "rsa":
        int RSA_PRIVATE_KEY_MIN_LENGTH = CryptoParams.getInstance().minKeyLength("rsa");
        // RSA length is the modulus bit length, so a 2048-bit modulus gives 2048 to compare
        // against the configured minimum.
        int actualKeyLength = ((RSAKey)privateKey).getModulus().bitLength();
        boolean isValid = actualKeyLength >= RSA_PRIVATE_KEY_MIN_LENGTH;
        // On success the message list is null rather than empty.
        List<Message> messages = (isValid) ? null : Arrays.asList(CamCryptoMessageKeys.key_length_not_valid.buildMessage("RSA", RSA_PRIVATE_KEY_MIN_LENGTH, actualKeyLength));
        return new Validator.ValidatorResult(isValid, messages);
      case "ec":
        int EC_PRIVATE_KEY_MIN_LENGTH = CryptoParams.getInstance().minKeyLength("ec");
        // For EC the length is the bit length of the curve order n, so it does not depend on the
        // leading zero bits of the private value S.
        actualKeyLength = ((ECPrivateKey) privateKey).getParams().getOrder().bitLength();
        isValid = actualKeyLength >= EC_PRIVATE_KEY_MIN_LENGTH;
        messages = (isValid) ? null : Arrays.asList(CamCryptoMessageKeys.key_length_not_valid.buildMessage("EC", EC_PRIVATE_KEY_MIN_LENGTH, actualKeyLength));
        return new Validator.ValidatorResult(isValid, messages);
      default:
        return new Validator.ValidatorResult(false, Arrays.asList(CamCryptoMessageKeys.crypto_algorithm_not_supported.buildMessage(keyCryptoAlgorithm, "length verification")));
    }
  };

  /**
   * Tests if keys contained in {@link KeyPair} are matching
   */
  public static final Validator<KeyPair> KEY_PAIR_MATCH_VALIDATOR = keyPair -> {
    // Starts as invalid, so every path that does not complete a successful verification returns
    // false.
    boolean isValid = false;
    Message message = null;
    PrivateKey privateKey = keyPair.getPrivate();
    PublicKey publicKey = keyPair.getPublic();
    // Keys with different algorithms are reported as a validation problem without trying to sign.
    if (privateKey.getAlgorithm().toLowerCase().equals(publicKey.getAlgorithm().toLowerCase())) {
      try {
        switch (privateKey.getAlgorithm().toLowerCase()) {
          case "rsa":
            isValid = signatureBasedKeyPairVerification(privateKey, publicKey, CryptoParams.getInstance().signatureAlgorithm("RSA"));
            break;
          case "ec":
            isValid = signatureBasedKeyPairVerification(privateKey, publicKey, CryptoParams.getInstance().signatureAlgorithm("EC"));
            break;
          default:
            message = new Message(CamCryptoMessageKeys.crypto_algorithm_not_supported, privateKey.getAlgorithm().toLowerCase(), "KeyPair matching validation");
        }
      }
      catch (CAMCryptoException e) {
        // Signing or verification errors become an invalid result instead of propagating.
        message = new Message(CamCryptoMessageKeys.keypair_validation_problem);
      }
    }
    else {
      message = new Message(CamCryptoMessageKeys.keypair_validation_problem);
    }

    // When a supported verification ran, the message stays null whether or not the keys matched.
    return new Validator.ValidatorResult(isValid, GenericUtils.buildListSafely(message));
  };

  /**
   * Checks for that generating a signature for the hardcoded message "ENIGMA" with private key allows to verify it with the public key
   * @param privateKey The private key from keypair
   * @param publicKey The public key from keypair
   * @param signatureAlgorithm The algorithm used for signing
   * @return True if public key can be used to verify signature generated using the private key
   * @throws CAMCryptoException If any error occurs during the verification
   */
  private static boolean signatureBasedKeyPairVerification(PrivateKey privateKey, PublicKey publicKey, String signatureAlgorithm) throws CAMCryptoException {
    try {
      byte[] msg = "ENIGMA".getBytes("UTF-8");
      Signature signature = JcaFactory.getInstance(Signature.class, signatureAlgorithm);
      // One Signature object is used for both steps. initVerify re-initialises it, so no signing
      // state carries into verification.
      signature.initSign(privateKey);
      signature.update(msg);
      byte[] signedEnigma = signature.sign();
      signature.initVerify(publicKey);
      signature.update(msg);
      return signature.verify(signedEnigma);
    }
    catch (JcaFactory.CouldNotGetInstanceException | InvalidKeyException | SignatureException | UnsupportedEncodingException e) {
      // All checked failures are wrapped in one exception type for the caller above.
      throw new CAMCryptoException(e, null);
    }
  }

  /**
   * Simple check for certificate date validity
   */
  public static final Validator<Certificate> CERTIFICATE_VALIDATOR = certificate -> {
    boolean certValid = CertificatesUtils.isCertValid(certificate);
    Message message = null;
    if (!certValid) {

      // Each field falls back to "_" when no value is obtained, so the message is still built.
      message = CamCryptoMessageKeys.certificate_has_expired.buildMessage(
                  GenericUtils.supplierToOptional(() -> ((X509Certificate) certificate).getSubjectX500Principal().getName()).orElse("_"),
                  GenericUtils.supplierToOptional(() -> ((X509Certificate) certificate).getNotBefore().toString()).orElse("_"),
                  GenericUtils.supplierToOptional(() -> ((X509Certificate) certificate).getNotAfter().toString()).orElse("_"),
                  Constants.CERTS_VALIDATION_REFERENCE_DATE.toString());     
    }

    return new Validator.ValidatorResult(certValid, GenericUtils.buildListSafely(message));
  };

  /**
   * Checks PKIX standard for a given certificate chain
   * 
   * @param trustAnchorsKeyStore store containing trusted roots
   * @return The Validator
   */
  public static final Validator<Certificate[]> certificateChainPkixValidator(CAMKeyStore trustAnchorsKeyStore) {
    // A null store fails when the validator is created, not when it is used.
    Objects.requireNonNull(trustAnchorsKeyStore);
    return certificates -> {
      // A null or empty chain throws, unlike the other failures below, which return an invalid
      // result.
      if (certificates == null || certificates.length <= 0) {
        throw new CAMCryptoRuntimeException(
          new CAMCryptoException(
                  CamCryptoMessageKeys.certificate_chain_should_not_be_empty.buildMessage()));
      }
      
      // Every element must be an X509Certificate, or the cast throws ClassCastException.
      X509Certificate[] x509Certificates = Arrays.stream(certificates)
              .map(X509Certificate.class::cast)
              .toArray(X509Certificate[]::new);
      
      boolean isPkixValid = false;
      Message message = null;
      try {
        // Index 0 is checked as the end-entity certificate and the rest are passed in their given
        // order. A one-element chain passes an empty list.
        isPkixValid = CertificatesUtils.isCertChainPkixValid(x509Certificates[0],
                                                             Arrays.stream(x509Certificates)
                                                                   //first certificate is Entity certificate
                                                                   .skip(1)
                                                                   .collect(Collectors.toList()),
                                                             trustAnchorsKeyStore.getTrustedCertificates());
        
      } catch (CAMCryptoException e) {
                // The exception's own message key is used when it has one, otherwise the generic
                // chain error.
                message = new Message(
                                (IMessageKey.Param0) messageKey(e).orElse(CamCryptoMessageKeys.cert_chain_not_valid)
                                );
        
      }
      return new Validator.ValidatorResult(isPkixValid, GenericUtils.buildListSafely(message));
    };

  }
  
  /**
   * Extracts the MessageKey from a CAMCryptoException.
   * @return A non null Optional if the input exception contains a valid MessageKey
   */
  private static Optional<IMessageKey> messageKey(CAMCryptoException e){
    IMessageKey messageKey = null;
    try {
      // Any failure reading the key is swallowed and yields an empty Optional.
      messageKey = e.getMessageKey();
    } catch (Throwable t) {
      // no message key available
    }
    return Optional.ofNullable(messageKey);
  }

}
