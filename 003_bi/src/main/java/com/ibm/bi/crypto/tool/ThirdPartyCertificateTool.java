/*
 * Runs a command-line tool that imports, exports and generates keys and certificates in a PKCS12
 * keystore and keeps a JKS copy in step with it. main holds a file lock for the whole run, parses
 * the arguments into a command and dispatches to one handler. The import and CSR handlers read
 * files through fileInputStream and open the PKCS12 store with validators. They then change the
 * "encryption" key entry or the trusted entries, derive the JKS store from the PKCS12 store and
 * persist both, PKCS12 first. The export handlers only read the store and write PEM files. Each
 * handler catches its own failures and prints a localized message followed by a status line.
 */
package com.ibm.bi.crypto.tool;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CAMCryptoRuntimeException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMKeyStore;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMKeyStoreJKS;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMKeyStorePKCS12;
import com.ibm.bi.platform.commons.crypto.internal.utils.CAMValidators;
import com.ibm.bi.platform.commons.crypto.internal.utils.CertificatesUtils;
import com.ibm.bi.platform.commons.crypto.internal.utils.CryptoParams;
import com.ibm.bi.platform.commons.crypto.internal.utils.FileLockResource;
import com.ibm.bi.platform.commons.crypto.internal.utils.KeysAndCertsGenerator;
import com.ibm.bi.platform.commons.crypto.internal.utils.KeysAndCertsLoader;
import com.ibm.bi.platform.commons.crypto.internal.utils.Tuples;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; all state lives in the keystore files, which every handler reopens
 * through pkcs12CAMKeyStoreWithValidators.
 */
public class ThirdPartyCertificateTool {

   /**
    * Localized, trimmed status texts, built once when the class is initialized; the handlers print
    * one of them as their last output line.
    */
   public static final String SUCCESS = CliUtils.trimMsg(CamCryptoMessageKeys.success.buildMessage().getLocalizedMessage());
   public static final String FAILURE = CliUtils.trimMsg(CamCryptoMessageKeys.failure.buildMessage().getLocalizedMessage());
   public static final String THIRD_PARTY_TOOL_GENERIC_ERROR = CliUtils
      .trimMsg(CamCryptoMessageKeys.third_party_generic_error.buildMessage().getLocalizedMessage());
   
   private static final Logger LOGGER = LoggerFactory.getLogger(ThirdPartyCertificateTool.class);

   /**
    * Public and mutable, so code that runs main in-process can set it to false and keep main from
    * calling System.exit.
    */
   public static boolean EXIT_JVM = true;
   
   /**
    * The lock is held for the whole command, including interactive prompts, and try-with-resources
    * releases it before the exit check. Only exceptions that escape a handler reach the catch
    * here, such as a failure while parsing the arguments.
    */
   public static void main(String[] args) {
      // having the lock folder created ...
      File lockFolder = new File(Config.CAM_KEYSTORE_LOCK_FILE).getParentFile();
      // Creates the lock file's parent directory before the lock is opened on the file inside it;
      // mkdirs just returns false when the directory already exists.
      lockFolder.mkdirs();

      try (FileLockResource keyStoreLockResource = new FileLockResource(Config.CAM_KEYSTORE_LOCK_FILE)) {

         // A parse failure here surfaces as a could_not_parse_command error, which the catch below
         // turns into the help text.
         CliUtils.Command command = CliUtils.Command.fromArgs(args);
         switch (command) {
            case IMPORT_CRYPTO_TARGET_CERT: {
               importPkiTargetCertificate(command);
               break;
            }
            case IMPORT_TRUSTED_CERT: {
               importPkiTrustedCertificate(command);
               break;
            }
            case IMPORT_CRYPTO_KEY_SEPARATE_ENTRIES: {
               importPkiPrivateKeyUsingSeparateEntries(command);
               break;
            }
            case IMPORT_CRYPTO_KEY_PKCS12: {
               importPkiPrivateKeyFromPKCS12(command);
               break;
            }
            case EXPORT_CRYPTO_CERT: {
               exportPkiTargetCertificate(command);
               break;
            }
            case  EXPORT_CA_CERT: {
               exportRootCACert(command);
               break;
            }
            case GENERATE_CSR: {
               generateCertificateSigningRequestFromANewKeyPair(command);
               break;
            }
            // A command without a case here does nothing, and the process still exits normally.
            default:
               break;
         }
      } catch (CAMCryptoException | CAMCryptoRuntimeException e) {
         // Unwraps the runtime variant to its cause; a null result means a runtime exception
         // without a cause, and it is handled like a parse error.
         CAMCryptoException cryptoException = toCAMCryptoException(e);
         if (cryptoException == null ||
             cryptoException.getMessageKey().equals(CamCryptoMessageKeys.could_not_parse_command)) {
            CliUtils.printHelp();
         } else {
            CliUtils.printlnInfo(CliUtils.trimMsg(errorMessage(cryptoException)));
         }
         // The full stack trace goes only to the log; the console gets just the message or the
         // help text.
         LOGGER.error("Exception", e);
      }

      // Status 0 is used whether or not the command succeeded, so the outcome is visible only in
      // the printed lines.
      if (EXIT_JVM) {
         System.exit(0);
      }
   }

