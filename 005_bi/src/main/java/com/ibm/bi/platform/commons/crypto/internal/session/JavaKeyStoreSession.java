/*
 * Builds a Java KeyStore file that holds one RSA private key with its self-signed certificate, and
 * can delete such a file. createKeystoreWithKeyAndSelfSignedCert first validates its arguments. It
 * then has KeysAndCertsGenerator make the key pair and certificate, using the key length and
 * signature algorithm that CryptoParams gives for RSA. The entry goes into an empty in-memory JKS,
 * and storeKeyStoreToFile writes that store out after removing any old file. One password protects
 * both the key entry and the store file, and every failure reaches the caller as a
 * CAMCryptoException with a message key.
 */
package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.internal.utils.CryptoParams;
import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;
import com.ibm.bi.platform.commons.crypto.internal.utils.KeysAndCertsGenerator;
import com.ibm.bi.platform.commons.messages.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaKeyStoreSession provides the ability to create, preserve, and retrieve a JKS with a RSA private key.
 */
public class JavaKeyStoreSession
{
    /**
     * Keystore type passed to JcaFactory when the empty in-memory store is created, and named in
     * the error if no such instance can be obtained.
     */
    public static final String KeyStore_Type = "JKS";
    
    /**
     * Alias under which the private key and its one-certificate chain are stored, so a reader of
     * the file must look the key up by this name.
     */
    public static final String Default_Alias = "default";

    private static final Logger LOGGER = LoggerFactory
            .getLogger(JavaKeyStoreSession.class);

    /**
     * Create a new JKS that contains a key pair of RSA private key and
     * self-signed certificate.
     * 
     * @param keystoreFileName
     *            path to the new JKS
     * @param password
     *            password of the new JKS
     * @throws CAMCryptoException
     *             if the specified password is null or empty string, or the
     *             specified JKS path is null or empty string, or can not be
     *             saved/overwritten, or is not correct JKS format.
     */
    public void createKeystoreWithKeyAndSelfSignedCert(String keystoreFileName,
            String password) throws CAMCryptoException
    {
        LOGGER.trace("Start creating keystore: " + keystoreFileName);

        // A validation failure is wrapped again so the caller sees the general invalid-input
        // message naming this method, with the specific empty-name or empty-password exception
        // kept as the cause.
        try {
            validateInputParameters(keystoreFileName, password);
        } catch (CAMCryptoException e) {
            LOGGER.error("Invalid input parameter with method : createKeystoreWithKeyAndSelfSignedCert");
            throw new CAMCryptoException(e, new Message(
                    CamCryptoMessageKeys.invalid_input_parameter,
                    "createKeystoreWithKeyAndSelfSignedCert"));
        }
        
        // From here on the absolute form is what is logged, deleted and written, and a relative
        // name is resolved against the working directory at call time.
        File file = new File(keystoreFileName);
        keystoreFileName = file.getAbsolutePath();

        // The timestamp makes the common name differ between keystores created in different
        // seconds.
        String cnName = timeNowAsString();
        X500Principal issuer = new X500Principal("CN=CAM_" + cnName
                + ", OU=Norbevia, O=IBM, C=CA");
        String algorithm = "RSA";
        // Validity period in days, counted from startDate, which is taken just before the
        // certificate is generated.
        int expireInDays = 365;

        try {
            // The key length for "RSA" comes from CryptoParams. A null pair is reported at once as
            // a generation failure instead of failing later in setKeyEntry.
            KeyPair rsaKeyPair = KeysAndCertsGenerator.newKeyPair(algorithm,
                    CryptoParams.getInstance().keyLength(algorithm));
            if (rsaKeyPair == null) {
                LOGGER.error("Could not generate key pair");
                throw new CAMCryptoException(new Message(
                        CamCryptoMessageKeys.could_not_generate_keypair));
            }
            Date startDate = new Date();
            // One principal is given and the pair's own private key is passed alongside its public
            // key, which is how the certificate comes out self-signed.
            X509Certificate selfSignedCert = KeysAndCertsGenerator
                    .selfSignedCertificate(
                    		issuer,
                    		rsaKeyPair.getPrivate(),
            				rsaKeyPair.getPublic(),
                            CryptoParams.getInstance().signatureAlgorithm(
                                    algorithm), startDate, expireInDays);
            if (selfSignedCert == null) {
                LOGGER.error("Could not generate self-signed certificate");
                throw new CAMCryptoException(
                        new Message(
                                CamCryptoMessageKeys.could_not_generate_selfsigned_cert));
            }
            // setKeyEntry needs a certificate chain for the private key, and here that chain is
            // just the single self-signed certificate.
            X509Certificate[] chain = new X509Certificate[1];
            chain[0] = selfSignedCert;

            KeyStore keyStore = createJavaKeyStoreObject();
            // The store password is also the key-entry password, so one password both opens the
            // file and recovers the key.
            keyStore.setKeyEntry(Default_Alias, rsaKeyPair.getPrivate(),
                    password.toCharArray(), chain);
            storeKeyStoreToFile(keyStore, keystoreFileName, password);
        } catch (CAMCryptoException | KeyStoreException e) {
            LOGGER.error("Could not create KeyStore : " + keystoreFileName + " with exception: " + e.getMessage());
            throw new CAMCryptoException(e, new Message(
                    CamCryptoMessageKeys.could_not_store_keystore,
                    keystoreFileName));
        }

        LOGGER.trace("Successfully created key store: " + keystoreFileName);
    }

