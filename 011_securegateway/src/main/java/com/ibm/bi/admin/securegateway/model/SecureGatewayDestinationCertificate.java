package com.ibm.bi.admin.securegateway.model;

import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.crypto.tunnel.TlsCredentialsException;
import com.ibm.bi.crypto.tunnel.tls.ClientTlsCredentials;
import com.ibm.bi.crypto.tunnel.utils.Certificates;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds mutual auth certificates for SecureGateway destination.
 */
public class SecureGatewayDestinationCertificate {

	/**
	 * Each call to generateCertificates appends one more entry to this same array, so calling it
	 * twice gives two entries.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SecureGatewayDestinationCertificate.class);
    JsonArray certArray;
    ClientTlsCredentials mutualAuthClientTlsCredentials;

    /**
     * Constructor
     * @param mutualAuthClientTlsCredentials
     */
    public SecureGatewayDestinationCertificate(ClientTlsCredentials mutualAuthClientTlsCredentials) {
        this.mutualAuthClientTlsCredentials = mutualAuthClientTlsCredentials;
        this.certArray = new JsonArray();
    }

    /**
     * Add as trusted certificate
     * @param certificateAsInputStream
     */
    public void addAsTrustedCertificate(InputStream certificateAsInputStream) {
        // The stream is closed once reading the certificate ends, whether or not it succeeds. The
        // certificate is added as trusted only if both steps succeed.
        X509Certificate cert;
        try {
            // Turn certificate into a x509 cert
            try {
                cert = Certificates.x509CertificateFromPem(certificateAsInputStream);
            } finally {
                certificateAsInputStream.close();
            }
            mutualAuthClientTlsCredentials.addTrustedCertificate(cert);
        } catch (TlsCredentialsException e) {
            LOG.error("addAsTrustedCertificate() - Exception: {}", e.getMessage());
            throw new RuntimeException(e);
        } catch (IOException e) {
            LOG.error("addAsTrustedCertificate() - Exception: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Generate certificates json sturture for tunnel
     * @return json array of certificates
     */
    public JsonArray generateCertificates() {
    	String certificate = null; 
        X509Certificate clientRootCa = null;
        JsonObject certificaOptions = new JsonObject();
        byte[] clientRootCaAsBytes = null;
        
        try {
            // Only the first certificate of the chain is exported. An empty chain throws
            // ArrayIndexOutOfBoundsException, which none of these catch blocks handles.
            clientRootCa = mutualAuthClientTlsCredentials.certificateChain()[0];
            clientRootCaAsBytes = Certificates.pemEncodedCertificateContent(clientRootCa);
            InputStream certStream = new ByteArrayInputStream(
                    clientRootCaAsBytes);
            // The PEM bytes are read back into a UTF-8 string so the certificate can be stored as
            // JSON text.
            certificate = Utils.getUtf8StringFromBytes(Utils.readFromStream(certStream));
            // Each entry has two keys: "buffer" holds the PEM text and "originalname" holds the
            // fixed name norbevia.pem.
            certificaOptions.put("buffer", certificate);
            certificaOptions.put(
                    "originalname",
                    "norbevia.pem");
            certArray.add(certificaOptions);
        } catch (UnsupportedEncodingException e) {
                LOG.error("generateCertificates() - Exception: {}", e.getMessage());
                throw new RuntimeException(e);
        } catch (IOException e) {
                LOG.error("generateCertificates() - Exception: {}", e.getMessage());
                throw new RuntimeException(e);
        } catch (TlsCredentialsException e) {
        	LOG.error("generateCertificates() - Exception: {}", e.getMessage());
        	throw new RuntimeException(e);
        }
        return certArray;
    }

    /**
     * Serialize certificate
     * @return byte[] containing serialized certificates
     */
    public byte[] serializeCert() throws IOException, TlsCredentialsException {
        // TlsCredentialsException is declared, but it is caught below and rethrown as a
        // RuntimeException.
        byte[] rawData = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            mutualAuthClientTlsCredentials.serialize(buffer);
            // Closing a ByteArrayOutputStream has no effect, and toByteArray still returns the
            // written bytes afterwards.
            buffer.close();
            rawData = buffer.toByteArray();
            return rawData;
        } catch(TlsCredentialsException e) {
        	LOG.error("serializeCert() - Exception: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the certArray parameter
     * @return the JsonArray containing the certs
     */
    public JsonArray getCertArray()
    {
        return certArray;
    }

}