   /**
    * Attaches a CA-issued certificate to the existing "encryption" key: the key itself is kept and
    * only its chain is replaced. It loads the PEM target and chain, builds the chain starting with
    * the target, and drops a matching self-signed placeholder. It then re-adds the key with the
    * new chain through the shared import path.
    */
   private static void importPkiTargetCertificate(CliUtils.Command command) {
      try {
         char[] keyStorePassword = cliKeyStorePasswordOrElseDefault(command);
         String targetCertLocation = command.optionValue(CliUtils.CmdOption.CERT_LOCATION);
         String certChainLocation = command.optionValue(CliUtils.CmdOption.CERT_CHAIN_LOCATION);

         X509Certificate targetCertificate = KeysAndCertsLoader
            .certificateFromPemEncodedX509(fileInputStream(targetCertLocation));
         List<X509Certificate> certChain = KeysAndCertsLoader
            .tryToLoadCertificatesFromSimpleResource(fileInputStream(certChainLocation));
         // For example, target T with chain file [I, R] gives [T, I, R], while a chain file
         // holding only T gives [T], not [T, T].
         X509Certificate[] certChainStartingWithTarget = fullCertChain(targetCertificate, certChain);

         CliUtils.printlnInfo(CliUtils.trimMsg(CamCryptoMessageKeys.importing_target_cert_info
            .buildMessage(CertificatesUtils.certChainToString(certChainStartingWithTarget))
            .getLocalizedMessage()));

         CAMKeyStore camKeyStore = pkcs12CAMKeyStoreWithValidators(Config.PKCS12_CAM_KEYSTORE_FILE, keyStorePassword);
         X509Certificate olderTargetCertVersion =
                 olderPKITrustedAndSelfSignedVersionOfTheTargetCert(camKeyStore, targetCertificate);
         // Only a trusted, self-signed, single-certificate chain whose subject equals the new
         // target's subject is removed. The placeholder made by the CSR command is therefore not
         // left trusted once its signed version arrives.
         if (olderTargetCertVersion != null) {
            CliUtils.printlnInfo("-->" + CliUtils.trimMsg(CamCryptoMessageKeys.deleting_older_cert_info
               .buildMessage(CertificatesUtils.certToString(olderTargetCertVersion)).getLocalizedMessage()));
            LOGGER.info("Deleting an older target certificate {}", CertificatesUtils.certToString(olderTargetCertVersion));
            camKeyStore.deleteTrustedCertificate(olderTargetCertVersion);
         }

         // The new certificate can only be attached to a key that already exists, such as the one
         // the CSR command creates; without it the import stops with no_encryption_entry.
         PrivateKey targetPrivateKey = camKeyStore.getPrivateKey("encryption");
         if (targetPrivateKey == null) {
            throw new CAMCryptoException(CamCryptoMessageKeys.no_encryption_entry.buildMessage());
         }

         // Validation of the key and chain happens inside this call, through the validators
         // registered when the store was opened.
         importPrivateKeyAlongWithFullCertChain(camKeyStore, targetPrivateKey, certChainStartingWithTarget);
      } catch (CAMCryptoException | CAMCryptoRuntimeException e) {
         LOGGER.info("Failure while importing a target certificate", e);
         handleKnownFailure(e);
      } catch (RuntimeException e) {
         LOGGER.info("Failure while importing a target certificate", e);
         CliUtils.printlnInfo(THIRD_PARTY_TOOL_GENERIC_ERROR);
         CliUtils.printlnInfo(FAILURE);
      }
   }

   /**
    * Prints the exception's localized message, or the generic text if none can be built, and then
    * the FAILURE line.
    */
   private static void handleKnownFailure(Exception e) {
      CAMCryptoException cryptoException = toCAMCryptoException(e);
      CliUtils.printlnInfo(CliUtils.trimMsg(errorMessage(cryptoException)));
      CliUtils.printlnInfo(FAILURE);
   }

   /**
    * Assumes the runtime variant wraps a CAMCryptoException as its cause. A runtime exception with
    * no cause yields null, which callers must allow for.
    */
   private static CAMCryptoException toCAMCryptoException(Exception e) {
      CAMCryptoException cryptoException = null;
      if (e instanceof CAMCryptoRuntimeException) {
         cryptoException = (CAMCryptoException) e.getCause();
      } else {
         cryptoException = (CAMCryptoException) e;
      }
      return cryptoException;
   }

   /**
    * Returns the placeholder only when its subject, compared as a parsed X500Name and not as a
    * string, equals the new target's subject; otherwise it returns null, so a certificate for
    * another name is never deleted.
    */
   private static X509Certificate olderPKITrustedAndSelfSignedVersionOfTheTargetCert(
      CAMKeyStore camKeyStore, X509Certificate targetCertificate) throws CAMCryptoException
   {
      X509Certificate olderCert =  olderPKITrustedAndSelfSignedTargetCert(camKeyStore);
      return olderCert != null && JcaX500NameUtil.getSubject(olderCert)
         .equals(JcaX500NameUtil.getSubject(targetCertificate))
                ? olderCert
                : null;
   }

