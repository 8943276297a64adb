/*
 * Streams data through CMS enveloped-data encryption using Bouncy Castle. encrypt wraps the
 * caller's sink so that written content is encrypted with AES-256-CBC under a newly generated key,
 * and that key is stored wrapped under the provider's default secret key, tagged with the key's
 * alias. decrypt parses such a stream and requires exactly one KEK recipient. It looks up the
 * secret key by that recipient's identifier and returns a stream that decrypts as it is read.
 * Wrapping and unwrapping both pick an engine from the secret key's algorithm name, so the two
 * sides must agree on those prefix rules.
 */
package com.ibm.bi.platform.commons.crypto.api;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.internal.keystore.SecretKeyProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KEKRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import org.bouncycastle.cms.bc.BcKEKRecipient;
import org.bouncycastle.cms.bc.BcKEKRecipientInfoGenerator;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.SEEDWrapEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.InputDecryptor;
import org.bouncycastle.operator.bc.BcAESSymmetricKeyUnwrapper;
import org.bouncycastle.operator.bc.BcAESSymmetricKeyWrapper;
import org.bouncycastle.operator.bc.BcSymmetricKeyUnwrapper;
import org.bouncycastle.operator.bc.BcSymmetricKeyWrapper;

/**
 * Encrypts and decrypts streams as CMS enveloped data, wrapping the content key with
 * a secret key obtained from a {@link SecretKeyProvider}.
 *
 */
public class StreamCipherSession {

    /**
     * Shared session built with the no-argument constructor, so it uses
     * SecretKeyProvider.CAMCskSecretKeyProvider.
     */
    public static final StreamCipherSession INSTANCE = new StreamCipherSession();

    /**
     * Buffer size in bytes used by the encrypt and decrypt overloads that take no size.
     */
    private static final int DEFAULT_CRYPTO_BUFFER_SIZE = 2048;

    /**
     * One static SecureRandom shared by every key wrapper built here, across all sessions.
     */
    private static final SecureRandom sc = new SecureRandom();

    /**
     * Supplies three things: the default key for encryption, that key's alias for the recipient
     * record, and the key matching an identifier on decryption.
     */
    private final SecretKeyProvider secretKeyProvider;

    public StreamCipherSession() {
        this.secretKeyProvider = new SecretKeyProvider.CAMCskSecretKeyProvider();
    }

    /**
     * The provider is not checked here. A null one fails only when encrypt or decrypt first calls
     * it, and that failure leaves wrapped in CAMCryptoException.
     */
    public StreamCipherSession(final SecretKeyProvider secretKeyProvider) {
        this.secretKeyProvider = secretKeyProvider;
    }

    public InputStream decrypt(final InputStream decryptionSource) throws CAMCryptoException {
        return decrypt(decryptionSource, DEFAULT_CRYPTO_BUFFER_SIZE);
    }

    /**
     * Nothing is decrypted until the caller reads the returned stream. decryptionBufferSize sets
     * the chunk size of the CipherInputStream that CAMKEKEnvelopedRecipient builds.
     */
    public InputStream decrypt(final InputStream decryptionSource, final int decryptionBufferSize)
            throws CAMCryptoException {
        try {
            // create a parser for the content
            final CMSEnvelopedDataParser cmsEnvelopedDataParser = new CMSEnvelopedDataParser(decryptionSource);
            // Only a stream with exactly one recipient is accepted; zero or several recipients
            // fall through to the exception below.
            if (cmsEnvelopedDataParser.getRecipientInfos().size() == 1) {
                final RecipientInformation recipientInformation = cmsEnvelopedDataParser.getRecipientInfos().iterator().next();
                final RecipientId recipientId = recipientInformation.getRID();
                // Only a KEK recipient carries the key identifier that encrypt writes; any other
                // recipient type is rejected.
                if (recipientId instanceof KEKRecipientId) {
                    // This identifier is the alias that encrypt passed to
                    // BcKEKRecipientInfoGenerator, so the provider must map it back to the same
                    // secret key.
                    final byte[] secretKeyAliasHash = ((KEKRecipientId) recipientId).getKeyIdentifier();
                    final SecretKey secretKey = secretKeyProvider.key(secretKeyAliasHash);
                    // pull the data from the input dataSource and decrypt it
                    final CMSTypedStream recData = recipientInformation.getContentStream(
                            new CAMKEKEnvelopedRecipient(keyUnwrapper(secretKey),
                            decryptionBufferSize));
                    // The returned stream still reads from decryptionSource, so the source must
                    // stay open until the caller finishes reading.
                    return recData.getContentStream();
                }
            }
            // This exception is itself caught below and rewrapped, so callers receive a
            // CAMCryptoException whose cause is this one.
            throw new CAMCryptoException(CamCryptoMessageKeys.decrypted_input_stream_creation_error.buildMessage());
        } catch (Exception ex) {
            // Every failure leaves as a CAMCryptoException with the same message key, whether it
            // comes from parsing, key lookup, reflection or an unsupported key algorithm.
            throw new CAMCryptoException(ex, CamCryptoMessageKeys.decrypted_input_stream_creation_error.buildMessage());
        }
    }

