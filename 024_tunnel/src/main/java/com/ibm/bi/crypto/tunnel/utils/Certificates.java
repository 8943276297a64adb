package com.ibm.bi.crypto.tunnel.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a helper class to make easier X509 and PKCS10 objects manipulation.
 *
 */
public class Certificates {

    public static final String PEM_CERTIFICATE_REQUEST_TYPE = "CERTIFICATE REQUEST";
    public static final String PEM_CERTIFICATE_TYPE = "CERTIFICATE";

    private static final Logger LOGGER = LoggerFactory.getLogger(Certificates.class);
    public static Date certsGenerationDefaultStartDate = null;

    private static Date defaultStartDate() {
        return certsGenerationDefaultStartDate != null ? certsGenerationDefaultStartDate : new Date();
    }

    private Certificates() {
    }

    /**
     * Generate an X509 certificate from a Pem Certificate string
     *
     * @param pemCertificate
     * @return
     */
    public static X509Certificate x509CertificateFromPem(InputStream pemCertificate) {
        try {
            Objects.requireNonNull(pemCertificate);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory.generateCertificate(pemCertificate);
        } catch (Exception e) {
            throw ErrorCode.CERTIFICATE_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * Generate an X509 certificate chain from a Pem Certificate string
     *
     * @param pemCertificate
     * @return
     */
    public static X509Certificate[] x509CertificatesFromPem(InputStream pemCertificate) {
        try {
            Objects.requireNonNull(pemCertificate);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return certificateFactory.generateCertificates(pemCertificate).stream()
                    .toArray(X509Certificate[]::new);
        } catch (Exception e) {
            throw ErrorCode.CERTIFICATE_GENERATION_ERROR.exception(e);
        }

    }

    /**
     * Generate X509 certificate by signing other parent certificate csrPkcs10PemEncoded with privateKey
     *
     * @param issuerCert               - X509 certificate of the signer which will sign CSR to generate user certificate
     * @param issuerPrivateKey         - signer's private key
     * @param csrPkcs10PemEncoded      - Certificate Signer Request Converted to byte array after being encoded using
     *                                 Pkcs10PemEncode algorithm defined in RFC2986
     * @param certificateSignAlgorithm - Signature Algorithm to use, example: SHA256withRSA
     * @return generated X509 certificate based on the input parameters
     */
    public static X509Certificate signedCertificate(X509Certificate issuerCert, PrivateKey issuerPrivateKey, byte[] csrPkcs10PemEncoded,
                                                    String certificateSignAlgorithm) {
        return signedCertificate(issuerCert, issuerPrivateKey, csrPkcs10PemEncoded, certificateSignAlgorithm, defaultStartDate());
    }

    public static X509Certificate signedCertificate(X509Certificate issuerCert, PrivateKey issuerPrivateKey, byte[] csrPkcs10PemEncoded,
                                                    String certificateSignAlgorithm, Date startDate) {
        try {
            return signedCertificate(issuerCert, issuerPrivateKey, csrPkcs10PemEncoded, certificateSignAlgorithm, startDate, 30, false);
        } catch (CommonsException e) {
            LOGGER.error("Exception occurred while generating a signed certificate", e);
            throw ErrorCode.CERTIFICATE_SIGNATURE_ERROR.exception();
        }
    }

    /**
     * Generate X509 certificate by signing other parent certificate csrPkcs10PemEncoded with privateKey
     *
     * @param authorityCert            - X509 certificate of the signer which will sign CSR to generate user certificate
     * @param authorityPrivateKey      - signer's private key
     * @param csrPkcs10PemEncoded      - Certificate Signer Request Converted to byte array after being encoded using
     *                                 Pkcs10PemEncode algorithm defined in RFC2986
     * @param certificateSignAlgorithm - Signature Algorithm to use, example: SHA256withRSA
     * @param startDate                - certificate valid start date
     * @param daysBeforeItExpires      number of days before the certificate expires
     * @param isSubjectCA              flag to set the CA property within the X509 extension
     * @return generated X509 certificate based on the input parameters
     */
    public static X509Certificate signedCertificate(X509Certificate authorityCert, PrivateKey authorityPrivateKey, byte[] csrPkcs10PemEncoded,
                                                    String certificateSignAlgorithm, Date startDate, int daysBeforeItExpires, boolean isSubjectCA) {
        try {
            PemObject pemObject = new PemReader(new InputStreamReader(new ByteArrayInputStream(csrPkcs10PemEncoded), StandardCharsets.UTF_8)).readPemObject();
            JcaPKCS10CertificationRequest csrParser = new JcaPKCS10CertificationRequest(pemObject.getContent());
            csrParser.setProvider(new BouncyCastleProvider());

            X500Principal subjectDN = new X500Principal(csrParser.getSubject().toASN1Primitive().getEncoded());
            PublicKey subjectPublicKey = csrParser.getPublicKey();
            if (!csrParser.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(subjectPublicKey))) {
                LOGGER.error("Certificate request signature does not match its public key");
                throw ErrorCode.CERTIFICATE_SIGNATURE_ERROR.exception();
            }
            //Only the extension request attributes of the CSR are carried over to the certificate
            Attribute[] csrRequestedExtensions = csrParser.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
            X500Principal issuerDN = authorityCert.getSubjectX500Principal();

            return signedCertificate(issuerDN, subjectDN, authorityPrivateKey, subjectPublicKey, certificateSignAlgorithm, startDate, daysBeforeItExpires, isSubjectCA,
                    csrRequestedExtensions);
        } catch (IOException | InvalidKeyException | CertificateException | SignatureException
                | NoSuchAlgorithmException | OperatorCreationException | PKCSException e) {
            LOGGER.error("Exception occurred while generating a signed certificate", e);
            throw ErrorCode.CERTIFICATE_SIGNATURE_ERROR.exception();
        }
    }

    public static X509Certificate signedCertificate(X500Principal issuerDN, X500Principal subjectDN, PrivateKey authorityPrivateKey, PublicKey subjectPublicKey,
                                                    String certificateSignAlgorithm, Date startDate, int daysBeforeItExpires, boolean isSubjectCA, Attribute[] csrRequestedExtensions)
            throws IOException, NoSuchAlgorithmException, SignatureException, InvalidKeyException, CertificateException, OperatorCreationException {

        // Calculating the expiry date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DAY_OF_MONTH, daysBeforeItExpires);
        Date expiryDate = calendar.getTime();


        //Building the certificate
        JcaX509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
                issuerDN,
                BigInteger.valueOf(ThreadLocalRandom.current().nextLong(Integer.MAX_VALUE)),//The serial number is always non-negative.
                startDate,
                expiryDate,
                subjectDN,
                subjectPublicKey
        );
        certificateBuilder = withV3Extensions(certificateBuilder, subjectPublicKey, isSubjectCA);
        if (csrRequestedExtensions != null && csrRequestedExtensions.length > 0) {
            certificateBuilder = withCsrExtensions(certificateBuilder, csrRequestedExtensions);
        }

        ContentSigner contentSigner = new JcaContentSignerBuilder(certificateSignAlgorithm).build(authorityPrivateKey);
        X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);
        return new JcaX509CertificateConverter().getCertificate(certificateHolder);
    }

    private static JcaX509v3CertificateBuilder withV3Extensions(JcaX509v3CertificateBuilder certificateBuilder, PublicKey publicKey, boolean isSubjectCA) throws IOException,
            NoSuchAlgorithmException {
        certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isSubjectCA));
        certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey));

        KeyUsage keyUsage = new KeyUsage(
                KeyUsage.digitalSignature
                        | KeyUsage.keyEncipherment
                        | KeyUsage.dataEncipherment
                        | KeyUsage.keyCertSign
                        | KeyUsage.cRLSign
        );
        certificateBuilder.addExtension(Extension.keyUsage, false, keyUsage);

        // Purpose
        ASN1EncodableVector purposes = new ASN1EncodableVector();
        purposes.add(KeyPurposeId.id_kp_serverAuth);
        purposes.add(KeyPurposeId.id_kp_clientAuth);
        purposes.add(KeyPurposeId.anyExtendedKeyUsage);
        certificateBuilder.addExtension(Extension.extendedKeyUsage, false, new DERSequence(purposes));

        return certificateBuilder;
    }

    private static JcaX509v3CertificateBuilder withCsrExtensions(JcaX509v3CertificateBuilder certificateBuilder, Attribute[] csrAttributes) throws CertIOException {
        for (Attribute attribute : csrAttributes) {
            for (ASN1Encodable value : attribute.getAttributeValues()) {
                Extensions extensions = Extensions.getInstance(value);
                for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                    certificateBuilder.addExtension(extensions.getExtension(oid));
                }
            }
        }
        return certificateBuilder;
    }

    /**
     * @param requesterDistinguishedName
     * @param requesterPrivateKey
     * @param requesterPublicKey
     * @param certificateSignAlgorithm
     * @return
     */
    public static byte[] certificateRequestPkcs10PemEncoded(X500Principal requesterDistinguishedName, PrivateKey requesterPrivateKey,
                                                            PublicKey requesterPublicKey, String certificateSignAlgorithm) {
        return certificateRequestPkcs10PemEncoded(requesterDistinguishedName, null, null, null, requesterPrivateKey, requesterPublicKey,
                certificateSignAlgorithm);
    }

    /**
     * Generate certificate signing request
     *
     * @param requesterDistinguishedName
     * @param requesterCommonNamesAlternatives   - space seperated list of subject alternative names
     * @param requesterIpSubjectAlternatives     - space seperated list of subject alternative Ip
     * @param requesterMailsSubjectAlternatives  - space seperated list of subject alternative mails
     * @param requesterPrivateKey
     * @param requesterPublicKey
     * @param requesterCertificateSignAlgorithm  - CSR Signature Algorithm to use, example: SHA256withRSA
     * @return generated CSR based on the input parameters
     */
    public static byte[] certificateRequestPkcs10PemEncoded(X500Principal requesterDistinguishedName, String requesterCommonNamesAlternatives,
                                                            String requesterIpSubjectAlternatives, String requesterMailsSubjectAlternatives, PrivateKey requesterPrivateKey,
                                                            PublicKey requesterPublicKey, String requesterCertificateSignAlgorithm) {
        try {
            JcaPKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(X500Name.getInstance(requesterDistinguishedName.getEncoded()), requesterPublicKey);

            // Extensions
            p10Builder = withSubjectAlternativeNameExtension(p10Builder, requesterCommonNamesAlternatives, requesterIpSubjectAlternatives, requesterMailsSubjectAlternatives);

            // Content Signer
            ContentSigner contentSigner = new JcaContentSignerBuilder(requesterCertificateSignAlgorithm).build(requesterPrivateKey);
            // Final PKCS10CertificationRequest
            PKCS10CertificationRequest p10 = p10Builder.build(contentSigner);

            PemObject pemObject = new PemObject(PEM_CERTIFICATE_REQUEST_TYPE, p10.getEncoded());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PemWriter pemWriter = new PemWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
            pemWriter.writeObject(() -> pemObject);
            pemWriter.close();

            return bytes.toByteArray();
        } catch (IllegalArgumentException e) {
            LOGGER.error("Exception occurred while generating a certificate request", e);
            throw ErrorCode.CSR_GENERATION_ERROR.exception(e);
        } catch (OperatorCreationException | IOException e) {
            LOGGER.error("Exception occurred while generating a certificate request", e);
            throw ErrorCode.CSR_GENERATION_ERROR.exception(e);
        }
    }

    private static JcaPKCS10CertificationRequestBuilder withSubjectAlternativeNameExtension(JcaPKCS10CertificationRequestBuilder p10Builder,
                                                                                            String requesterCommonNamesAlternatives, String requesterIpSubjectAlternatives, String requesterMailsSubjectAlternatives)
            throws IOException {
        // Create the extensions object and add it as an attribute
        List<GeneralName> sanExtensions = new ArrayList<GeneralName>();
        if (requesterIpSubjectAlternatives != null) {
            Arrays.stream(requesterIpSubjectAlternatives.split(" ")).forEach(ip -> {
                try {
                    sanExtensions.add(new GeneralName(GeneralName.iPAddress, ip));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(ip, e);
                }
            });
        }
        if (requesterCommonNamesAlternatives != null) {
            Arrays.stream(requesterCommonNamesAlternatives.split(" ")).forEach(san -> sanExtensions.add(new GeneralName(GeneralName.dNSName, san)));
        }
        if (requesterMailsSubjectAlternatives != null) {
            Arrays.stream(requesterMailsSubjectAlternatives.split(" ")).forEach(mail -> sanExtensions.add(new GeneralName(GeneralName.rfc822Name, mail)));
        }
        if (sanExtensions.size() > 0) {

            Extension subjectAlternativeNameExtension = new Extension(Extension.subjectAlternativeName, false,
                    new GeneralNames(sanExtensions.toArray(new GeneralName[]{})).getEncoded());
            p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new Extensions(subjectAlternativeNameExtension));
        }
        return p10Builder;
    }

    /**
     * Bytes to be written in a PEM certificate file.
     *
     * @param certificate
     * @return
     */
    public static byte[] pemEncodedCertificateContent(Certificate certificate) {
        try {
            PemObject pemObject = new PemObject(PEM_CERTIFICATE_TYPE, certificate.getEncoded());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PemWriter pemWriter = new PemWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
            pemWriter.writeObject(() -> pemObject);
            pemWriter.close();
            return bytes.toByteArray();
        } catch (CertificateEncodingException | IOException e) {
            LOGGER.error("Exception occurred while generating pem encoded certificate", e);
            throw ErrorCode.PEM_CERT_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * Generate self-signed X509 certificate
     *
     * @param distinguishedName
     * @param privateKey
     * @param publicKey
     * @param certificateSignAlgorithm
     * @return generated self-signed X509 certificate based on the input parameters
     */
    public static X509Certificate selfSignedCertificate(X500Principal distinguishedName, PrivateKey privateKey,
                                                        PublicKey publicKey, String certificateSignAlgorithm, int daysBeforeItExpires) {
        return selfSignedCertificate(distinguishedName, privateKey, publicKey, certificateSignAlgorithm, defaultStartDate(), daysBeforeItExpires);
    }

    /**
     * Generate self-signed X509 certificate
     *
     * @param distinguishedName
     * @param privateKey
     * @param publicKey
     * @param certificateSignAlgorithm
     * @param startDate                - certificate valid start date
     * @return generated self-signed X509 certificate based on the input parameters
     */
    public static X509Certificate selfSignedCertificate(X500Principal distinguishedName, PrivateKey privateKey,
                                                        PublicKey publicKey, String certificateSignAlgorithm, Date startDate, int daysBeforeItExpires) {
        try {
            return signedCertificate(distinguishedName, distinguishedName, privateKey, publicKey, certificateSignAlgorithm, startDate, daysBeforeItExpires, true, null);
        } catch (SignatureException | OperatorCreationException | InvalidKeyException | CertificateException
                | IOException | NoSuchAlgorithmException e) {
            LOGGER.error("Exception occurred while generating a self-signed certificate", e);
            throw ErrorCode.CERTIFICATE_SIGNATURE_ERROR.exception(e);
        }

    }

    /***
     * @param certificate
     * @return Certificate Authority common name as encoded in the certificate
     */
    public static String commonNameFromCertificate(X509Certificate certificate) {
        RDN[] rdn = new X500Name(certificate.getIssuerDN().getName()).getRDNs(BCStyle.CN);
        if (rdn != null && rdn.length > 0)
            return IETFUtils.valueToString(rdn[0].getFirst().getValue());
        return null;
    }

    /**
     * @param certificate
     * @return first DNS subject alternative name of the certificate, or null if there is none
     */
    public static String dnsFromCertificate(X509Certificate certificate) {
        try {
            List<?> dnsParam = certificate.getSubjectAlternativeNames().stream()
                    .filter(x -> x != null && x.size() >= 2 && x.get(0).equals(GeneralName.dNSName)).findFirst().orElse(null);
            return dnsParam == null ? null : (String) dnsParam.get(1);
        } catch (Exception e) {
            return null;
        }
    }
}