   /**
    * Returns null for a missing entry, a chain longer than one, a certificate that is not
    * self-signed, or one that is not also among the trusted certificates.
    */
   private static X509Certificate olderPKITrustedAndSelfSignedTargetCert(CAMKeyStore camKeyStore) throws CAMCryptoException {
      Certificate[] certificateChain = camKeyStore.getCertificateChain("encryption");
      // we accept only chain of length 1
      if (certificateChain != null && certificateChain.length == 1) {
         X509Certificate olderCert = (X509Certificate)certificateChain[0];
         if (CertificatesUtils.isCertSelfSigned(olderCert) && camKeyStore.getTrustedCertificates().contains(olderCert)) {
            return olderCert;
         }
      }

      return null;
   }

   /**
    * Adds one PEM certificate to the trusted entries. If an equal certificate is already trusted,
    * it prints cert_already_exists and persists nothing.
    */
   private static void importPkiTrustedCertificate(CliUtils.Command command) {
      try {
         char[] keyStorePassword = cliKeyStorePasswordOrElseDefault(command);
         String certLocation = command.optionValue(CliUtils.CmdOption.CERT_LOCATION);

         X509Certificate certificate = KeysAndCertsLoader.certificateFromPemEncodedX509(fileInputStream(certLocation));

         CliUtils.printlnInfo(CliUtils
                                 .trimMsg(CamCryptoMessageKeys.importing_trusted_cert_info
                                             .buildMessage(CertificatesUtils.certToString(certificate))
                                             .getLocalizedMessage()));
         LOGGER.info("Importing trusted certificate {}", CertificatesUtils.certToString(certificate));
         CAMKeyStorePKCS12 camKeyStorePKCS12 = pkcs12CAMKeyStoreWithValidators(Config.PKCS12_CAM_KEYSTORE_FILE, keyStorePassword);
         LOGGER.info("Checking if {} already belongs to trust store {}", CertificatesUtils.certToString(certificate),
                     CertificatesUtils.certChainToString(camKeyStorePKCS12.getTrustedCertificates().toArray(new Certificate[0])));
         // Membership uses X509Certificate.equals, so only an identical certificate counts as a
         // duplicate; a reissued certificate with the same subject is still added.
         if (!(camKeyStorePKCS12.getTrustedCertificates().contains(certificate))) {
            // The alias comes from the subject and serial number, with a random suffix when that
            // alias is taken; see trustedCertAlias.
            camKeyStorePKCS12.addTrustedCertificate(trustedCertAlias(camKeyStorePKCS12, certificate),
                                                    certificate);
            // The JKS copy is derived after the add, so it already contains the new trusted
            // certificate when both stores are persisted.
            CAMKeyStoreJKS camKeyStoreJKS =
               camKeyStorePKCS12.toJksCAMKeyStoreWithNoValidations(Config.JKS_CAM_KEYSTORE_FILE);

            camKeyStorePKCS12.persist();
            camKeyStoreJKS.persist();
            CliUtils.printlnInfo(SUCCESS);
         } else {
            CliUtils.printlnInfo(CliUtils
               .trimMsg(CamCryptoMessageKeys.cert_already_exists.buildMessage().getLocalizedMessage()));
         }
      } catch (CAMCryptoException | CAMCryptoRuntimeException e) {
         LOGGER.info("Failure while importing a trusted certificate", e);
         handleKnownFailure(e);
      } catch (RuntimeException e) {
         LOGGER.info("Failure while importing a trusted certificate", e);
         CliUtils.printlnInfo(THIRD_PARTY_TOOL_GENERIC_ERROR);
         CliUtils.printlnInfo(FAILURE);
      }
   }

   /**
    * Falls back to the untrimmed generic error text when no localized message can be obtained.
    */
   private static String errorMessage(CAMCryptoException e) {
      return localizedMessage(e).orElse(CamCryptoMessageKeys.third_party_generic_error.buildMessage().getLocalizedMessage());
   }

   /**
    * If getLocalizedMessage or trimMsg throws, or the result is null, the Optional is empty and
    * errorMessage supplies the fallback.
    */
   private static Optional<String> localizedMessage(CAMCryptoException e) {
      String locMessage = null;
      try {
         locMessage = CliUtils.trimMsg(e.getLocalizedMessage());
      } catch (Throwable ignore) {}
      return Optional.ofNullable(locMessage);
   }