    // the recipient to use to decrypt the CMS with the given KEK
    private class CAMKEKEnvelopedRecipient extends BcKEKRecipient {

        /**
         * Chunk size handed to CipherInputStream for the decrypted content.
         */
        private final int bufferSize;

        public CAMKEKEnvelopedRecipient(final BcSymmetricKeyUnwrapper unwrapper, final int bufferSize) {
            super(unwrapper);
            this.bufferSize = bufferSize;
        }

        /**
         * Called by Bouncy Castle from getContentStream. It unwraps the content key with the KEK
         * through the unwrapper given to the constructor. It then returns an operator whose input
         * stream decrypts with this recipient's buffer size.
         */
        @Override
        public RecipientOperator getRecipientOperator(
                final AlgorithmIdentifier keyEncryptionAlgorithm,
                final AlgorithmIdentifier contentEncryptionAlgorithm,
                final byte[] encryptedContentEncryptionKey) throws CMSException {

            // get key external representation.
            final KeyParameter secretKey = (KeyParameter) extractSecretKey(keyEncryptionAlgorithm,
                    contentEncryptionAlgorithm, encryptedContentEncryptionKey);

            // Holds either a BufferedBlockCipher or a StreamCipher, depending on the content
            // algorithm; getInputStream below checks which one it got.
            final Object dataCipher;
            // the content cipher is created through reflection on the non-public EnvelopedDataHelper
            try {
                Class<?> envelopedDataHelperClass = Class.forName("org.bouncycastle.cms.bc.EnvelopedDataHelper");
                Method createContentCipherMethod = envelopedDataHelperClass.getDeclaredMethod("createContentCipher",
                        boolean.class, CipherParameters.class, AlgorithmIdentifier.class);
                createContentCipherMethod.setAccessible(true);
                // The static method is invoked with a null target, and the false argument asks for
                // a cipher set up for decryption rather than encryption.
                dataCipher = createContentCipherMethod.invoke(null, false, secretKey, contentEncryptionAlgorithm);
            } catch (Exception e) {
                // A reflection failure, such as the method being absent, surfaces unchecked;
                // decrypt's catch then wraps it in CAMCryptoException.
                throw new UnsupportedOperationException(e);
            }
            return new RecipientOperator(new InputDecryptor() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return contentEncryptionAlgorithm;
                }

                @Override
                public InputStream getInputStream(final InputStream inputStream) {
                    // Block ciphers, such as the AES-256-CBC that encrypt uses, come back as
                    // BufferedBlockCipher; anything else is cast to StreamCipher.
                    if (dataCipher instanceof BufferedBlockCipher) {
                        return new CipherInputStream(inputStream,
                                (BufferedBlockCipher) dataCipher, bufferSize);
                    } else {
                        return new CipherInputStream(inputStream,
                                (StreamCipher) dataCipher, bufferSize);
                    }
                }
            });
        }
    }

    /**
     * Chooses the unwrap engine by prefix of the key's algorithm name. A key reporting "AES" gets
     * AES key unwrapping. "DESede" starts with DES and so gets the generic unwrapper, with the
     * identifier from algorithmIdentifier. "Blowfish" matches neither and reaches the exception.
     * These rules must stay in step with keyWrapper, or stored data cannot be unwrapped.
     */
    private static BcSymmetricKeyUnwrapper keyUnwrapper(final SecretKey secretKey) throws CAMCryptoException {

        final String algorithm = secretKey.getAlgorithm();

        if (algorithm.startsWith("AES")) {
            return new BcAESSymmetricKeyUnwrapper(new KeyParameter(secretKey.getEncoded()));
        }
        else if (algorithm.startsWith("DES") || algorithm.startsWith("TripleDES")) {

            return new org.bouncycastle.operator.bc.BcSymmetricKeyUnwrapper(
                    algorithmIdentifier(secretKey),
                    new SEEDWrapEngine(),
                    new KeyParameter(secretKey.getEncoded()));
        }

        throw new CAMCryptoException(new UnsupportedOperationException("Unsupported secret key algorithm: " + algorithm),
                CamCryptoMessageKeys.encrypted_output_stream_creation_error.buildMessage());
    }

    /**
     * Gets the key-encryption AlgorithmIdentifier by reflectively calling the static
     * determineKeyEncAlg of Bouncy Castle's JceSymmetricKeyWrapper. Both wrapping and unwrapping
     * therefore use the identifier that class derives from the key.
     */
    private static AlgorithmIdentifier algorithmIdentifier(final SecretKey secretKey) {
        try {
            Class<?> jceSymmetricKeyWrapperClass = Class.forName("org.bouncycastle.operator.jcajce.JceSymmetricKeyWrapper");
            Method determineKeyEncAlgMethod = jceSymmetricKeyWrapperClass.getDeclaredMethod("determineKeyEncAlg",
                    SecretKey.class);
            determineKeyEncAlgMethod.setAccessible(true);
            return (AlgorithmIdentifier) determineKeyEncAlgMethod.invoke(null, secretKey);

        } catch (Exception e) {
            // Reflection failures become unchecked here. encrypt and decrypt both catch Exception,
            // so callers receive them as CAMCryptoException.
            throw new UnsupportedOperationException(e);
        }
    }

    public OutputStream encrypt(final OutputStream encryptionSink)
            throws CAMCryptoException {

        return encrypt(encryptionSink, DEFAULT_CRYPTO_BUFFER_SIZE);
    }

    /**
     * Returns a stream that encrypts whatever the caller writes into encryptionSink. The caller
     * must close it so the generator writes the closing CMS structure.
     */
    public OutputStream encrypt(final OutputStream encryptionSink, final int encryptionBufferSize)
            throws CAMCryptoException {

        try {

            // The default key both wraps the content key and, through its alias, names itself to
            // decrypt.
            final SecretKey secretKey = secretKeyProvider.defaultKey();

            // These alias bytes become the KEK identifier that decrypt reads back and passes to
            // secretKeyProvider.key.
            final byte[] secretKeyAlias = secretKeyProvider.keyAlias(secretKey);

            final CMSEnvelopedDataStreamGenerator cmsEnvelopedDataStreamGenerator = new CMSEnvelopedDataStreamGenerator();
            cmsEnvelopedDataStreamGenerator.setBufferSize(encryptionBufferSize);
            cmsEnvelopedDataStreamGenerator.addRecipientInfoGenerator(
                    new BcKEKRecipientInfoGenerator(secretKeyAlias, keyWrapper(secretKey)));

            // Content is always encrypted with AES-256-CBC, whatever the secret key's algorithm;
            // only the wrapping of the content key depends on the secret key.
            return cmsEnvelopedDataStreamGenerator.open(encryptionSink,
                    new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());
        }
        catch (Exception e) {
            throw new CAMCryptoException(e, CamCryptoMessageKeys.encrypted_output_stream_creation_error.buildMessage());
        }
    }

    /**
     * Uses the same prefix rules as keyUnwrapper, and gives each wrapper the shared SecureRandom.
     */
    private static BcSymmetricKeyWrapper keyWrapper(final SecretKey secretKey) throws CAMCryptoException {

        final String algorithm = secretKey.getAlgorithm();

        if (algorithm.startsWith("AES")) {
            final BcAESSymmetricKeyWrapper bcAESSymmetricKeyWrapper =
                    new org.bouncycastle.operator.bc.BcAESSymmetricKeyWrapper(new KeyParameter(secretKey.getEncoded()));
            bcAESSymmetricKeyWrapper.setSecureRandom(sc);
            return bcAESSymmetricKeyWrapper;
        }
        else if (algorithm.startsWith("DES") || algorithm.startsWith("TripleDES")) {

            final BcSymmetricKeyWrapper bcSymmetricKeyWrapper = new org.bouncycastle.operator.bc.BcSymmetricKeyWrapper(
                    algorithmIdentifier(secretKey),
                    new SEEDWrapEngine(),
                    new KeyParameter(secretKey.getEncoded()));
            bcSymmetricKeyWrapper.setSecureRandom(sc);
            return bcSymmetricKeyWrapper;
        }

        throw new CAMCryptoException(new UnsupportedOperationException("Unsupported secret key algorithm: " + algorithm),
                CamCryptoMessageKeys.encrypted_output_stream_creation_error.buildMessage());
    }
}
