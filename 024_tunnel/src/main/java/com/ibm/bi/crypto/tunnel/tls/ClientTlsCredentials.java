/*
 * Client-side TLS identity held in an in-memory Bouncy Castle BKS keystore protected by a random
 * 8-character password. The factory methods generate a fresh key pair and a certificate, either
 * self-signed or signed by a supplied root CA, and store them as a key entry under the alias
 * crypto; trusted peer certificates are added later as certificate entries named after their
 * subjects. serialize() writes the password followed by the keystore, and deserialize() splits
 * such a stream back into the two parts and checks the key entry before wrapping it. key(),
 * certificateChain() and trustedCertificates() read from the keystore on every call.
 */
package com.ibm.bi.crypto.tunnel.tls;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.ibm.bi.crypto.tunnel.TlsCredentials;
import com.ibm.bi.crypto.tunnel.TlsCredentialsException;
import com.ibm.bi.crypto.tunnel.utils.Certificates;
import com.ibm.bi.crypto.tunnel.utils.Keys;
import com.ibm.bi.crypto.tunnel.utils.NISTCryptoParams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ClientTlsCredentials implements TlsCredentials {

    /**
     * Alias of the key entry; key(), certificateChain() and the keystore-checking constructor
     * spell the same value literally, so all of them must change together.
     */
    public static final String KEYPAIR_ALIAS = "crypto";

    private KeyStore keyStore;
    /**
     * Also protects the key entry; deserialize() reads back exactly 8 bytes, so this password must
     * encode to 8 bytes in UTF-8.
     */
    private char[] pass;

    private ClientTlsCredentials() throws TlsCredentialsException {
        // RSA with no root CA, which leads to a self-signed certificate.
        this("RSA");
    }

    private ClientTlsCredentials(String keyPairAlgorithm) throws TlsCredentialsException {
        this(keyPairAlgorithm, null, null);
    }

    private ClientTlsCredentials(String keyPairAlgorithm, X509Certificate rootCa, PrivateKey rootCaPrivateKey)
        throws TlsCredentialsException {

        Objects.requireNonNull(keyPairAlgorithm, "keyPairAlgorithm should not be null");

        try {

            // The provider object is handed to getInstance directly, so it does not have to be
            // registered globally.
            keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            pass = Keys.randomPassword(8);
            keyStore.load(null, pass); // initialize keystore in memory

            // The key size for the chosen algorithm is looked up in NISTCryptoParams.
            KeyPair keyPair = Keys
                .newKeyPair(keyPairAlgorithm, NISTCryptoParams.INSTANCE.keyLength(keyPairAlgorithm));
            X509Certificate clientTargetCert = clientTargetCert(keyPairAlgorithm, keyPair, rootCa, rootCaPrivateKey);

            X509Certificate[] clientCertChain;
            // A CA-signed certificate is stored with the CA certificate after it, leaf first; if
            // only one of the CA certificate and CA key is supplied, the self-signed path is taken
            // and the chain has one element.
            if (rootCa != null && rootCaPrivateKey != null) {
                clientCertChain = new X509Certificate[]{clientTargetCert, rootCa};
            } else {
                clientCertChain = new X509Certificate[]{clientTargetCert};
            }

            // The key is protected with the store password, which is what key() relies on to read
            // it back.
            keyStore.setKeyEntry(KEYPAIR_ALIAS, keyPair.getPrivate(), pass, clientCertChain);
        } catch (Exception e) {
            throw new TlsCredentialsException("could not create a new ClientTlsCredentials", e);
        }
    }

    /**
     * Used by deserialize(): the keystore and password are accepted only if the alias crypto holds
     * a private key and a non-empty chain; the IllegalArgumentException from Preconditions is
     * wrapped like any keystore error.
     */
    private ClientTlsCredentials(KeyStore keyStore, char[] pass) throws TlsCredentialsException {
        try {

            // sanity checks on keystore and pass code
            Key key = keyStore.getKey("crypto", pass);
            Preconditions.checkArgument(key != null && key instanceof PrivateKey,
                "the recovered keystore doesn't contain the target private key");
            Certificate[] certificateChain = keyStore.getCertificateChain("crypto");
            Preconditions.checkArgument(certificateChain != null && certificateChain.length > 0,
                "the recovered keystore doesn't contain the target cert chain");

        } catch (Exception e) {
            throw new TlsCredentialsException("could not create ClientTlsCredentials from given keystore and password",
                e);
        }
        this.keyStore = keyStore;
        this.pass = pass;
    }

    public static ClientTlsCredentials newClientTlsCredentials()
        throws TlsCredentialsException {
        return new ClientTlsCredentials();
    }

    public static ClientTlsCredentials newClientTlsCredentials(String keyPairAlgorithm)
        throws TlsCredentialsException {
        return new ClientTlsCredentials(keyPairAlgorithm);
    }

    public static ClientTlsCredentials newClientTlsCredentials(String keyPairAlgorithm,
                                                               X509Certificate rootCaCertificate,
                                                               PrivateKey rootCaPrivateKey)
        throws TlsCredentialsException {

        return new ClientTlsCredentials(keyPairAlgorithm, rootCaCertificate, rootCaPrivateKey);
    }

    public static ClientTlsCredentials deserialize(InputStream inputStream)
        throws TlsCredentialsException {

        Objects.requireNonNull(inputStream, "the credentials input stream should not be null");

        try {
            byte[] bytes = IOUtils.toByteArray(inputStream);
            // This layout matches what serialize() writes: for a 2,000-byte stream, bytes 0 to 7
            // become the password and bytes 8 to 1999 are loaded as the store; a stream shorter
            // than 8 bytes makes copyOfRange throw, which is wrapped like any other failure.
            char[] pass = new String(Arrays.copyOf(bytes, 8), StandardCharsets.UTF_8).toCharArray();
            byte[] content = Arrays.copyOfRange(bytes, 8, bytes.length);
            KeyStore keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            keyStore.load(new ByteArrayInputStream(content), pass);
            return new ClientTlsCredentials(keyStore, pass);
        } catch (Exception e) {
            throw new TlsCredentialsException("could not deserialize a ClientTlsCredentials from given stream", e);
        }
    }

    private X509Certificate clientTargetCert(String keyPairAlgorithm, KeyPair keyPair,
                                             X509Certificate rootCa,
                                             PrivateKey rootCaPrivateKey) {

        X509Certificate clientTargetCert;
        // The CA-signed branch requires both CA inputs to be non-null; both branches use the same
        // fixed subject name and a 365-day validity.
        if (rootCa != null && rootCaPrivateKey != null) {

            // prep certificate request and sign it with the given rootCA
            byte[] clientTargetCertCsr =
                Certificates.certificateRequestPkcs10PemEncoded(new X500Principal("CN=client.example, OU=Tunnel, O=Example Org, C=CA"),
                    keyPair.getPrivate(), keyPair.getPublic(),
                    NISTCryptoParams.INSTANCE.signatureAlgorithm(keyPairAlgorithm));
            // The request is signed with the new key using the algorithm that matches
            // keyPairAlgorithm, while the issued certificate is signed with the algorithm that
            // matches the CA key's own algorithm, starting from the current time.
            clientTargetCert = Certificates.signedCertificate(rootCa, rootCaPrivateKey, clientTargetCertCsr,
                NISTCryptoParams.INSTANCE.signatureAlgorithm(rootCaPrivateKey.getAlgorithm()), new Date(), 365, false);
        } else {
            // self-signed certificate
            clientTargetCert = Certificates.selfSignedCertificate(new X500Principal("CN=client.example, OU=Tunnel, O=Example Org, C=CA"),
                keyPair.getPrivate(), keyPair.getPublic(), NISTCryptoParams.INSTANCE.signatureAlgorithm(keyPairAlgorithm),
                365);
        }

        return clientTargetCert;
    }

    /**
     * The layout written here, 8 password bytes followed by the store, must stay in step with
     * deserialize().
     */
    public void serialize(OutputStream outputStream)
        throws TlsCredentialsException {
        Objects.requireNonNull(outputStream, "the credentials output stream should not be null");
        try {
            // the 8 character pass code is written in the first bytes, ahead of the serialized keystore
            IOUtils.write(new String(pass).getBytes(StandardCharsets.UTF_8), outputStream);
            // then the keystore itself
            keyStore.store(outputStream, pass);
        } catch (Exception e) {
            throw new TlsCredentialsException("could not serialize ClientTlsCredentials to OutputStream", e);
        }
    }

    public void addTrustedCertificate(X509Certificate trustedCert) throws TlsCredentialsException {
        Objects.requireNonNull(trustedCert, "the certificate should not be null");
        try {
            // The alias is the lowercased subject DN, so a second certificate with the same
            // subject replaces the first instead of being added alongside it.
            String alias = trustedCert.getSubjectX500Principal().getName().toLowerCase();
            keyStore.setCertificateEntry(alias, trustedCert);
        } catch (Exception e) {
            throw new TlsCredentialsException("could not add trusted cert", e);
        }
    }

    @Override
    public PrivateKey key()
        throws TlsCredentialsException {
        try {
            // KeyStore.getKey returns null when the alias is missing; a wrong password or an
            // unreadable entry surfaces as TlsCredentialsException.
            return (PrivateKey) this.keyStore.getKey("crypto", pass);
        } catch (Exception e) {
            throw new TlsCredentialsException("could not retrieve target private key", e);
        }
    }

    @Override
    public X509Certificate[] certificateChain()
        throws TlsCredentialsException {
        try {
            Certificate[] certificateChain = this.keyStore.getCertificateChain("crypto");
            // Copies the stored chain, leaf first, into an X509Certificate array.
            return Arrays.copyOf(certificateChain, certificateChain.length, X509Certificate[].class);
        } catch (KeyStoreException e) {
            throw new TlsCredentialsException("could not retrieve target cert chain", e);
        }
    }

    @Override
    public X509Certificate[] trustedCertificates() throws TlsCredentialsException {
        try {
            // Only certificate entries count, so the certificates in the crypto key entry's chain
            // are not included.
            List<X509Certificate> trustedCerts = new ArrayList<>();
            // trusted certificates are held as cert entries
            List<String> aliases = Collections.list(keyStore.aliases());
            for (String alias : aliases) {
                if (keyStore.isCertificateEntry(alias)) {
                    trustedCerts.add((X509Certificate) keyStore.getCertificate(alias));
                }
            }
            // Returns null rather than an empty array when no trusted certificate has been added;
            // equals() and hashCode() both handle that null.
            return trustedCerts.size() > 0 ? trustedCerts.toArray(new X509Certificate[0]) : null;
        } catch (Exception e) {
            throw new TlsCredentialsException("could not retrieve trusted certificates", e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        // Equality is the encoded private key plus the set of trusted certificates, with order
        // ignored; the certificate chain and the password are not compared. For example, two
        // credentials with the same key that trust {A, B} and {B, A} are equal, while one trusting
        // nothing (null) and one trusting A are not.
        ClientTlsCredentials that = (ClientTlsCredentials) obj;
        try {
            PrivateKey thisKey = key();
            PrivateKey thatKey = that.key();
            // Both null counts as a match and moves on to the certificate check.
            if (thisKey == null && thatKey == null) {

            } else if (thisKey == null || thatKey == null) {
                return false;
            } else if (!Arrays.equals(thisKey.getEncoded(), thatKey.getEncoded())) {
                return false;
            }

            X509Certificate[] thisTrustedCerts = trustedCertificates();
            X509Certificate[] thatTrustedCerts = that.trustedCertificates();
            if (thisTrustedCerts == null && thatTrustedCerts == null) {

            } else if (thisTrustedCerts == null || thatTrustedCerts == null) {
                return false;
            } else {
                Set<X509Certificate> thisTrustedCertsSet = ImmutableSet.<X509Certificate>builder()
                    .add(thisTrustedCerts).build();
                Set<X509Certificate> thatTrustedCertsSet = ImmutableSet.<X509Certificate>builder()
                    .add(thatTrustedCerts).build();
                if (!thisTrustedCertsSet.equals(thatTrustedCertsSet)) {
                    return false;
                }
            }
            return true;
        } catch (TlsCredentialsException e) {
            // key or trusted certs can't be retrieved => treat as not equal
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two things equals() compares, so equal credentials hash alike; if
        // trustedCertificates() throws, the key that was already read is still hashed.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        PrivateKey key = null;
        X509Certificate[] trustedCerts = null;
        try {
            key = key();
            trustedCerts = trustedCertificates();
        } catch (TlsCredentialsException e) {
            // if we can't retrieve key and trusted certificates, hash only what could be retrieved
        }
        if (key != null) {
            hashCodeBuilder.append(key.getEncoded());
        }
        if (trustedCerts != null) {
            hashCodeBuilder.append(ImmutableSet.<X509Certificate>builder().add(trustedCerts).build());
        }
        return hashCodeBuilder.toHashCode();
    }
}