   /**
    * Imports a new key from an encrypted PKCS#8 PEM file together with PEM target and chain files.
    * It replaces whatever the "encryption" entry held before.
    */
   private static void importPkiPrivateKeyUsingSeparateEntries(CliUtils.Command command) {
      try {
         char[] keyStorePassword = cliKeyStorePasswordOrElseDefault(command);
         String privateKeyLocation = command.optionValue(CliUtils.CmdOption.PRIVATE_KEY_LOCATION);
         String targetCertificateLocation = command.optionValue(CliUtils.CmdOption.CERT_LOCATION);
         String certChainLocation = command.optionValue(CliUtils.CmdOption.CERT_CHAIN_LOCATION);
         String cryptoAlgorithm = command.optionValue(CliUtils.CmdOption.CRYPTO_ALGORITHM);
         char[] keySourcePassword = command.optionValue(CliUtils.CmdOption.KEY_SOURCE_PASSWORD).toCharArray();

         // The key source password decrypts the PEM key; cryptoAlgorithm is passed with it and is
         // also shown in the info message below.
         PrivateKey privateKey =
                 KeysAndCertsLoader
                         .privateKeyFromPEMEncodedPKCS8Encrypted(fileInputStream(privateKeyLocation), keySourcePassword,
                                                                 cryptoAlgorithm);

         X509Certificate targetCertificate = KeysAndCertsLoader
                 .certificateFromPemEncodedX509(fileInputStream(targetCertificateLocation));
         List<X509Certificate> certChain = KeysAndCertsLoader
                 .tryToLoadCertificatesFromSimpleResource(fileInputStream(certChainLocation));
         X509Certificate[] certChainStartingWithTarget = fullCertChain(targetCertificate, certChain);

         CliUtils.printlnInfo(CliUtils.trimMsg(CamCryptoMessageKeys.importing_private_key_info
                                        .buildMessage(cryptoAlgorithm, CertificatesUtils.certChainToString(certChainStartingWithTarget))
                                        .getLocalizedMessage()));
         // Uses the overload that opens the PKCS12 store itself, because this handler has not
         // opened it yet.
         importPrivateKeyAlongWithFullCertChain(keyStorePassword, privateKey, certChainStartingWithTarget);
      } catch (CAMCryptoException | CAMCryptoRuntimeException e) {
         LOGGER.info("Failure while importing a private key", e);
         handleKnownFailure(e);
      } catch (RuntimeException e) {
         LOGGER.info("Failure while importing a private key", e);
         CliUtils.printlnInfo(THIRD_PARTY_TOOL_GENERIC_ERROR);
         CliUtils.printlnInfo(FAILURE);
      }
   }

   /**
    * Any Throwable while reading or converting the option, including a null value reaching
    * toCharArray, falls back to Config.CA_KEYSTORE_DEFAULT_PASSWORD.
    */
   private static char[] cliKeyStorePasswordOrElseDefault(CliUtils.Command command) {
      try {
         return command.optionValue(CliUtils.CmdOption.KEY_STORE_PASSWORD).toCharArray();
      } catch (Throwable t) {
         return Config.CA_KEYSTORE_DEFAULT_PASSWORD;
      }
   }

   /**
    * A target with an empty chain file gives just [T]; with chain [I] it gives [T, I].
    */
   private static X509Certificate[] fullCertChain(X509Certificate targetCertificate, List<X509Certificate> certChain) {
      X509Certificate[] certChainStartingWithTarget;
      if (targetMayBeAlsoTheTrustAnchor(targetCertificate, certChain)) {
         certChainStartingWithTarget = certChain.stream().toArray(X509Certificate[]::new);
      } else {
         certChainStartingWithTarget = Stream.concat(Stream.of(targetCertificate), certChain.stream()).toArray
            (X509Certificate[]::new);
      }
      return certChainStartingWithTarget;
   }
   
   /**
    * True only for a single-element chain equal to the target. A chain file [T, R] still gets T
    * prepended, which gives [T, T, R].
    */
   private static boolean targetMayBeAlsoTheTrustAnchor(X509Certificate targetCertificate,
                                                        List<X509Certificate> certChain) {
      return certChain.size() == 1 && certChain.get(0).equals(targetCertificate);
   }
   
   /**
    * Opens the PKCS12 store with validators, then delegates to the overload below.
    */
   private static void importPrivateKeyAlongWithFullCertChain(
      char[] keyStorePassword, PrivateKey privateKey, X509Certificate[] fullCertChain) throws CAMCryptoException {

      CAMKeyStore camKeyStore = pkcs12CAMKeyStoreWithValidators(Config.PKCS12_CAM_KEYSTORE_FILE, keyStorePassword);

      importPrivateKeyAlongWithFullCertChain(camKeyStore, privateKey, fullCertChain);
   }
   
   /**
    * Adds the key under "encryption" with the given chain, then derives the JKS copy and persists
    * both stores. The cast to CAMKeyStorePKCS12 holds because both callers pass a store from
    * pkcs12CAMKeyStoreWithValidators.
    */
   private static void importPrivateKeyAlongWithFullCertChain(
      CAMKeyStore camKeyStorePKCS12, PrivateKey privateKey, X509Certificate[] fullCertChain) 
      throws CAMCryptoException
   {
      
      try {
         LOGGER.info("Importing private key and certificates target/chain {}", CertificatesUtils.certChainToString(fullCertChain));
         camKeyStorePKCS12.addPrivateKeyWithCertChain("encryption", privateKey, fullCertChain);
      } catch (CAMCryptoException e) {
         // Only a cert_chain_not_valid rejection gets the recovery path below; any other validator
         // failure is rethrown unchanged, and nothing is persisted.
         if (isCertChainNotValidException(e)) {
            LOGGER.info("Given cert chain {} is not valid according to the current settings", 
                        CertificatesUtils.certChainToString(fullCertChain));
            CliUtils.printlnInfo(CliUtils.trimMsg(CamCryptoMessageKeys.given_chain_not_valid_info.buildMessage().getLocalizedMessage()));

            // deal with not valid chain by using pkix lib to create a valid one and ask user if
            // it may be used instead
            X509Certificate[] certChainToBeUsed = induceChainAndAskToUseIt(
               camKeyStorePKCS12, fullCertChain[0], Arrays.stream(fullCertChain).skip(1).collect(Collectors.toList()));

            // This second add is not guarded, so if the induced chain is also rejected, the
            // exception reaches the handler and nothing is persisted.
            camKeyStorePKCS12.addPrivateKeyWithCertChain(
               "encryption", privateKey, certChainToBeUsed);
         } else {
            throw e;
         }
      }

      CAMKeyStoreJKS camKeyStoreJKS = ((CAMKeyStorePKCS12)camKeyStorePKCS12).toJksCAMKeyStoreWithNoValidations(Config.JKS_CAM_KEYSTORE_FILE);

      // Persist happens only after a successful add, so any failure above leaves both store files
      // untouched by this call.
      camKeyStorePKCS12.persist();
      camKeyStoreJKS.persist();
      
      CliUtils.printlnInfo(SUCCESS);
   }

