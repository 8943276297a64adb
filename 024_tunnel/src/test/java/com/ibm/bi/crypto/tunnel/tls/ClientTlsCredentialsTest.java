/*
 * Exercises ClientTlsCredentials together with the Certificates, Keys, Jsse and SocketsFactory
 * helpers. New credentials hold a key and a self-signed chain, and no trusted certificates until
 * one is added. Serializing and reading back must give an equal object. A chain made with a CA key
 * holds two certificates. A new certificate's validity starts when it is made.
 * SocketsFactory.sslSocket connects only to a server whose certificate it was given.
 */
package com.ibm.bi.crypto.tunnel.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.crypto.tunnel.TlsCredentialsException;
import com.ibm.bi.crypto.tunnel.tcp.SocketsFactory;
import com.ibm.bi.crypto.tunnel.utils.Certificates;
import com.ibm.bi.crypto.tunnel.utils.Jsse;
import com.ibm.bi.crypto.tunnel.utils.Keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/**
 * The client TLS credentials a secure-gateway destination gets: built, stored and read back, and used for TLS.
 */
class ClientTlsCredentialsTest {

    @Test
    void serializedCredentialsReadBackWithTheirKeyAndTrustedCertificates() throws Exception {
        // Fresh credentials have no trusted list at all: null, not an empty array.
        ClientTlsCredentials credentials = ClientTlsCredentials.newClientTlsCredentials();
        assertNull(credentials.trustedCertificates());
        // Any fresh self-signed certificate serves as the gateway's; it goes through PEM encoding
        // and parsing, so the stored copy is one read back from text.
        X509Certificate gateway = ClientTlsCredentials.newClientTlsCredentials().certificateChain()[0];
        credentials.addTrustedCertificate(Certificates.x509CertificateFromPem(
                new ByteArrayInputStream(Certificates.pemEncodedCertificateContent(gateway))));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        credentials.serialize(bytes);
        // The copy read back must equal the original and keep the one trusted certificate.
        ClientTlsCredentials read = ClientTlsCredentials.deserialize(new ByteArrayInputStream(bytes.toByteArray()));

        assertEquals(credentials, read);
        assertArrayEquals(new X509Certificate[] { gateway }, read.trustedCertificates());
        X509Certificate own = read.certificateChain()[0];
        // The own certificate is self-issued, and it verifies with its own public key.
        assertEquals(own.getSubjectX500Principal(), own.getIssuerX500Principal());
        own.verify(own.getPublicKey());

        // Bytes that are not serialized credentials fail with TlsCredentialsException.
        assertThrows(TlsCredentialsException.class, () -> ClientTlsCredentials.deserialize(new ByteArrayInputStream("12345678garbage".getBytes())));
    }

    @Test
    void theChainHoldsTheRootCaOnlyWhenItsKeyIsGiven() throws Exception {
        // A 2048-bit RSA key pair and a self-signed root made from it, with the validity argument
        // 30.
        KeyPair caKeys = Keys.newKeyPair("RSA", 2048);
        X509Certificate ca = Certificates.selfSignedCertificate(new X500Principal("CN=root"), caKeys.getPrivate(), caKeys.getPublic(), "SHA256withRSA", 30);

        // Given the CA's private key, the chain is the new certificate followed by the CA, and
        // signed[0] verifies with the CA's public key.
        X509Certificate[] signed = ClientTlsCredentials.newClientTlsCredentials("RSA", ca, caKeys.getPrivate()).certificateChain();
        assertEquals(2, signed.length);
        assertEquals(ca, signed[1]);
        signed[0].verify(ca.getPublicKey());

        // With a null CA key the chain holds only the new certificate, here for an EC key.
        assertEquals(1, ClientTlsCredentials.newClientTlsCredentials("EC", ca, null).certificateChain().length);
    }

    @Test
    void aCertificateIsValidFromWhenItIsMade() throws Exception {
        KeyPair keys = Keys.newKeyPair("RSA", 2048);
        // A first certificate is made and 2 s pass, so a start time fixed at the first call would
        // fail the 1 s margin checked below.
        Certificates.selfSignedCertificate(new X500Principal("CN=first"), keys.getPrivate(), keys.getPublic(), "SHA256withRSA", 30);
        Thread.sleep(2000);
        long made = System.currentTimeMillis();
        X509Certificate later = Certificates.selfSignedCertificate(new X500Principal("CN=later"), keys.getPrivate(), keys.getPublic(), "SHA256withRSA", 30);
        assertTrue(later.getNotBefore().getTime() > made - 1000, later.getNotBefore().toString());
    }

    @Test
    void tlsSocketsTrustOnlyTheGivenCertificates() throws Exception {
        // The server presents a fresh self-signed chain through a key manager built by Jsse.
        ClientTlsCredentials server = ClientTlsCredentials.newClientTlsCredentials();
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(new KeyManager[] { Jsse.keyManager(server.key(), server.certificateChain()) }, null, null);
        try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0)) {
            // Accepts two connections, one for each client below, and writes one byte to each; the
            // second handshake fails and its exception is dropped.
            CompletableFuture.runAsync(() -> {
                for (int i = 0; i < 2; i++) {
                    try (SSLSocket accepted = (SSLSocket) listener.accept()) {
                        accepted.getOutputStream().write('!');
                    } catch (Exception e) {
                        // the refused handshake
                    }
                }
            });
            // Given the server's own chain, the client trusts the server and reads the byte '!'.
            try (Socket trusting = SocketsFactory.sslSocket("localhost", listener.getLocalPort(), server.certificateChain())) {
                assertEquals('!', trusting.getInputStream().read());
            }
            X509Certificate other = ClientTlsCredentials.newClientTlsCredentials().certificateChain()[0];
            // Given an unrelated certificate, the handshake, which runs on the first read, fails
            // with SSLException.
            try (Socket distrusting = SocketsFactory.sslSocket("localhost", listener.getLocalPort(), other)) {
                assertThrows(SSLException.class, () -> distrusting.getInputStream().read());
            }
        }
    }
}
