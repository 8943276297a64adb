package com.ibm.bi.platform.commons.crypto.internal.keystore;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CAMCryptoRuntimeException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.internal.utils.CertificatesUtils;
import com.ibm.bi.platform.commons.crypto.internal.utils.GenericUtils;
import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;
import com.ibm.bi.platform.commons.crypto.internal.utils.Validator;
import com.ibm.bi.platform.commons.messages.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The keystore that store private keys, certificate chain for private keys and trusted certificates. This class should be
 * extended by new KeyStore types (e.g JKS).
 */
public abstract class CAMKeyStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(CAMKeyStore.class);

    /**
     * the file where to persist keystore
     */
    final String keyStorePersistenceFilePath;

    /**
     * the password for the keystore. The password will be needed to load the keys
     */
    final char[] password;

    /**
     * The validators that is used to validate the private keys
     */
    final List<Validator<PrivateKey>> privateKeyValidators = new ArrayList<>();

    /**
     * The validators that is used to validate the certificate chain
     */
    final List<Validator<Certificate[]>> certChainValidators = new ArrayList<>();

    /**
     * The validators that is used to validate the key pair
     */
    final List<Validator<KeyPair>> keyPairValidators = new ArrayList<>();

    /**
     * The validators that is used to validate the certificate
     */
    final List<Validator<Certificate>> certificateValidators = new ArrayList<>();

    /**
     * The keystore
     */
    private KeyStore keyStore;

    /**
     * Constructor
     *
     * @param keyStorePersistenceFilePath
     *            the file where to persist the keystore
     * @param password
     *            the password for the keystore. The password will be needed to load the keys
     * @throws CAMCryptoException
     *             in case of an error (the error message can be shown in client)
     */
    protected CAMKeyStore(String keyStorePersistenceFilePath, char[] password)
            throws CAMCryptoException {
        // The array is kept as passed in, not copied. Every KeyStore call gets its own copy
        // through passwordCopy.
        this.keyStorePersistenceFilePath = keyStorePersistenceFilePath;
        this.password = password;
    }

    /**
     * @param keyStoreType
     *            the keystore type
     * @param keyStorePath
     *            the path for the keystore
     * @param password
     *            the password for the keystore
     * @return a new instance of {@code CAMKeyStore} for the {@code keyStoreType}
     * @throws CAMCryptoException
     *             in case of an error
     * @throws IllegalArgumentException
     *             for keyStore type {@code keyStoreType} not supported
     */
    public static CAMKeyStore newInstance(final String keyStoreType,
                                          final String keyStorePath, final char[] password)
            throws CAMCryptoException {
        // Matching ignores case, so "PKCS12", "pkcs12" and "Pkcs12" all pick the PKCS12 store. A
        // null type throws NullPointerException.
        switch (keyStoreType.toLowerCase()) {
            case "pkcs12":
                return new CAMKeyStorePKCS12(keyStorePath, password);
            case "jks":
                return new CAMKeyStoreJKS(keyStorePath, password);
            default:
                throw new IllegalArgumentException(
                        "Key store type " + keyStoreType + " not supported");
        }
    }

    /**
     * Initialize the keystore
     *
     * @param type
     *            the keystore type (e.g pkcs12)
     * @throws CAMCryptoException
     *             in case of an error
     */
    protected void init(final String type) throws CAMCryptoException {
        // The local is assigned to the field only after load succeeds. A failed load leaves the
        // field unset and throws CAMCryptoException.
        KeyStore keyStore = null;
        InputStream keystoreSource = null;
        try {
            keyStore = JcaFactory.getInstance(KeyStore.class, type);
            final File persistenceFile = new File(keyStorePersistenceFilePath);
            // When no file exists yet, the stream stays null. KeyStore.load(null, ...) then starts
            // an empty keystore, so a new path is not an error.
            if(persistenceFile.exists()) {
                keystoreSource = FileUtils.openInputStream(persistenceFile);
            }
            keyStore.load(keystoreSource, passwordCopy(password));
            this.keyStore = keyStore;
        } catch (CertificateException | JcaFactory.CouldNotGetInstanceException
                 | NoSuchAlgorithmException | IOException e) {
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_keystore, keyStorePersistenceFilePath));
        } finally {
            // This runs whether or not a file was opened. The stream is null when the file did not
            // exist.
            IOUtils.closeQuietly(keystoreSource);
        }
        assert this.keyStore != null;
        LOGGER.info("{} keystore loaded successfully from {}", type, keyStorePersistenceFilePath);
    }

    /**
     * Each call gets a new array, so the stored password is never the array handed to the KeyStore
     * API. A null password throws NullPointerException here.
     */
    private static char[] passwordCopy(char[] password) {
        return Arrays.copyOf(password,password.length);
    }
    /**
     * Add a private key with a certificate chain
     *
     * @param alias
     *            the alias for the private key
     * @param privateKey
     *            the private key
     * @param certChain
     *            the certificate chain. The first certificate in the chain is the target: the certificate that correspond
     *            to the private key. The last certificate is the trust anchor.
     * @throws CAMCryptoException
     *             if {@code certChain} is empty or validation fails
     * @throws NullPointerException
     *             if {@code alias} or {@code privateKey} or {@code certChain} is null
     * @throws IllegalArgumentException
     *             if {@code alias} is not lower case
     */
    public void addPrivateKeyWithCertChain(String alias, PrivateKey privateKey,
                                           Certificate[] certChain) throws CAMCryptoException {
        // Checks run in order: nulls, empty chain, alias case, then the three validations. The
        // keystore is changed only after all of them pass.
        Objects.requireNonNull(alias);
        Objects.requireNonNull(privateKey);
        Objects.requireNonNull(certChain);
        if (certChain.length == 0) {
            throw new CAMCryptoException(CamCryptoMessageKeys.certificate_chain_should_not_be_empty.buildMessage());
        }
        assertAliasIsLowerCase(alias);
        // For a chain [target, intermediate, anchor], the chain validators see [target,
        // intermediate] and the key-pair check uses target. The full chain is what gets stored.
        Certificate targetCert = certChain[0];
        Certificate[] chainWithoutTheAnchor = chainWithoutTheAnchorIfNotOnlyTarget(certChain);
        validatePrivateKey(privateKey);
        validateKeyPair(privateKey, targetCert);
        validateCertChain(chainWithoutTheAnchor);
        try {
            // Any existing entry under this alias is removed first, whether it is a key or a
            // trusted certificate. The new key entry then replaces it.
            keyStore.deleteEntry(alias);
            // The key is protected with the keystore password, which is why getPrivateKey reads it
            // back with that same password.
            keyStore.setKeyEntry(alias, privateKey, passwordCopy(password), certChain);
        } catch (KeyStoreException e) {
            LOGGER.error("Exception occurred while adding private key", e);
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_keystore, keyStorePersistenceFilePath));
        }
    }

    private void assertAliasIsLowerCase(String alias) {
        // Example: "server" passes and "Server" is rejected. Callers such as the PKCS12-to-JKS
        // copy lower-case aliases before adding.
        if (!alias.toLowerCase().equals(alias)) {
            throw new IllegalArgumentException("The alias should be lower case");
        }
    }

    /**
     * Drops the last certificate, taken to be the trust anchor. A one-element chain is only the
     * target and is returned unchanged. Example: length 3 gives the first 2.
     */
    private Certificate[] chainWithoutTheAnchorIfNotOnlyTarget(Certificate[] certChain) {
        if (certChain.length == 1) { //onlyTarget
            return certChain;
        }
        return Arrays.stream(certChain).limit(certChain.length - 1).toArray(Certificate[]::new);
    }

    /**
     * @param privateKey
     *            the private key to validate
     * @throws CAMCryptoException
     *             if validation fails
     */
    private void validatePrivateKey(final PrivateKey privateKey) throws CAMCryptoException {
        // All registered private key validators are combined into one result. On failure, their
        // first message is reported, or the generic one if they gave none.
        Validator.ValidatorResult validatorResult = Validator.fromConjunction(privateKeyValidators).validate(privateKey);
        if (!validatorResult.isValid) {
            throw new CAMCryptoException(firstMessage(validatorResult.messages).orElse(
                        new Message(CamCryptoMessageKeys.private_key_not_valid)));
        }
    }

    /**
     * @param privateKey
     *            the private key of the pair
     * @param targetCert
     *            the certificate of the pair
     * @throws CAMCryptoException
     *             if validation fails
     */
    private void validateKeyPair(PrivateKey privateKey, Certificate targetCert)
            throws CAMCryptoException {
        // Pairs the public key of the target certificate with the given private key, so the
        // key-pair validators can check that the two belong together.
        KeyPair keyPair = new KeyPair(targetCert.getPublicKey(), privateKey);
        Validator.ValidatorResult validatorResult = Validator.fromConjunction(keyPairValidators).validate(keyPair);
        if (!validatorResult.isValid) {
            LOGGER.debug("Private key don't correspond to target cert {}", CertificatesUtils.certToString(targetCert));
            throw new CAMCryptoException(firstMessage(validatorResult.messages).orElse(
                    new Message(CamCryptoMessageKeys.private_key_do_not_match_public_key)));
        }
    }

    /**
     * @param certChain
     *            the certificate chain
     * @throws CAMCryptoException
     *             if validation fails
     */
    private void validateCertChain(Certificate[] certChain) throws CAMCryptoException {
        Validator.ValidatorResult validatorResult = Validator.fromConjunction(certChainValidators).validate(certChain);
        if (!validatorResult.isValid) {
            LOGGER.debug("Cert chain is not valid {}", CertificatesUtils.certChainToString(certChain));
            throw new CAMCryptoException(firstMessage(validatorResult.messages).orElse(
                    new Message(CamCryptoMessageKeys.cert_chain_not_valid)));
        }
    }

    /**
     * A null list and an empty list both give an empty Optional, so callers fall back to their
     * default message.
     */
    private Optional<Message> firstMessage(List<Message> messages) {
        if(messages != null) {
            return messages.stream().findFirst();
        }
        return Optional.empty();
    }

    /**
     * Add a trusted certificate
     *
     * @param alias
     *            the alias of the certificate
     * @param certificate
     *            the certificate
     * @throws CAMCryptoException
     *             if {@code certificate} validation fails
     * @throws IllegalArgumentException
     *             if {@code alias} is not lower case
     * @throws NullPointerException
     *             if {@code alias} is null
     */
    public void addTrustedCertificate(String alias, Certificate certificate)
            throws CAMCryptoException {
        // A null alias throws NullPointerException here. The certificate is validated before
        // anything is written. An existing entry under the alias is handed to setCertificateEntry
        // as is.
        assertAliasIsLowerCase(alias);
        validateCertificate(certificate);
        try {
            keyStore.setCertificateEntry(alias, certificate);
        } catch (KeyStoreException e) {
            LOGGER.error("Exception occurred while adding a trusted certificate", e);
            throw new CAMCryptoException(e, CamCryptoMessageKeys.could_not_add_trusted_certificate.buildMessage());
        }
    }

    private void validateCertificate(final Certificate certificate) throws CAMCryptoException {
        Validator.ValidatorResult validatorResult = Validator.fromConjunction(certificateValidators).validate(certificate);
        if (!validatorResult.isValid) {
            LOGGER.debug("Certificate {} is not valid", CertificatesUtils.certToString(certificate));
            // The default message names the X.509 subject, with "_" used when no subject name is
            // obtained.
            throw new CAMCryptoException(firstMessage(validatorResult.messages).orElse(
                CamCryptoMessageKeys.certificate_not_valid.buildMessage(GenericUtils.supplierToOptional(() ->
                    ((X509Certificate) certificate).getSubjectX500Principal().getName()).orElse("_"))));
        }
    }

    /**
     * Delete a trusted certificate
     *
     * @param certificate
     *            the certificate to delete
     * @throws CAMCryptoException
     *             in case of an error
     */
    public void deleteTrustedCertificate(Certificate certificate)
            throws CAMCryptoException {
        try {
            final Enumeration<String> aliases = keyStore.aliases();
            // Only trusted certificate entries are compared, so key entries whose target equals
            // the certificate stay. Only the first match is removed. No match changes nothing and
            // throws nothing.
            while (aliases.hasMoreElements()) {
                String currentAlias = aliases.nextElement();
                if (keyStore.isCertificateEntry(currentAlias) && keyStore
                        .getCertificate(currentAlias).equals(certificate)) {
                    keyStore.deleteEntry(currentAlias);
                    // The loop stops right after the deletion, so the enumeration is not read
                    // again after the keystore has changed.
                    break;
                }
            }
        } catch (KeyStoreException e) {
            LOGGER.error("Exception occurred while deleting a trusted certificate", e);
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_delete_trusted_certificate));
        }
    }

    /**
     * @param alias
     *            the alias of the private key
     * @return the private key of the key pair with alias {@code alias}. May return {@code null} if a trusted certificate
     *         has the alias {@code alias}
     * @throws CAMCryptoException
     *             in case of an error
     */
    public PrivateKey getPrivateKey(String alias) throws CAMCryptoException {
        try {
            // Gives null for an absent alias or for a trusted certificate entry. The cast expects
            // key entries to hold private keys.
            return (PrivateKey) keyStore.getKey(alias, passwordCopy(password));
        } catch (KeyStoreException e) {
            LOGGER.error("Exception occurred while getting private key", e);
            throw new CAMCryptoException( e, new Message(CamCryptoMessageKeys.could_not_load_keystore_general));
        } catch (UnrecoverableKeyException e) {
            LOGGER.error("Exception occurred while getting private key", e);
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_private_key_wrong_password));
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Exception occurred while getting private key", e);
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_private_key));
        }
    }

    /**
     * @param alias
     *            the alias of the key pair
     * @return the certificate chain of the key pair with alias {@code alias} . May return {@code null} if a trusted
     *         certificate has the alias {@code alias}
     * @throws CAMCryptoException
     *             in case of an error
     */
    public Certificate[] getCertificateChain(String alias) throws CAMCryptoException {
        try {
            return keyStore.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            LOGGER.error("Exception occurred while getting certificate chain", e);
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_certificates));
        }
    }

    /**
     * @return the trusted certificates
     * @throws CAMCryptoException
     *             in case of an error
     */
    public Set<X509Certificate> getTrustedCertificates() throws CAMCryptoException {
        Set<X509Certificate> trustedCertificates = null;
        try {
            // A set, so an equal certificate stored under several aliases appears once. The cast
            // assumes every trusted entry is X.509.
            trustedCertificates = new HashSet<>();
            final Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String currentAlias = aliases.nextElement();
                if (keyStore.isCertificateEntry(currentAlias)) {
                    trustedCertificates
                            .add((X509Certificate) keyStore.getCertificate(currentAlias));
                }
            }
            return trustedCertificates;
        } catch (KeyStoreException e) {
            LOGGER.error("Exception occurred while getting trusted certificates", e);
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_certificates));
        }
    }

    /**
     * @param alias
     *            the alias of the certificate
     * @return the trusted certificate with alias {@code alias}. May return {@code null} if there is no trusted
     *         certificate with the alias {@code alias}
     * @throws CAMCryptoException
     *             in case of an error
     */
    public Certificate getTrustedCertificate(String alias) throws CAMCryptoException {
        try {
            // Key entries and absent aliases both give null.
            if (!keyStore.isCertificateEntry(alias)) {
                return null;
            }
            return keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            LOGGER.error("Exception occurred while getting trusted certificate", e);
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_certificates));
        }
    }

    /**
     * @param alias
     *            the alias of the target certificate
     * @return the target certificate for the key pair with alias {@code alias}. May return {@code null} if there is no
     *         key pair with the alias {@code alias}
     * @throws CAMCryptoException
     *             in case of an error
     */
    public Certificate getTargetCertificate(String alias) throws CAMCryptoException {
        try {
            // For a key entry this is the first certificate of its chain. An absent alias gives
            // null from getCertificate.
            if (keyStore.isCertificateEntry(alias)) {
                return null;
            }
            return keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            LOGGER.error("Exception occurred while getting target certificate", e);
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_certificates));
        }
    }

    /**
     * persists the keystore into a file
     *
     * @throws CAMCryptoException
     *             in case of an error
     */
    public void persist() throws CAMCryptoException {
        FileOutputStream persistenceStream = null;
        try {
            File persistenceFile = new File(keyStorePersistenceFilePath);
            // Any existing file is replaced before the in-memory keystore is written. Changes made
            // through the add, delete and clear methods reach disk only through this method.
            if(persistenceFile.exists()) {
                persistenceFile.delete();
                persistenceFile.createNewFile();
            }
            // Commons IO creates missing parent directories here.
            persistenceStream = FileUtils.openOutputStream(persistenceFile);
            keyStore.store(persistenceStream, passwordCopy(password));
        } catch (IOException | CertificateException | NoSuchAlgorithmException
                 | KeyStoreException e) {
            LOGGER.error("Exception occurred while persisting the keystore", e);
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_store_keystore, keyStorePersistenceFilePath));
        } finally {
            IOUtils.closeQuietly(persistenceStream);
        }
    }

    /**
     * clear the keystore
     *
     * @throws CAMCryptoException in case of exception
     */
    public void clear() throws CAMCryptoException {
        // The aliases are copied into a list first, so deleting entries does not disturb the
        // iteration. The lambda cannot throw the checked exception, so it is wrapped in
        // CAMCryptoRuntimeException. Entries deleted before a failure stay deleted.
        aliases().stream().forEach(alias -> {
            try {
                keyStore.deleteEntry(alias);
            } catch (KeyStoreException e) {
               throw new CAMCryptoRuntimeException(
                        new CAMCryptoException(e, CamCryptoMessageKeys.could_not_clear_keystore.buildMessage()));
            }
        });
    }

    /**
     * @return all the aliases of the keystore
     * @throws CAMCryptoException
     *             in case of an error
     */
    public List<String> aliases() throws CAMCryptoException {
        try {
            // Copies the enumeration into a new list, so later changes to the keystore do not
            // affect the result.
            return Collections.list(keyStore.aliases());
        } catch (KeyStoreException e) {
            LOGGER.error("Exception occurred while getting the aliases", e);
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.could_not_load_keystore_general));
        }
    }

    /**
     * @param privateKeyValidators
     *            the validators used for private keys
     */
    public void addPrivateKeyValidators(
            Validator<PrivateKey>... privateKeyValidators) {
        // Validators are appended, never replaced, and apply only to entries added afterwards. A
        // null array throws NullPointerException.
        this.privateKeyValidators.addAll(Arrays.asList(privateKeyValidators));
    }

    /**
     * @param certChainValidators
     *            the validators used for certificate chain
     */
    public void addCertChainValidators(
            Validator<Certificate[]>... certChainValidators) {
        this.certChainValidators.addAll(Arrays.asList(certChainValidators));
    }

    /**
     * @param CertificatesValidators
     *            the validators used for certificate
     */
    public void addCertificateValidators(Validator<Certificate>... CertificatesValidators) {
        this.certificateValidators.addAll(Arrays.asList(CertificatesValidators));
    }

    /**
     * @param keyPairValidators
     *            the validators used for key pairs
     */
    public void addKeyPairValidators(
            Validator<KeyPair>... keyPairValidators) {
        this.keyPairValidators.addAll(Arrays.asList(keyPairValidators));
    }
}