   /**
    * Registers key-length, key-pair match, certificate and PKIX chain validators before returning.
    * The cast relies on newInstance returning the PKCS12 implementation for "pkcs12".
    */
   private static CAMKeyStorePKCS12 pkcs12CAMKeyStoreWithValidators(String path, char[] keyStorePassword)
           throws CAMCryptoException {
      CAMKeyStore camKeyStore = CAMKeyStore.newInstance("pkcs12", path, keyStorePassword);
      camKeyStore.addPrivateKeyValidators(CAMValidators.PRIVATE_KEY_MIN_LENGTH_VALIDATOR);
      camKeyStore.addKeyPairValidators(CAMValidators.KEY_PAIR_MATCH_VALIDATOR);
      camKeyStore.addCertificateValidators(CAMValidators.CERTIFICATE_VALIDATOR);
      // The chain validator is built from this same store, so the trusted certificates it uses are
      // the ones held by this instance.
      camKeyStore.addCertChainValidators(CAMValidators.certificateChainPkixValidator(camKeyStore));
      return (CAMKeyStorePKCS12) camKeyStore;
   }
   
   /**
    * Tells a chain rejection apart from other failures by message key only.
    */
   private static boolean isCertChainNotValidException(CAMCryptoException e) {
      return CamCryptoMessageKeys.cert_chain_not_valid.equals(e.getMessageKey());
   }

   /**
    * Builds a PKIX-valid chain from the target, the supplied certificates and the store's trust
    * anchors, and shows it to the user. Any answer other than YES aborts with a CAMCryptoException
    * built from null, before anything is persisted.
    */
   private static X509Certificate[] induceChainAndAskToUseIt(
      CAMKeyStore camKeyStore, X509Certificate targetCertificate, List<X509Certificate> certChain) throws CAMCryptoException {
      Set<X509Certificate> trustAnchors = camKeyStore.getTrustedCertificates();
      X509Certificate[] inducedCertChain = CertificatesUtils.buildPkixValidCertChain(targetCertificate, certChain, trustAnchors);
      CliUtils.YesNoAnswer isInducedChainToBeUsed = CliUtils.askYesNoQuestion(doYouWantToUseTheInducedChainQuestion(inducedCertChain));
      
      if (isInducedChainToBeUsed == CliUtils.YesNoAnswer.YES) {
         return inducedCertChain;
      } else {
         throw new CAMCryptoException(null);
      }
   }

   private static String doYouWantToUseTheInducedChainQuestion(X509Certificate[] inducedChain) {
      return CamCryptoMessageKeys
         .induced_chain_question
         .buildMessage(CertificatesUtils.certChainToString(inducedChain))
         .getLocalizedMessage();
   }

   /**
    * Imports a key and its chain from a PKCS12 file. The chain stored with the chosen key entry is
    * used as it is, without the fullCertChain step used for PEM input.
    */
   private static void importPkiPrivateKeyFromPKCS12(CliUtils.Command command) {
      try {
         char[] keyStorePassword = cliKeyStorePasswordOrElseDefault(command);
         String pkcs12Location = command.optionValue(CliUtils.CmdOption.PKCS12_KEY_CERTS_LOCATION);
         String cryptoAlgorithm = command.optionValue(CliUtils.CmdOption.CRYPTO_ALGORITHM);
         char[] keySourcePassword = command.optionValue(CliUtils.CmdOption.KEY_SOURCE_PASSWORD).toCharArray();

         // The stream opened here is closed inside the helper, which reads it fully into memory.
         InputStream pkcs12Source = fileInputStream(pkcs12Location);
         Tuples.Tuple2<PrivateKey, List<X509Certificate>> privateKeyCertChainTuple = 
            privateKeyAndCertChainFromPkcs12ThatMayHaveManyAliases(pkcs12Source, keySourcePassword, cryptoAlgorithm);
         
         PrivateKey privateKey = privateKeyCertChainTuple._1;
         X509Certificate[] fullCertChain = privateKeyCertChainTuple._2.toArray(new X509Certificate[0]);

         CliUtils.printlnInfo(CliUtils.trimMsg(
            CamCryptoMessageKeys.importing_private_key_info
              .buildMessage(cryptoAlgorithm, CertificatesUtils.certChainToString(fullCertChain)).getLocalizedMessage()));
         importPrivateKeyAlongWithFullCertChain(keyStorePassword, privateKey, fullCertChain);
      } catch (CAMCryptoException | CAMCryptoRuntimeException e) {
         LOGGER.info("Failure while importing a private key", e);
         handleKnownFailure(e);
      } catch (RuntimeException e) {
         LOGGER.info("Failure while importing a private key", e);
         CliUtils.printlnInfo(THIRD_PARTY_TOOL_GENERIC_ERROR);
         CliUtils.printlnInfo(FAILURE);
      }
   }

