package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.messages.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class with many static util loading methods to convert from several formats to list of certificates or
 * for opening java keystores and retrieve a private key from them with a given alias
 */
public class KeysAndCertsLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeysAndCertsLoader.class);

  /**
   * Loads the private key with the given alias from a pkcs12 key store and translates it with the-cryptoAlgorithm-.
   *
   * @param keySource
   *     the source of the key store
   * @param alias
   *     the alias of the private key
   * @param password
   *     the password for the pkcs12
   * @param cryptoAlgorithm
   *     the-cryptoAlgorithm-
   *
   * @return the private key, or null if there is no key for the alias
   *
   * @throws CAMCryptoException
   *     if it could not load the key
   */
  
  public static PrivateKey privateKeyFromPKCS12(
          InputStream keySource, String alias, char[] password, String cryptoAlgorithm)
          throws CAMCryptoException {
    // These null checks sit outside the try, so a null argument throws a plain
    // NullPointerException, not a CAMCryptoException. The password is not checked and is passed on
    // as given.
    Objects.requireNonNull(keySource);
    Objects.requireNonNull(alias);
    Objects.requireNonNull(cryptoAlgorithm);
    try {
      KeyStore pkcs12KeyStore = pkcs12KeyStore(keySource, password);
      // The store password is also used as the password of the key entry.
      return privateKeyFromKeyStore(pkcs12KeyStore, alias, password, cryptoAlgorithm);
    } catch (KeyStoreException e) {
      LOGGER.error("Exception occurred while loading private key from pkcs12", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_keystore_general));
    } catch (UnrecoverableKeyException e) {
      LOGGER.error("Exception occurred while loading private key from pkcs12", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_private_key_wrong_password));
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      LOGGER.error("Exception occurred while loading private key from pkcs12", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_private_key));
    }
  }

  /**
   * Reads the stream but never closes it; the caller keeps ownership of keySource.
   */
  private static KeyStore pkcs12KeyStore(InputStream keySource, char[] storePassword)
      throws CAMCryptoException {
    try {
      KeyStore pkcs12KeyStore = JcaFactory.getInstance(KeyStore.class, "PKCS12");
      // A wrong store password fails here as an IOException, so it gets the general keystore
      // message, not the wrong-password one.
      pkcs12KeyStore.load(keySource, storePassword);
      return pkcs12KeyStore;
    } catch (CertificateException | NoSuchAlgorithmException | JcaFactory.CouldNotGetInstanceException | IOException e) {
      LOGGER.error("Exception occurred while loading a pkcs12 keystore", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_keystore_general));
    }
  }

  private static PrivateKey privateKeyFromKeyStore(
      KeyStore pkcs12KeyStore, String alias, char[] password, String cryptoAlgorithm)
      throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
      InvalidKeyException, CAMCryptoException {

    // getKey returns null when the alias is absent or is not a key entry; that null is returned to
    // the caller as is.
    PrivateKey privateKey = (PrivateKey) pkcs12KeyStore.getKey(alias, password);
    if (privateKey != null) {
      return validPrivateKeyIfPossible(privateKey, cryptoAlgorithm);
    }
    return null;
  }

  /**
   * Re-creates the key through a KeyFactory for cryptoAlgorithm. A key of another algorithm, for
   * example an EC key with "RSA", fails with InvalidKeyException.
   */
  private static PrivateKey validPrivateKeyIfPossible(
      PrivateKey privateKey, String cryptoAlgorithm) throws InvalidKeyException, CAMCryptoException {
    try {
      KeyFactory keyFactory = JcaFactory.getInstance(KeyFactory.class, cryptoAlgorithm);
      return (PrivateKey) keyFactory.translateKey(privateKey);
    } catch (JcaFactory.CouldNotGetInstanceException e) {
      LOGGER.error("Exception occurred while translating a private key", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.crypto_algorithm_not_supported, cryptoAlgorithm, "KeyFactory"));
    }
  }

  /**
   * Loads a private key given a password from a pkcs12 key store and the-cryptoAlgorithm-. If the
   * key store does not hold exactly one alias the operation fails.
   *
   * @param keySource the source of the key store
   * @param password    the password for the pkcs12
   * @param cryptoAlgorithm  the-cryptoAlgorithm-
   * @return the private key
   * @throws CAMCryptoException if it could not find a single alias or could not load the key
   */
  public static PrivateKey privateKeyFromPKCS12(
          InputStream keySource, char[] password, String cryptoAlgorithm) throws CAMCryptoException {
    try {
      Objects.requireNonNull(keySource);
      Objects.requireNonNull(cryptoAlgorithm);
      KeyStore pkcs12KeyStore = pkcs12KeyStore(keySource, password);
      List<String> aliases = Collections.list(pkcs12KeyStore.aliases());
      // An empty store and a store with two or more aliases both fail. The message lists the
      // aliases found, for example "a,b", or nothing for an empty store.
      if (aliases.size() != 1) {
        // This CAMCryptoException matches none of the catch clauses below, so it reaches the
        // caller unchanged.
        throw new CAMCryptoException(CamCryptoMessageKeys.specify_alias
            .buildMessage(aliases.stream().collect(Collectors.joining(","))));
      }
      return privateKeyFromKeyStore(pkcs12KeyStore, aliases.get(0), password, cryptoAlgorithm);
    } catch (UnrecoverableKeyException e) {
      LOGGER.error("Exception occurred while loading private key from pkcs12", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_private_key_wrong_password));
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      LOGGER.error("Exception occurred while loading private key from pkcs12", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_private_key));
    } catch (KeyStoreException e) {
      LOGGER.error("Exception occurred while loading private key from pkcs12", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_keystore_general));
    }
  }

  /**
   * Loads a private key given a password from a PKCS8 key source and the-cryptoAlgorithm-.
   *
   * @param keySource     a PEM encoded PKCS8 key source
   * @param password        the password for the PKCS8
   * @param cryptoAlgorithm the-cryptoAlgorithm-
   * @return the private key
   * @throws CAMCryptoException if it could not load the key
   */
  public static PrivateKey privateKeyFromPEMEncodedPKCS8Encrypted(
          InputStream keySource, char[] password, String cryptoAlgorithm) throws CAMCryptoException {

    String factoryName = "SecretKeyFactory";
    String algorithmName = cryptoAlgorithm;
    try {
      Objects.requireNonNull(keySource);
      Objects.requireNonNull(cryptoAlgorithm);
      // Only the first PEM object is read. Its content must be the DER form of an
      // EncryptedPrivateKeyInfo. The reader is not closed, so keySource stays open.
      PemReader pemReader = new PemReader(new InputStreamReader(keySource));
      PemObject pemObject = pemReader.readPemObject();
      if (pemObject == null) {
        throw new IOException("No PEM object found in the key source");
      }
      EncryptedPrivateKeyInfo pkInfo = new EncryptedPrivateKeyInfo(pemObject.getContent());
      PBEKeySpec keySpec = new PBEKeySpec(password);
      // The PBE algorithm comes from the encrypted key itself. cryptoAlgorithm only selects the
      // factory for the decrypted PKCS8 key below.
      algorithmName = pkInfo.getAlgName();
      SecretKeyFactory pbeKeyFactory = JcaFactory.getInstance(SecretKeyFactory.class, algorithmName);
      // Decryption happens here. A wrong password shows up as InvalidKeyException, which is
      // reported as the wrong-password message.
      PKCS8EncodedKeySpec encodedKeySpec = pkInfo.getKeySpec(pbeKeyFactory.generateSecret(keySpec));
      factoryName = "KeyFactory";
      algorithmName = cryptoAlgorithm;
      KeyFactory keyFactory = JcaFactory.getInstance(KeyFactory.class, cryptoAlgorithm);
      return keyFactory.generatePrivate(encodedKeySpec);
    } catch (NoSuchAlgorithmException | JcaFactory.CouldNotGetInstanceException e) {
      LOGGER.error("Exception occurred while loading private key from pkcs8", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.crypto_algorithm_not_supported, algorithmName, factoryName));
    } catch (IOException | InvalidKeySpecException e) {
      LOGGER.error("Exception occurred while loading private key from pkcs8", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_private_key));
    } catch (InvalidKeyException e) {
      LOGGER.error("Exception occurred while loading private key from pkcs8", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_private_key_wrong_password));
    }
  }

  /**
   * Loads one certificate from a PEM encoded X.509 stream
   *
   * @param certChainSource the stream resource
   * @return the certificate
   * @throws CAMCryptoException if it could not load the certificate
   */
  public static X509Certificate certificateFromPemEncodedX509(InputStream certChainSource)
      throws CAMCryptoException {
    try {
      // generateCertificate parses only the first certificate in the stream; anything after it is
      // left unread.
      CertificateFactory certificateFactory = JcaFactory.getInstance(CertificateFactory.class, "X.509");
      return (X509Certificate) certificateFactory.generateCertificate(certChainSource);
    } catch (CertificateException | JcaFactory.CouldNotGetInstanceException e) {
      LOGGER.error("Exception occurred while loading certificate from pem encoded x509", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_certificates));
    }
  }

  /**
   * Loads the certificate chain for the private key with the alias from a pkcs12
   *
   * @param certChainSource the source of the key store
   * @param alias           the alias of the entry whose certificate chain is loaded
   * @param password        the password for the PKCS12
   * @return the certificate chain, or null if there is none for the alias
   * @throws CAMCryptoException if it could not load the certificate chain
   */
  public static List<X509Certificate> certificatesFromPKCS12(
          InputStream certChainSource, String alias, char[] password) throws CAMCryptoException {
    try {
      KeyStore pkcs12KeyStore = pkcs12KeyStore(certChainSource, password);
      return loadX509CertsFromKeyStore(pkcs12KeyStore, alias);
    } catch (KeyStoreException e) {
      LOGGER.error("Exception occurred while loading certificates from pkcs12", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_certificates));
    }
  }

  private static List<X509Certificate> loadX509CertsFromKeyStore(
      KeyStore pkcs12KeyStore, String alias) throws KeyStoreException {
    // Returns null when the alias is absent. Every element of the chain is cast to
    // X509Certificate.
    Certificate[] certificateChain = pkcs12KeyStore.getCertificateChain(alias);
    if (certificateChain != null) {
      return Arrays.stream(certificateChain)
          .map(X509Certificate.class::cast)
          .collect(Collectors.toList());
    }
    return null;
  }

  /**
   * Loads a certificate chain from a pkcs12.  The pkcs12 is expected to have exactly one alias
   *
   * @param certChainSource the source of the key store
   * @param password          the password of the pkcs12
   * @return a list of certificates of the certificate chain
   * @throws CAMCryptoException if it could not load the certificate chain or the key store does not
   *                            have exactly one alias
   */
  public static List<X509Certificate> certificatesFromPKCS12(InputStream certChainSource, char[] password)
      throws CAMCryptoException {
    try {
      KeyStore pkcs12KeyStore = pkcs12KeyStore(certChainSource, password);
      List<String> aliases = Collections.list(pkcs12KeyStore.aliases());
      if (aliases.size() != 1) {
        throw new CAMCryptoException(CamCryptoMessageKeys.specify_alias
            .buildMessage(aliases.stream().collect(Collectors.joining(","))));
      }
      return loadX509CertsFromKeyStore(pkcs12KeyStore, aliases.get(0));
    } catch (KeyStoreException e) {
      LOGGER.error("Exception occurred while loading certificates from pkcs12", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_certificates));
    }
  }

  /**
   * Gets a list of all the aliases of the key entries in a pkcs12 given the password
   *
   * @param pkcs12Source a pkcs12 key source
   * @param password     the password to load the pkcs12
   *
   * @return aliases of the key entries
   * @throws CAMCryptoException if it could not load the key source
   */
  public static List<String> keyEntriesAliasesFromPKCS12(InputStream pkcs12Source, char[] password)
      throws CAMCryptoException {
    Objects.requireNonNull(pkcs12Source);
    try {
      KeyStore pkcs12KeyStore = pkcs12KeyStore(pkcs12Source, password);
      // Only key entries are listed; trusted-certificate entries are left out.
      return Collections.list(pkcs12KeyStore.aliases()).stream()
          .filter(
              alias -> {
                try {
                  return pkcs12KeyStore.isKeyEntry(alias);
                } catch (KeyStoreException e) {
                  // An alias whose entry type cannot be read is dropped rather than failing the
                  // whole listing.
                  return false;
                }
              })
          .collect(Collectors.toList());
    } catch (KeyStoreException e) {
      LOGGER.error("Exception occurred while loading aliases from pkcs12", e);
      throw new CAMCryptoException(e, CamCryptoMessageKeys.could_not_load_keystore_general.buildMessage());
    }
  }

  /**
   * Tries to load a certificate or certificate chain or throws an exception
   *
   * @param certChainSource the source of the certificates, it can be of formats: PKCS7 or PEM
   *                        encoded X509
   * @return the certificates
   * @throws CAMCryptoException if it could not load the certificate resource
   */
  public static List<X509Certificate> tryToLoadCertificatesFromSimpleResource(
          InputStream certChainSource) throws CAMCryptoException {

    // The PEM X509 attempt runs first and the PKCS7 attempt second, both on the same stream. If
    // neither gives a result, could_not_load_certificates is thrown.
    return GenericUtils.firstSuccessfulResult(
        GenericUtils.throwingSupplierToSupplier(() -> certificatesFromPemEncodedX509(certChainSource)),
        GenericUtils.throwingSupplierToSupplier(() -> certificatesFromPemEncodedPKCS7(certChainSource)))
        .orElseThrow(
            () ->
                new CAMCryptoException(
                    CamCryptoMessageKeys.could_not_load_certificates.buildMessage()));
  }

  /**
   * Loads and parse a certificate from a X509
   *
   * @param certChainSource the certificate chain source
   * @return the certificates
   * @throws CAMCryptoException if it could not load the certificates
   */
  public static List<X509Certificate> certificatesFromPemEncodedX509(InputStream certChainSource)
          throws CAMCryptoException {
    // Both this method and the PKCS7 variant delegate to the same loader, because the X.509
    // CertificateFactory parses both formats in generateCertificates.
    return loadX509Certificates(certChainSource);
  }

  /**
   * Loads and parse a certificate chain from a PKCS7
   *
   * @param certChainSource the certificate chain resource
   * @return the certificates
   * @throws CAMCryptoException if it could not load the certificates
   */
  public static List<X509Certificate> certificatesFromPemEncodedPKCS7(InputStream certChainSource)
          throws CAMCryptoException {
    return loadX509Certificates(certChainSource);
  }

  private static List<X509Certificate> loadX509Certificates(InputStream certChainSource) throws CAMCryptoException {
    try {
      CertificateFactory certificateFactory = JcaFactory.getInstance(CertificateFactory.class, "X.509");
      // Every certificate in the stream is returned, in stream order.
      return certificateFactory.generateCertificates(certChainSource).stream()
          .map(X509Certificate.class::cast)
          .collect(Collectors.toList());
    } catch (CertificateException | JcaFactory.CouldNotGetInstanceException e) {
      LOGGER.error("Exception occurred while loading x509 certs", e);
      throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_certificates));
    }
  }
}