    /**
     * Delete a JKS file.
     * 
     * @param keystoreFileName path to the JKS
     * @throws CAMCryptoException if the JKS can not be deleted.
     */
    public void deleteKeyStore(String keystoreFileName)
            throws CAMCryptoException
    {
        File keystoreFile = new File(keystoreFileName);
        try {
            // deleteIfExists makes a missing file a no-op. Only I/O errors, such as a file that
            // cannot be removed, raise could_not_delete_file.
            Files.deleteIfExists(keystoreFile.toPath());
        } catch (IOException e1) {
            LOGGER.error("Could not delete keystore file: " + keystoreFileName);
            throw new CAMCryptoException(new Message(
                    CamCryptoMessageKeys.could_not_delete_file,
                    keystoreFileName));
        }
    }

    private void validateInputParameters(String keystoreFileName, String password)
            throws CAMCryptoException
    {
        // Null and the empty string are treated alike, but a name or password made only of spaces
        // passes.
        if (keystoreFileName == null || keystoreFileName.length() == 0) {
            LOGGER.error("Invalid input parameter : Null or empty file name");
            throw new CAMCryptoException(new Message(
                    CamCryptoMessageKeys.empty_file_name));
        }
        if (password == null || password.length() == 0) {
            LOGGER.error("Invalid input parameter : Null or empty password");
            throw new CAMCryptoException(new Message(
                    CamCryptoMessageKeys.empty_password));
        }
    }

    private KeyStore createJavaKeyStoreObject() throws CAMCryptoException
    {
        KeyStore keyStore = null;
        try {
            keyStore = JcaFactory.getInstance(KeyStore.class,
                    KeyStore_Type);
            // Loading with a null stream and null password sets up an empty keystore. A KeyStore
            // that was never loaded throws KeyStoreException from setKeyEntry and store.
            keyStore.load(null, null);
            return keyStore;
        } catch (NoSuchAlgorithmException | CertificateException | IOException
                | JcaFactory.CouldNotGetInstanceException e) {
            LOGGER.error("Not able to create Java KeyStore objecet");
            throw new CAMCryptoException(e, new Message(
                    CamCryptoMessageKeys.could_not_get_keystore_instance,
                    KeyStore_Type));
        }
    }

    private void storeKeyStoreToFile(KeyStore keyStore,
            String keystoreFileName, String password) throws CAMCryptoException
    {
        // Deleting first means an existing keystore at this path is replaced, not merged. If the
        // write below then fails, the old file is already gone.
        deleteKeyStore(keystoreFileName);
        // try-with-resources closes the stream even when store throws, and the failure is then
        // reported as could_not_store_keystore.
        try (FileOutputStream out = new FileOutputStream(keystoreFileName)) {
            keyStore.store(out, password.toCharArray());
        } catch (KeyStoreException | NoSuchAlgorithmException
                | CertificateException | IOException e) {
            LOGGER.error("Not able to delete KeyStore file; "
                    + keystoreFileName);
            throw new CAMCryptoException(e, new Message(
                    CamCryptoMessageKeys.could_not_store_keystore,
                    keystoreFileName));
        }
    }

    private String timeNowAsString()
    {
        // yyyyMMddhhmmss
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyyMMddhhmmss");
        // Gives fourteen digits: four for the year, then two each for month, day, hour, minute and
        // second. hh is the hour on a 12-hour clock, with no AM/PM marker.
        return simpleDateFormat.format(new Date());
    }
}