   /**
    * Exports the "encryption" entry's certificate as PEM to the CERT_LOCATION path. A missing
    * certificate is not an error: it prints resource_not_available and writes no file.
    */
   private static void exportPkiTargetCertificate(CliUtils.Command command) {
      String resourceType = CliUtils.trimMsg(CamCryptoMessageKeys.target_certificate.buildMessage().getLocalizedMessage());
      try {
         char[] keyStorePassword = cliKeyStorePasswordOrElseDefault(command);
         String certDestination = command.optionValue(CliUtils.CmdOption.CERT_LOCATION);

         CAMKeyStore camKeyStore = pkcs12CAMKeyStoreWithValidators(Config.PKCS12_CAM_KEYSTORE_FILE, keyStorePassword);
         Certificate targetCertificate = camKeyStore.getTargetCertificate("encryption");
         CliUtils.printlnInfo("Exporting " + resourceType + CertificatesUtils.certToString(targetCertificate));

         LOGGER.info("Exporting {} {}", resourceType, CertificatesUtils.certToString(targetCertificate));
         if (targetCertificate != null) {
            // The PEM content replaces any existing file at the destination; see
            // saveContentToFile.
            byte[] targetCertPemContent = KeysAndCertsGenerator.pemEncodedCertificateContent(targetCertificate);
            saveContentToFile(resourceType, targetCertPemContent, certDestination);
            CliUtils.printlnInfo(SUCCESS);
         } else {
            CliUtils.printlnInfo(
               CliUtils.trimMsg(CamCryptoMessageKeys.resource_not_available.buildMessage(resourceType).getLocalizedMessage()));
         }
      } catch (CAMCryptoException | CAMCryptoRuntimeException e) {
         LOGGER.info("Failure while exporting the target certificate" + "encryption", e);
         handleKnownFailure(e);
      } catch (RuntimeException e) {
         LOGGER.info("Failure while exporting the target certificate" + "encryption", e);
         CliUtils.printlnInfo(THIRD_PARTY_TOOL_GENERIC_ERROR);
         CliUtils.printlnInfo(FAILURE);
      }
   }

   /**
    * Exports the CA certificate, preferring the "ca" key entry's certificate and falling back to a
    * trusted certificate stored under "ca".
    */
   private static void exportRootCACert(CliUtils.Command command) {
      String resourceType = CliUtils.trimMsg(CamCryptoMessageKeys.ca_certificate.buildMessage().getLocalizedMessage());
      try {
         char[] keyStorePassword = cliKeyStorePasswordOrElseDefault(command);
         String certDestination = command.optionValue(CliUtils.CmdOption.CERT_LOCATION);
         CAMKeyStore camKeyStore = pkcs12CAMKeyStoreWithValidators(Config.PKCS12_CAM_KEYSTORE_FILE, keyStorePassword);
         // The filter is needed because findFirst throws a NullPointerException when the element
         // it would return is null; after filtering, the result is null only when neither lookup
         // found a certificate.
         Certificate targetCertificate = Stream.<Certificate>of(
            camKeyStore.getTargetCertificate("ca"),
            camKeyStore.getTrustedCertificate("ca"))
            .filter(certificate -> certificate != null)
            .findFirst().orElse(null);
         CliUtils.printlnInfo("Exporting " + resourceType + CertificatesUtils.certToString(targetCertificate));

         LOGGER.info("Exporting {} {}", resourceType, CertificatesUtils.certToString(targetCertificate));
         if (targetCertificate != null) {
            byte[] targetCertPemContent = KeysAndCertsGenerator.pemEncodedCertificateContent(targetCertificate);
            saveContentToFile(resourceType, targetCertPemContent, certDestination);
            CliUtils.printlnInfo(SUCCESS);
         } else {
            CliUtils.printlnInfo(
                 CliUtils.trimMsg(CamCryptoMessageKeys.resource_not_available.buildMessage(resourceType).getLocalizedMessage()));
         }
      } catch (CAMCryptoException | CAMCryptoRuntimeException e) {
         LOGGER.info("Failure while exporting the target certificate" + "ca", e);
         handleKnownFailure(e);
      } catch (RuntimeException e) {
         LOGGER.info("Failure while exporting the target certificate" + "ca", e);
         CliUtils.printlnInfo(THIRD_PARTY_TOOL_GENERIC_ERROR);
         CliUtils.printlnInfo(FAILURE);
      }
   }

