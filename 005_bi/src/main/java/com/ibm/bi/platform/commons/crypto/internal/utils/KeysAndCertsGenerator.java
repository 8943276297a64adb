/*
 * Issues X.509 certificates with Bouncy Castle, either self-signed or by signing a PEM-encoded
 * PKCS#10 request with an issuer's key, and also builds such requests, PEM encodings and key
 * pairs. A request made by certificateRequestPkcs10PemEncoded carries its subject alternative
 * names in a PKCS#9 extensionRequest attribute. The CSR-signing path parses the PEM, checks the
 * request's own signature and hands that attribute to the core signedCertificate, which copies
 * only the subject alternative name into the certificate. Every issued certificate gets the same
 * set of extensions, a random serial and an end date counted in days from the start date. Public
 * wrappers turn checked failures into CAMCryptoException with a message key for the operation,
 * while the core overload taking principals throws the underlying checked exceptions.
 */
package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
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
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemObjectGenerator;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All methods are static and nothing is kept between calls apart from the logger, so no call order
 * is required.
 */
public class KeysAndCertsGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeysAndCertsGenerator.class);

    /**
     * generate signed Certificate from certificate signing request
     *
     * @param issuerCertificate
     *            the issuer certificate
     * @param issuerPrivatekey
     *            the issuer privatekey
     * @param csrPkcs10PemEncoded
     *            the certificate signing request in PKCS10 pem encoded
     *            {@link KeysAndCertsGenerator#certificateRequestPkcs10PemEncoded(X500Principal, String, String, String, PrivateKey, PublicKey, String)}
     * @param signatureAlgorithm
     *            the signature algorithm
     * @return signed Certificate
     * @throws CAMCryptoException
     *             exception occurred while generating.
     */
    public static X509Certificate signedCertificate(X509Certificate issuerCertificate, PrivateKey issuerPrivatekey,
            byte[] csrPkcs10PemEncoded, String signatureAlgorithm) throws CAMCryptoException {
        // Takes the shared default start date from Constants; the next overload then fixes the
        // validity length and the CA flag.
        return signedCertificate(issuerCertificate, issuerPrivatekey, csrPkcs10PemEncoded, signatureAlgorithm,
                Constants.CERTS_GENERATION_DEFAULT_START_DATE);
    }

    /**
     * generate signed Certificate from certificate signing request
     *
     * @param issuerCertificate
     *            the issuer certificate
     * @param issuerPrivatekey
     *            the issuer privatekey
     * @param csrPkcs10PemEncoded
     *            the certificate signing request in PKCS10 pem encoded
     *            {@link KeysAndCertsGenerator#certificateRequestPkcs10PemEncoded(X500Principal, String, String, String, PrivateKey, PublicKey, String)}
     * @param signatureAlgorithm
     *            the signature algorithm
     * @param startDate
     *            start date
     * @return signed Certificate
     * @throws CAMCryptoException
     *             exception occurred while generating.
     */
    public static X509Certificate signedCertificate(X509Certificate issuerCertificate, PrivateKey issuerPrivatekey,
            byte[] csrPkcs10PemEncoded, String signatureAlgorithm, Date startDate) throws CAMCryptoException {
        try {
            // Fixed policy for CSR signing through this overload: 30 days of validity from
            // startDate and an end-entity certificate, with basic constraints cA false.
            return signedCertificate(issuerCertificate, issuerPrivatekey, csrPkcs10PemEncoded, signatureAlgorithm,
                    startDate, 30, false);
        } catch (CAMCryptoException ex) {
            // Also catches the CAMCryptoException thrown for an invalid CSR signature, so every
            // failure of the full overload reaches the caller wrapped once more with the same
            // could_not_sign_cert message, now logged.
            LOGGER.error("Exception occurred while generating a signed certificate", ex);
            throw new CAMCryptoException(ex, CamCryptoMessageKeys.could_not_sign_cert
                    .buildMessage(issuerCertificate.getIssuerDN().toString(), "the provided CSR"));
        }
    }

    /**
     * generate signed Certificate from certificate signing request
     *
     * @param issuerCertificate
     *            the issuer certificate
     * @param issuerPrivatekey
     *            the issuer privatekey
     * @param signatureAlgorithm
     *            the signature algorithm
     * @param startDate
     *            start date
     * @param validityInDays
     *            validity in days
     * @param isSubjectCA
     *            whether the subject is a certificate authority
     * @return signed Certificate
     * @throws CAMCryptoException
     *             exception occurred while generating.
     */
    public static X509Certificate signedCertificate(X509Certificate issuerCertificate, PrivateKey issuerPrivatekey,
            byte[] csrPkcs10PemEncoded, String signatureAlgorithm, Date startDate, int validityInDays,
            boolean isSubjectCA) throws CAMCryptoException {
        try {
            // Only the first PEM block is read, and its label is not checked; its content is the
            // DER encoding of the request that the next line parses.
            PemObject pemObject = new PemReader(new InputStreamReader(new ByteArrayInputStream(csrPkcs10PemEncoded)))
                    .readPemObject();
            JcaPKCS10CertificationRequest parsedCSR = new JcaPKCS10CertificationRequest(pemObject.getContent());
            // Setting the Bouncy Castle provider makes the public key extraction below use it
            // rather than the JVM's provider order.
            parsedCSR.setProvider(new BouncyCastleProvider());

            // Converts the Bouncy Castle name to a JDK X500Principal through its DER bytes, so the
            // subject is carried into the certificate exactly as encoded in the request.
            X500Principal subject = new X500Principal(parsedCSR.getSubject().toASN1Primitive().getEncoded());
            PublicKey subjectPublickey = parsedCSR.getPublicKey();
            // Proof of possession: the request must verify against the public key it contains,
            // which shows the requester holds the matching private key. The CAMCryptoException
            // thrown on failure is not one of the types in the multi-catch below, so it propagates
            // unchanged.
            if (!parsedCSR.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(subjectPublickey))) {
                throw new CAMCryptoException(CamCryptoMessageKeys.could_not_sign_cert
                        .buildMessage(issuerCertificate.getIssuerDN().toString(), "the provided CSR"));
            }
            // Holds every extensionRequest attribute of the request; the array is empty when none
            // was requested, which the core overload treats the same as null.
            Attribute[] csrExtensionRequest = parsedCSR.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);

            // The new certificate's issuer name is the issuer certificate's subject name, which is
            // what lets a verifier link the two in a chain.
            X500Principal issuer = issuerCertificate.getSubjectX500Principal();
            return signedCertificate(issuer, subject, issuerPrivatekey, subjectPublickey, signatureAlgorithm,
                    startDate, validityInDays, isSubjectCA, csrExtensionRequest);
        } catch (IOException | InvalidKeyException | CertificateException | SignatureException
                | NoSuchAlgorithmException | OperatorCreationException | PKCSException ex) {
            LOGGER.error("Exception occurred while generating a signed certificate", ex);
            throw new CAMCryptoException(ex, CamCryptoMessageKeys.could_not_sign_cert
                    .buildMessage(issuerCertificate.getIssuerDN().toString(), "the provided CSR"));
        }
    }

    /**
     * Core issuing step shared by the CSR and self-signed paths. It builds a version 3 certificate
     * for subjectPublickey, adds the fixed extensions and any requested subject alternative name,
     * then signs with issuerPrivatekey. isSuject sets the cA flag of basic constraints. Checked
     * failures are not wrapped here; each caller maps them to its own message key.
     */
    public static X509Certificate signedCertificate(X500Principal issuer, X500Principal subject,
            PrivateKey issuerPrivatekey, PublicKey subjectPublickey, String signatureAlgorithm, Date startDate,
            int validityInDays, boolean isSuject, Attribute[] csrExtensionRequest)
            throws IOException, NoSuchAlgorithmException, SignatureException, InvalidKeyException, CertificateException,
            OperatorCreationException {

        // nextLong(bound) excludes the bound, so the serial is a pseudo-random value from 0 up to
        // Integer.MAX_VALUE minus one and is never negative.
        BigInteger serialNumber = BigInteger.valueOf(ThreadLocalRandom.current().nextLong(Integer.MAX_VALUE));
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(startDate);
        // Adds whole calendar days in the default time zone, so 30 days from a midnight start ends
        // at midnight 30 days later, even across a month end or a daylight-saving change; a
        // negative count puts the end before the start.
        endCal.add(Calendar.DATE, validityInDays);
        Date endDate = endCal.getTime();

        JcaX509v3CertificateBuilder certBldr = new JcaX509v3CertificateBuilder(issuer, serialNumber, startDate, endDate,
                subject, subjectPublickey);
        // The fixed extensions go in first. The CSR copy that follows adds only the subject
        // alternative name, which withV3Extensions never sets, so the two steps do not add the
        // same OID.
        certBldr = withV3Extensions(certBldr, subjectPublickey, isSuject);

        if (csrExtensionRequest != null && csrExtensionRequest.length > 0) {
            certBldr = withCsrExtensions(certBldr, csrExtensionRequest);
        }

        // signatureAlgorithm is a JCA signature name such as SHA256withRSA and has to suit the
        // algorithm of issuerPrivatekey.
        ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(issuerPrivatekey);
        X509CertificateHolder certHolder = certBldr.build(contentSigner);
        // Converts the signed Bouncy Castle holder into a JDK X509Certificate for callers.
        return new JcaX509CertificateConverter().getCertificate(certHolder);
    }

    /**
     * Applies one extension profile to every issued certificate: critical basic constraints with
     * cA taken from isSuject, a subject key identifier derived from the public key, key usage and
     * extended key usage. Only the cA flag differs between calls.
     */
    private static JcaX509v3CertificateBuilder withV3Extensions(JcaX509v3CertificateBuilder certBldr,
            PublicKey subjectPublickey, boolean isSuject) throws IOException, NoSuchAlgorithmException {
        // set extensions
        // basic constraints
        certBldr.addExtension(Extension.basicConstraints, true, new BasicConstraints(isSuject));
        // subject key identifier
        certBldr.addExtension(Extension.subjectKeyIdentifier, false,
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subjectPublickey));

        // key usage
        int keyUsageCode = KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature
                | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
        // The same five key usage bits are set whether or not the subject is a CA, and the
        // extension is marked non-critical.
        KeyUsage keyUsage = new KeyUsage(keyUsageCode);
        certBldr.addExtension(Extension.keyUsage, false, keyUsage);

        // Extended key Usage
        ASN1EncodableVector purposes = new ASN1EncodableVector();
        // Extended key usage lists TLS server and client authentication plus anyExtendedKeyUsage,
        // in a non-critical extension.
        purposes.add(KeyPurposeId.id_kp_serverAuth);
        purposes.add(KeyPurposeId.id_kp_clientAuth);
        purposes.add(KeyPurposeId.anyExtendedKeyUsage);
        certBldr.addExtension(Extension.extendedKeyUsage, false, new DERSequence(purposes));
        return certBldr;
    }

    /**
     * Copies requested extensions from the CSR's extensionRequest attributes, keeping only the
     * subject alternative name and dropping every other OID, so a request cannot add key usages or
     * constraints of its own.
     */
    private static JcaX509v3CertificateBuilder withCsrExtensions(JcaX509v3CertificateBuilder certBldr,
            Attribute[] csrExtensionRequest) throws CertIOException {
        for (Attribute attr : csrExtensionRequest) {
            for (ASN1Encodable value : attr.getAttributeValues()) {
                // Each attribute value is parsed as an Extensions sequence, which is the form
                // withSubjectAlternativeNameExtension writes.
                Extensions extensions = Extensions.getInstance(value);
                for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                    if (!Extension.subjectAlternativeName.equals(oid)) {
                        continue;
                    }
                    // The extension is copied as requested, keeping the criticality and value the
                    // request gave it.
                    Extension ext = extensions.getExtension(oid);
                    certBldr.addExtension(ext);
                }
            }
        }
        return certBldr;
    }

    /**
     * create certificate request (CSR) pem encoded.
     *
     * @param subject
     *            the subject
     * @param issuerPrivatekey
     *            the private key used to sign the request
     * @param subjectPublickey
     *            the subject publickey
     * @param signatureAlgo
     *            the signature algorithm
     * @return pem encoded of the CSR
     * @throws CAMCryptoException
     *             exception occurred while generating
     */
    public static byte[] certificateRequestPkcs10PemEncoded(X500Principal subject, PrivateKey issuerPrivatekey,
            PublicKey subjectPublickey, String signatureAlgo)
            throws CAMCryptoException {
        // Null name lists mean that no subject alternative name is requested.
        return certificateRequestPkcs10PemEncoded(subject, null, null, null, issuerPrivatekey, subjectPublickey,
                signatureAlgo);
    }

    /**
     * create certificate request (CSR) pem encoded.
     *
     * @param subject
     *            the subject
     * @param issuerPrivatekey
     *            the private key used to sign the request
     * @param subjectPublickey
     *            the subject publickey
     * @param signatureAlgo
     *            the signature algorithm
     * @return pem encoded of the CSR
     * @throws CAMCryptoException
     *             exception occurred while generating
     */
    public static byte[] certificateRequestPkcs10PemEncoded(X500Principal subject,
            String subjectAlternativeNameDnsNames, String subjectAlternativeNameIpAddresses,
            String subjectAlternativeNameEmailAddresses, PrivateKey issuerPrivatekey, PublicKey subjectPublickey,
            String signatureAlgo) throws CAMCryptoException {
        try {
            // The subject is rewritten as an X500Name through its DER bytes, so its encoding is
            // unchanged.
            JcaPKCS10CertificationRequestBuilder certificationRequestBuilder = new JcaPKCS10CertificationRequestBuilder(
                    X500Name.getInstance(subject.getEncoded()), subjectPublickey);
            // Each name argument is a space-separated list or null; an IP address that cannot be
            // parsed surfaces as IllegalArgumentException.
            certificationRequestBuilder = withSubjectAlternativeNameExtension(certificationRequestBuilder,
                    subjectAlternativeNameDnsNames, subjectAlternativeNameIpAddresses,
                    subjectAlternativeNameEmailAddresses);
            // signedCertificate verifies the request with the public key inside it, so the request
            // is only accepted there when issuerPrivatekey is the private half of
            // subjectPublickey.
            ContentSigner signer = new JcaContentSignerBuilder(signatureAlgo).build(issuerPrivatekey);
            PKCS10CertificationRequest csr = certificationRequestBuilder.build(signer);
            // The DER form of the request is wrapped under the standard PEM label for a
            // certificate request.
            PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
            try (ByteArrayOutputStream pemBytesSink = new ByteArrayOutputStream()) {
                // The writer is closed before toByteArray so that its buffered characters are
                // flushed into the sink; reading the sink earlier would give incomplete output.
                try (PemWriter pemWriter = new PemWriter(new OutputStreamWriter(pemBytesSink))) {
                    pemWriter.writeObject(new PemObjectGenerator() {
                        @Override
                        public PemObject generate() {
                            return pemObject;
                        }
                    });
                }
                return pemBytesSink.toByteArray();
            }
        } catch (IllegalArgumentException ex) {
            LOGGER.error("Exception occurred while generating a certificate request", ex);
            throw new CAMCryptoException(ex, CamCryptoMessageKeys.san_ip_address_format_error
                    .buildMessage(ex.getMessage()));
        } catch (OperatorCreationException | IOException ex) {
            LOGGER.error("Exception occurred while generating a certificate request", ex);
            throw new CAMCryptoException(ex, CamCryptoMessageKeys.could_not_generate_csr.buildMessage(subject.getName()));
        }
    }

    /**
     * Collects IP addresses, then DNS names, then email addresses into one GeneralNames list in
     * that order. The list is attached to the request as a non-critical subject alternative name
     * inside an extensionRequest attribute. When all three arguments are null, nothing is
     * attached.
     */
    private static JcaPKCS10CertificationRequestBuilder withSubjectAlternativeNameExtension(
            JcaPKCS10CertificationRequestBuilder certificationRequestBuilder, String subjectAlternativeNameDnsNames,
            String subjectAlternativeNameIpAddresses, String subjectAlternativeNameEmailAddresses) throws IOException {
        List<GeneralName> sanExtensions = new ArrayList<GeneralName>();
        if (subjectAlternativeNameIpAddresses != null) {
            Arrays.stream(subjectAlternativeNameIpAddresses.split(" ")).forEach((sanIpAddress) -> {
                 //check if ip address valid v4 & v6
                try {
                    sanExtensions.add(new GeneralName(GeneralName.iPAddress, sanIpAddress));
                }catch (IllegalArgumentException ex) {
                    // Rethrows with the bare address as the message, which the caller's catch uses
                    // as the argument of its IP format message; the parse failure stays as the
                    // cause.
                    throw new IllegalArgumentException(sanIpAddress, ex);
                }
            });
        }
        if (subjectAlternativeNameDnsNames != null) {
            Arrays.stream(subjectAlternativeNameDnsNames.split(" ")).forEach(
                    (sanDnsName) -> sanExtensions.add(new GeneralName(GeneralName.dNSName, sanDnsName)));
        }
        if (subjectAlternativeNameEmailAddresses != null) {
            Arrays.stream(subjectAlternativeNameEmailAddresses.split(" "))
                    .forEach((sanEmailAddress) -> sanExtensions
                            .add(new GeneralName(GeneralName.rfc822Name, sanEmailAddress)));
        }
        // The list is empty only when all three arguments were null, because any non-null string
        // yields at least one token.
        if (sanExtensions.size() > 0) {
            Extension subjectAlternativeNameExtension = new Extension(Extension.subjectAlternativeName, false,
                    new GeneralNames(sanExtensions.toArray(new GeneralName[0])).getEncoded());

            // signedCertificate reads this attribute back with getAttributes, and
            // withCsrExtensions copies it into the certificate.
            certificationRequestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new Extensions(subjectAlternativeNameExtension));
        }
        return certificationRequestBuilder;
    }

    /**
     * get certificate content in pem encoded.
     *
     * @param certificate
     *            the certificate
     * @return certificate content
     * @throws CAMCryptoException
     *             exception occurred while generating pem encoded.
     */
    public static byte[] pemEncodedCertificateContent(Certificate certificate) throws CAMCryptoException {
        try {
            // getEncoded gives the DER bytes, which are wrapped under the standard PEM label for
            // an X.509 certificate.
            PemObject pemObject = new PemObject("CERTIFICATE", certificate.getEncoded());

            try (ByteArrayOutputStream pemBytesSink = new ByteArrayOutputStream()) {
                // As in the CSR encoder, closing the writer first flushes the text into the sink
                // before its bytes are taken.
                try (PemWriter pemWriter = new PemWriter(new OutputStreamWriter(pemBytesSink))) {
                    pemWriter.writeObject(new PemObjectGenerator() {
                        @Override
                        public PemObject generate() {
                            return pemObject;
                        }
                    });
                }
                return pemBytesSink.toByteArray();
            }
        } catch (CertificateEncodingException | IOException ex) {
            LOGGER.error("Exception occurred while generating pem encoded certificate", ex);
            throw new CAMCryptoException(ex, CamCryptoMessageKeys.could_not_generate_pem_encoded_certificate.buildMessage());
        }
    }

    /**
     * generate new keypair
     *
     * @param algorithm
     *            the algorithm
     * @param keysize
     *            the keysize
     * @return new KeyPair
     * @throws CAMCryptoException
     *             exception occurred while generating new keypair
     */
    public static KeyPair newKeyPair(String algorithm, int keysize) throws CAMCryptoException {
        try {
            // JcaFactory resolves a KeyPairGenerator for the algorithm name. When it cannot, the
            // lookup failure is replaced by no_provider_available, naming the class and the
            // algorithm.
            KeyPairGenerator keyGen = JcaFactory.getInstance(KeyPairGenerator.class, algorithm);
            // keysize means whatever the algorithm defines, such as modulus bits for RSA. A size
            // the generator rejects throws the runtime InvalidParameterException, which passes
            // through unwrapped.
            keyGen.initialize(keysize);
            return keyGen.generateKeyPair();
        } catch (JcaFactory.CouldNotGetInstanceException ex) {
            LOGGER.error("Exception occurred while generating a new keypair", ex);
            throw new CAMCryptoException(CamCryptoMessageKeys.no_provider_available.buildMessage("KeyPairGenerator", algorithm));
        }
    }

    /**
     * generate self signed certificate.
     *
     * @param subject
     *            the subject
     * @param issuerPrivateKey
     *            the issuer private key
     * @param subjectPublickey
     *            the subject public key
     * @param signatureAlgoSupported
     *            the signature algorithm
     * @param validityInDays
     *            the validity limit in days
     * @return self signed Certificate
     * @throws CAMCryptoException
     *             exception occurred while generating.
     */
    public static X509Certificate selfSignedCertificate(X500Principal subject, PrivateKey issuerPrivateKey,
            PublicKey subjectPublickey, String signatureAlgoSupported, int validityInDays) throws CAMCryptoException {
        // Validity starts at the shared default start date from Constants.
        return selfSignedCertificate(subject, issuerPrivateKey, subjectPublickey, signatureAlgoSupported,
                Constants.CERTS_GENERATION_DEFAULT_START_DATE, validityInDays);
    }

    /**
     * generate self signed certificate.
     *
     * @param subject
     *            the subject
     * @param issuerPrivateKey
     *            the issuer private key
     * @param subjectPublickey
     *            the subject public key
     * @param signatureAlgoSupported
     *            the signature algorithm
     * @param startDate
     *            the start date of the validity
     * @param validityInDays
     *            the validity limit in days
     * @return self signed Certificate
     * @throws CAMCryptoException
     *             exception occurred while generating.
     */
    public static X509Certificate selfSignedCertificate(X500Principal subject, PrivateKey issuerPrivateKey,
            PublicKey subjectPublickey, String signatureAlgoSupported, Date startDate, int validityInDays)
            throws CAMCryptoException {
        try {
            // The subject is passed as both issuer and subject, with the cA flag set and no CSR
            // extensions, so the result is a self-issued CA certificate valid for validityInDays
            // from startDate. Its signature verifies against its own public key only when
            // issuerPrivateKey pairs with subjectPublickey.
            return signedCertificate(subject, subject, issuerPrivateKey, subjectPublickey, signatureAlgoSupported,
                    startDate, validityInDays, true, null);
        } catch (SignatureException | OperatorCreationException | InvalidKeyException | CertificateException
                | IOException | NoSuchAlgorithmException ex) {
            LOGGER.error("Exception occurred while generating a self-signed certificate", ex);
            throw new CAMCryptoException(ex,
                    CamCryptoMessageKeys.could_not_generate_self_signed_cert.buildMessage(subject.getName()));
        }
    }
}