   /**
    * Creates a new key pair and makes it the "encryption" entry, with a self-signed certificate
    * that is also trusted. It then writes a PKCS#10 request for that key to CSR_LOCATION. Any
    * older self-signed placeholder is removed first, whatever its subject.
    */
   private static void generateCertificateSigningRequestFromANewKeyPair(CliUtils.Command command) {
      try {
         char[] keyStorePassword = cliKeyStorePasswordOrElseDefault(command);
         String distinguishedName = command.optionValue(CliUtils.CmdOption.DISTINGUISHED_NAME);
         String cryptoAlgorithm = command.optionValue(CliUtils.CmdOption.CRYPTO_ALGORITHM);
         String csrDestination = command.optionValue(CliUtils.CmdOption.CSR_LOCATION);
         String subjectAlternativeNameDnsNames = command.optionValue(CliUtils.CmdOption.SUBJECT_ALTERNATIVE_NAME_DNS_NAMES);
         String subjectAlternativeNameEmailAddresses = command.optionValue(CliUtils.CmdOption.SUBJECT_ALTERNATIVE_NAME_EMAIL_ADDRESSES);
         String subjectAlternativeNameIpAddresses = command.optionValue(CliUtils.CmdOption.SUBJECT_ALTERNATIVE_NAME_IP_ADDRESSES);

         // The distinguished name is parsed before key generation, so a malformed name fails with
         // could_not_parse_dn and nothing is generated.
         X500Principal principal = x500Principal(distinguishedName);
         // The key length is taken from CryptoParams for the chosen algorithm, and the same
         // algorithm later selects the signature algorithm.
         KeyPair keyPair = KeysAndCertsGenerator.newKeyPair(cryptoAlgorithm, CryptoParams.getInstance().keyLength(cryptoAlgorithm));
         CAMKeyStorePKCS12 camKeyStorePKCS12 = pkcs12CAMKeyStoreWithValidators(Config.PKCS12_CAM_KEYSTORE_FILE, keyStorePassword);

         CliUtils.printlnInfo(CliUtils.trimMsg(CamCryptoMessageKeys.generating_csr_info
            .buildMessage(principal.getName()).getLocalizedMessage()));
         LOGGER.info("Generating certificate request for {}", principal.getName());
         X509Certificate olderTrustedPKICert = olderPKITrustedAndSelfSignedTargetCert(camKeyStorePKCS12);
         if (olderTrustedPKICert != null) {
            CliUtils.printlnInfo("-->" + CliUtils.trimMsg(CamCryptoMessageKeys.deleting_older_cert_info
                    .buildMessage(CertificatesUtils.certToString(olderTrustedPKICert)).getLocalizedMessage()));
            LOGGER.info("Removing an old encryption self-signed target certificate {}",
                    CertificatesUtils.certToString(olderTrustedPKICert));
            camKeyStorePKCS12.deleteTrustedCertificate(olderTrustedPKICert);
         }
         X509Certificate selfSignedPKICert = KeysAndCertsGenerator.selfSignedCertificate(
            principal, keyPair.getPrivate(), keyPair.getPublic(),
            CryptoParams.getInstance().signatureAlgorithm(cryptoAlgorithm), 30);
         LOGGER.info("Adding generated {} private key and trusted certificate {}", cryptoAlgorithm, CertificatesUtils.certToString(selfSignedPKICert));
         CliUtils.printlnInfo("-->" + CliUtils.trimMsg(CamCryptoMessageKeys.adding_generated_private_key_info
                 .buildMessage(cryptoAlgorithm, CertificatesUtils.certToString(selfSignedPKICert)).getLocalizedMessage()));

         // The placeholder is both trusted and the single-certificate chain of the key entry,
         // which is the shape olderPKITrustedAndSelfSignedTargetCert recognizes when a signed
         // certificate is imported later.
         String alias = trustedCertAlias(camKeyStorePKCS12, selfSignedPKICert);
         camKeyStorePKCS12.addTrustedCertificate(
                 alias, selfSignedPKICert);
         camKeyStorePKCS12.addPrivateKeyWithCertChain("encryption",
                                                      keyPair.getPrivate(),
                                                      Stream.of(selfSignedPKICert).toArray(Certificate[]::new));
         // The subject alternative name options are passed through as the raw option strings; the
         // CSR is signed with the new private key.
         byte[] csrContent = KeysAndCertsGenerator.certificateRequestPkcs10PemEncoded(
            principal, subjectAlternativeNameDnsNames, subjectAlternativeNameIpAddresses, subjectAlternativeNameEmailAddresses,
            keyPair.getPrivate(),
            keyPair.getPublic(), CryptoParams.getInstance().signatureAlgorithm(cryptoAlgorithm));

         // The CSR file is written before the stores are persisted, so if writing it fails, the
         // new key and placeholder are never saved.
         saveContentToFile("CSR", csrContent, csrDestination);
         CAMKeyStoreJKS camKeyStoreJKS = camKeyStorePKCS12.toJksCAMKeyStoreWithNoValidations(Config.JKS_CAM_KEYSTORE_FILE);

         camKeyStorePKCS12.persist();
         camKeyStoreJKS.persist();
         CliUtils.printlnInfo(SUCCESS);
      } catch (CAMCryptoException | CAMCryptoRuntimeException e) {
         LOGGER.info("Failure while generating certificate request", e);
         handleKnownFailure(e);
      } catch (RuntimeException e) {
         LOGGER.info("Failure while generating certificate request", e);
         CliUtils.printlnInfo(THIRD_PARTY_TOOL_GENERIC_ERROR);
         CliUtils.printlnInfo(FAILURE);
      }
   }
   
   /**
    * Builds the alias from the subject name and the serial number. For example, subject "CN=My
    * Server, O=Org" with serial 42 gives "cn=myserver,o=org;42" after whitespace is removed and
    * the text is lowercased. If that alias is already present, "_" and a random UUID are appended.
    * Any unchecked failure while building it falls back to "trust_" plus a random UUID.
    */
   private static String trustedCertAlias(CAMKeyStore camKeyStore, X509Certificate selfSignedPKICert) throws CAMCryptoException {
      try {
         String basicAlias = 
                 selfSignedPKICert.getSubjectDN().getName() + ";" + selfSignedPKICert.getSerialNumber().toString();
         basicAlias = basicAlias.replaceAll("\\s+", "").toLowerCase();
         if (camKeyStore.aliases().contains(basicAlias)) {
            basicAlias += "_" + UUID.randomUUID();
         }
         return basicAlias.toLowerCase();
      } catch (RuntimeException e) {
         return "trust_" + UUID.randomUUID().toString().toLowerCase();
      }
   }

   /**
    * Wraps any Throwable, not just IOException, as could_not_save_content, naming the content type
    * and destination.
    */
   private static void saveContentToFile(String contentType, byte[] content, String destination) throws CAMCryptoException {
      try {
         File csrFile = new File(destination);
         // An existing file is deleted and recreated; writeByteArrayToFile then overwrites it
         // completely and creates missing parent directories.
         if (csrFile.exists()) {
            if (csrFile.delete()) {
               csrFile.createNewFile();
            }
         }
         FileUtils.writeByteArrayToFile(csrFile, content);
      } catch (Throwable t) {
         throw new CAMCryptoException(t, CamCryptoMessageKeys.could_not_save_content.buildMessage(contentType, destination));
      }
   }

   /**
    * A null name raises a NullPointerException and a malformed one an IllegalArgumentException;
    * both become could_not_parse_dn with the given text.
    */
   private static X500Principal x500Principal(String distinguishedName) throws CAMCryptoException {
      try {
         return new X500Principal(distinguishedName);
      } catch (NullPointerException | IllegalArgumentException e) {
         throw new CAMCryptoException(e, CamCryptoMessageKeys.could_not_parse_dn.buildMessage(distinguishedName));
      }
   }

   /**
    * The caller owns the returned stream. A missing, unreadable or directory path surfaces as
    * could_not_find_file with the path.
    */
   private static InputStream fileInputStream(String filePath) throws CAMCryptoException {
      try {
         return FileUtils.openInputStream(new File(filePath));
      } catch (IOException e) {
         throw new CAMCryptoException(e, CamCryptoMessageKeys.could_not_find_file.buildMessage(filePath));
      }
   }

   /**
    * Reads the whole PKCS12 source once and closes it, so that each loader call below can get a
    * fresh ByteArrayInputStream over the same bytes. No key entries stops the import with a
    * CAMCryptoException built from null. One entry is used without prompting, and several entries
    * make the user choose. A read failure becomes could_not_load_keystore_general.
    */
   private static Tuples.Tuple2<PrivateKey, List<X509Certificate>> privateKeyAndCertChainFromPkcs12ThatMayHaveManyAliases(
       InputStream pkcs12Source, char[] pkcs12Password, String cryptoAlgorithm) throws CAMCryptoException
   {     
      try {
         byte[] pkcs12AsBytes;
         try (InputStream source = pkcs12Source) {
            pkcs12AsBytes = IOUtils.toByteArray(source);
         }
         List<String> availableAliases = KeysAndCertsLoader.keyEntriesAliasesFromPKCS12(new ByteArrayInputStream(pkcs12AsBytes), pkcs12Password);
         if (availableAliases == null || availableAliases.isEmpty()) {
            throw new CAMCryptoException(null);
         } else {
            // Sorting only orders the aliases shown in the prompt; the lookup below does not
            // depend on it.
            availableAliases.sort(String.CASE_INSENSITIVE_ORDER);
            if (availableAliases.size() == 1) {
               return new Tuples.Tuple2<>(
                  KeysAndCertsLoader.privateKeyFromPKCS12(new ByteArrayInputStream(pkcs12AsBytes), availableAliases.get(0), pkcs12Password, cryptoAlgorithm),
                  KeysAndCertsLoader.certificatesFromPKCS12(new ByteArrayInputStream(pkcs12AsBytes), availableAliases.get(0), pkcs12Password)
               );
            } else {
               // several key entries: keep asking until a listed alias is given
               String alias;
               // The match is exact and case-sensitive, so an alias typed in another case is asked
               // for again, and the loop has no attempt limit.
               do {
                  alias = CliUtils.askForInfo(CliUtils.trimMsg(
                     CamCryptoMessageKeys.specify_alias.buildMessage(
                        availableAliases.stream().collect(Collectors.joining(","))).getLocalizedMessage()));
               } while (!(availableAliases.contains(alias)));

               return new Tuples.Tuple2<>(
                  KeysAndCertsLoader.privateKeyFromPKCS12(new ByteArrayInputStream(pkcs12AsBytes), alias, pkcs12Password, cryptoAlgorithm),
                  KeysAndCertsLoader.certificatesFromPKCS12(new ByteArrayInputStream(pkcs12AsBytes), alias, pkcs12Password)
               );
            }
         }
      } catch (IOException e) {
         throw new CAMCryptoException(e, CamCryptoMessageKeys.could_not_load_keystore_general.buildMessage());
      }
   }
}
