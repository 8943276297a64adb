/*
 * Builds, parses and PEM-encodes X.509 certificates and PKCS #10 signing requests with Bouncy
 * Castle, and reads names from certificates. Parsing feeds the input stream to the JDK X.509
 * CertificateFactory. Issuing from a CSR decodes the PEM request, checks its own signature, then
 * passes the subject, public key and requested extensions to the core signedCertificate overload;
 * selfSignedCertificate uses that same overload with issuer equal to subject. CSR generation
 * builds the request, optionally attaches a subjectAlternativeName extension request, signs it and
 * writes it as PEM. The building and parsing methods rethrow failures as ErrorCode exceptions,
 * while the name and issuer helpers answer with null, empty or false results.
 */
package com.ibm.bi.keymanager.commons.crypto;

import com.ibm.bi.keymanager.commons.CommonsException;
import com.ibm.bi.keymanager.commons.ErrorCode;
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
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Certificates {

    /**
     * PEM label that certificateRequestPkcs10PemEncoded writes around the DER-encoded request; it
     * is public, so other classes can refer to the same label.
     */
    public static final String PEM_CERTIFICATE_REQUEST_TYPE = "CERTIFICATE REQUEST";

    /**
     * PEM label that pemEncodedCertificateContent writes around DER certificate bytes.
     */
    private static final String PEM_CERTIFICATE_TYPE = "CERTIFICATE";
    private static final Logger LOGGER = LoggerFactory.getLogger(Certificates.class);

    /**
     * Private constructor; every member is static, so the class is not meant to be instantiated.
     */
    private Certificates() {
    }

    /**
     * @param inputStream must be in PEM
     */
    public static X509Certificate x509CertificateFromPem(InputStream inputStream) {
        try {
            // A null stream throws NullPointerException here, which the catch below wraps as
            // CERTIFICATE_GENERATION_ERROR like any other parsing failure.
            Objects.requireNonNull(inputStream);
            CertificateFactory certificateFactory = CertificateFactory.getInstance( "X.509"); //NOSONAR
            // generateCertificate reads a single certificate from the stream; the cast holds
            // because the factory was created for the X.509 type.
            return (X509Certificate) certificateFactory.generateCertificate(inputStream);
        } catch (Exception e) {
            throw ErrorCode.CERTIFICATE_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * @param inputStream must be in PEM
     */
    public static X509Certificate[] x509CertificatesFromPem(InputStream inputStream) {
        try {
            Objects.requireNonNull(inputStream);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509"); //NOSONAR
            // generateCertificates reads every certificate in the stream, so a PEM chain of three
            // blocks yields an array of three, in stream order.
            return certificateFactory.generateCertificates(inputStream).toArray(new X509Certificate[0]);
        } catch (Exception e) {
            throw ErrorCode.CERTIFICATE_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * @param csrPkcs10PemEncoded must be a valid PKCS #10 certificate signing request (CSR) in PEM format
     * @return X509v3 certificate signed by the key of the issuer
     *         Adds BasicConstraints, SubjectKeyIdentifier and KeyUsage extensions (as well as the extensions of the CSR)
     */
    public static X509Certificate signedCertificate(X509Certificate issuerCert, PrivateKey issuerPrivateKey,
            byte[] csrPkcs10PemEncoded, String signatureAlgorithm) {
        // Uses the current time as the start of validity; the next overload then applies 30 days
        // of validity and a non-CA subject.
        return signedCertificate(issuerCert, issuerPrivateKey, csrPkcs10PemEncoded, signatureAlgorithm,
                new Date());
    }

    /**
     * @param csrPkcs10PemEncoded must be a valid PKCS #10 certificate signing request (CSR) in PEM format
     * @return X509v3 certificate signed by the key of the issuer
     *         Adds BasicConstraints, SubjectKeyIdentifier and KeyUsage extensions (as well as the extensions of the CSR)
     */
    public static X509Certificate signedCertificate(X509Certificate issuerCert, PrivateKey issuerPrivateKey,
            byte[] csrPkcs10PemEncoded, String signatureAlgorithm, Date startDate) {
        try {
            // Defaults: 30 days of validity and BasicConstraints without CA, e.g. a start on day d
            // of a month gives an expiry 30 calendar days later.
            return signedCertificate(issuerCert, issuerPrivateKey, csrPkcs10PemEncoded, signatureAlgorithm, startDate,
                    30, false);
        } catch (CommonsException e) {
            LOGGER.error("Exception occurred while generating a signed certificate", e);
            throw ErrorCode.CERTIFICATE_SIGNATURE_ERROR.exception();
        }
    }

    /**
     * @param csrPkcs10PemEncoded must be a valid PKCS #10 certificate signing request (CSR) in PEM format
     * @return X509v3 certificate signed by the key of the issuer
     *         Adds BasicConstraints, SubjectKeyIdentifier and KeyUsage extensions (as well as the extensions of the CSR)
     */
    public static X509Certificate signedCertificate(X509Certificate issuerCert, PrivateKey issuerPrivateKey,
            byte[] csrPkcs10PemEncoded, String signatureAlgorithm, Date startDate, int daysBeforeItExpires,
            boolean isSubjectCA) {
        try {
            // Only the first PEM object in the input is read; its content is the DER-encoded CSR.
            PemObject pemObject = new PemReader(new InputStreamReader(new ByteArrayInputStream(csrPkcs10PemEncoded),
                    StandardCharsets.UTF_8)).readPemObject();
            JcaPKCS10CertificationRequest parsedCSR = new JcaPKCS10CertificationRequest(
                    pemObject.getContent());
            // Sets the Bouncy Castle provider, which getPublicKey uses to turn the CSR key info
            // into a JCA PublicKey.
            parsedCSR.setProvider(new BouncyCastleProvider());
            // The subject is rebuilt as a JDK X500Principal from the DER encoding of the CSR
            // subject, so the encoded name is kept as it is rather than reparsed from text.
            X500Principal subjectPrincipal = new X500Principal(
                    parsedCSR.getSubject().toASN1Primitive().getEncoded());
            PublicKey subjectPublicKey = parsedCSR.getPublicKey();
            // Proof of possession: the CSR must be signed by the private key that matches its own
            // public key, otherwise no certificate is issued and CERTIFICATE_SIGNATURE_ERROR is
            // thrown.
            if (!parsedCSR.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(subjectPublicKey))) {
                LOGGER.error("Certificate request signature does not match its public key");
                throw ErrorCode.CERTIFICATE_SIGNATURE_ERROR.exception();
            }
            // Collects the pkcs-9 extensionRequest attributes, such as the subjectAlternativeName
            // request written by certificateRequestPkcs10PemEncoded; these are copied into the
            // certificate later.
            Attribute[] csrExtensionRequest = parsedCSR.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
            // Only the issuer certificate's subject name is used, as the new certificate's issuer
            // name; the signing key comes from issuerPrivateKey.
            X500Principal issuerPrincipal = issuerCert.getSubjectX500Principal();
            return signedCertificate(issuerPrincipal, subjectPrincipal, issuerPrivateKey, subjectPublicKey,
                    signatureAlgorithm, startDate, daysBeforeItExpires, isSubjectCA, csrExtensionRequest);
        } catch (IOException | InvalidKeyException | CertificateException | NoSuchAlgorithmException
                | OperatorCreationException | PKCSException e) {
            // Parsing, key and signing failures are logged with their cause and rethrown as
            // CERTIFICATE_SIGNATURE_ERROR.
            LOGGER.error("Exception occurred while generating a signed certificate", e);
            throw ErrorCode.CERTIFICATE_SIGNATURE_ERROR.exception();
        }
    }

    /**
     * The issuer MUST be a properly generated certificate.
     * Adds BasicConstraints, SubjectKeyIdentifier and KeyUsage extensions.
     */
    public static X509Certificate signedCertificate(X500Principal issuerPrincipal, X500Principal subjectPrincipal,
            PrivateKey issuerPrivateKey, PublicKey subjectPublicKey, String signatureAlgorithm, Date startDate,
            int daysBeforeItExpires, boolean isSubjectCA, Attribute[] csrExtensionRequest)
            throws IOException, NoSuchAlgorithmException, CertificateException, OperatorCreationException {
        // Expiry is startDate plus daysBeforeItExpires calendar days in the default time zone,
        // keeping the time of day; e.g. 30 days from day 10 of a 31-day month lands on day 9 of
        // the next month, and 0 days gives an expiry equal to the start.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DATE, daysBeforeItExpires);
        Date expiryDate = calendar.getTime();

        // The serial number is random per call, drawn from 0 up to but excluding Integer.MAX_VALUE
        // (2147483647).
        JcaX509v3CertificateBuilder x509V3CertificateBuilder = new JcaX509v3CertificateBuilder( 
                issuerPrincipal,
                BigInteger.valueOf(ThreadLocalRandom.current().nextLong(Integer.MAX_VALUE)),
                startDate,
                expiryDate,
                subjectPrincipal,
                subjectPublicKey);
        // The fixed extensions are added first; any extensions requested in the CSR are added
        // after them.
        x509V3CertificateBuilder = withV3Extensions(x509V3CertificateBuilder, subjectPublicKey, isSubjectCA);
        // Null or empty means there are no CSR extensions to copy, which is the case for
        // self-signed certificates.
        if (csrExtensionRequest != null && csrExtensionRequest.length > 0) {
            x509V3CertificateBuilder = withCsrExtensions(x509V3CertificateBuilder, csrExtensionRequest);
        }
        // signatureAlgorithm is a JCA signature name and must match the type of the issuer's
        // private key, or building the signer fails.
        ContentSigner signer = (new JcaContentSignerBuilder(signatureAlgorithm)).build(issuerPrivateKey);
        X509CertificateHolder x509CertificateHolder = x509V3CertificateBuilder.build(signer);
        // Converts the Bouncy Castle certificate holder into a JDK X509Certificate.
        return (new JcaX509CertificateConverter()).getCertificate(x509CertificateHolder);
    }

    /**
     * Adds the extensions set on every certificate built here: a critical BasicConstraints with
     * the CA flag, a subject key identifier, and non-critical key usage and extended key usage,
     * then returns the same builder.
     */
    private static JcaX509v3CertificateBuilder withV3Extensions(JcaX509v3CertificateBuilder x509V3CertificateBuilder,
            PublicKey subjectPublicKey, boolean isSubjectCA) throws IOException, NoSuchAlgorithmException {
        // With isSubjectCA true the subject may sign other certificates; no path length limit is
        // set.
        x509V3CertificateBuilder.addExtension(Extension.basicConstraints, true,
                new BasicConstraints(isSubjectCA));
        // The identifier is a hash of the subject public key, computed by JcaX509ExtensionUtils.
        x509V3CertificateBuilder.addExtension(Extension.subjectKeyIdentifier, false,
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subjectPublicKey));
        // The same usage bits are granted whether or not the subject is a CA, including
        // keyCertSign and cRLSign.
        KeyUsage usage = new KeyUsage(KeyUsage.digitalSignature
                | KeyUsage.keyEncipherment
                | KeyUsage.dataEncipherment
                | KeyUsage.keyCertSign
                | KeyUsage.cRLSign);
        x509V3CertificateBuilder.addExtension(Extension.keyUsage, false, usage);

        // Extended key usage lists server authentication, client authentication and
        // anyExtendedKeyUsage, in that order, as one DER sequence.
        ASN1EncodableVector purposes = new ASN1EncodableVector();
        purposes.add(KeyPurposeId.id_kp_serverAuth);
        purposes.add(KeyPurposeId.id_kp_clientAuth);
        purposes.add(KeyPurposeId.anyExtendedKeyUsage);
        x509V3CertificateBuilder.addExtension(Extension.extendedKeyUsage, false, new DERSequence(purposes));

        return x509V3CertificateBuilder;
    }

    /**
     * Copies every extension from each extensionRequest attribute into the certificate, keeping
     * its OID, criticality and value; each attribute value must parse as an Extensions structure.
     */
    private static JcaX509v3CertificateBuilder withCsrExtensions(JcaX509v3CertificateBuilder x509V3CertificateBuilder,
            Attribute[] attributes)
            throws CertIOException {
        for (Attribute attribute : attributes) {
            for (ASN1Encodable value : attribute.getAttributeValues()) {
                // One attribute can hold several values, and each value can carry several
                // extensions, hence the nested loops.
                Extensions extensions = Extensions.getInstance(value);

                for (ASN1ObjectIdentifier extensionOID : extensions.getExtensionOIDs()) {
                    x509V3CertificateBuilder.addExtension(extensions.getExtension(extensionOID));
                }
            }
        }
        return x509V3CertificateBuilder;
    }

    /**
     * Shortcut for a CSR with a subject and a key only, with no subjectAlternativeName entries.
     */
    public static byte[] certificateRequestPkcs10PemEncoded(X500Principal subject, PrivateKey privateKey,
            PublicKey publicKey, String signatureAlgorithm) {
        return certificateRequestPkcs10PemEncoded(subject, null, null, null, privateKey, publicKey,
                signatureAlgorithm);
    }

    /**
     * @return PKCS #10 certificate signing request (CSR) in PEM format
     */
    public static byte[] certificateRequestPkcs10PemEncoded(X500Principal subject,
            String subjectAlternativeNameDnsNames,
            String subjectAlternativeNameIpAddresses,
            String subjectAlternativeNameEmailAddresses, PrivateKey privateKey,
            PublicKey publicKey, String signatureAlgorithm) {
        try {
            // The subject is converted from the DER form of the JDK principal into a Bouncy Castle
            // X500Name, without parsing it from text.
            JcaPKCS10CertificationRequestBuilder certificationRequestBuilder = new JcaPKCS10CertificationRequestBuilder(
                    X500Name.getInstance(subject.getEncoded()), publicKey);
            // The SAN attribute must be added before build, because the attributes become part of
            // the signed request.
            certificationRequestBuilder = withSubjectAlternativeNameExtension(certificationRequestBuilder,
                    subjectAlternativeNameDnsNames, subjectAlternativeNameIpAddresses,
                    subjectAlternativeNameEmailAddresses);
            // The request is signed with privateKey, which must pair with publicKey; otherwise the
            // signature check in signedCertificate rejects the CSR.
            ContentSigner signer = (new JcaContentSignerBuilder(signatureAlgorithm)).build(privateKey);
            PKCS10CertificationRequest certificationRequest = certificationRequestBuilder.build(signer);

            PemObject pemObject = new PemObject(PEM_CERTIFICATE_REQUEST_TYPE, certificationRequest.getEncoded());
            ByteArrayOutputStream pemBytesSink = new ByteArrayOutputStream();
            PemWriter pemWriter = new PemWriter(new OutputStreamWriter(pemBytesSink, StandardCharsets.UTF_8));
            pemWriter.writeObject(() -> pemObject);
            // Closing the writer flushes the buffered PEM text into the byte sink, so it must come
            // before toByteArray.
            pemWriter.close();
            return pemBytesSink.toByteArray();
        } catch (IllegalArgumentException | OperatorCreationException | IOException e) {
            LOGGER.error("Exception occurred while generating a certificate request", e);
            throw ErrorCode.CSR_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * Each name argument is a list separated by single spaces, e.g. DNS names "a.example
     * b.example" give two dNSName entries. IP addresses are added first, then DNS names, then
     * email addresses. An empty string is not skipped and yields one empty entry, and when all
     * three arguments are null no attribute is added.
     */
    private static JcaPKCS10CertificationRequestBuilder withSubjectAlternativeNameExtension(
            JcaPKCS10CertificationRequestBuilder certificationRequestBuilder,
            String subjectAlternativeNameDnsNames, String subjectAlternativeNameIpAddresses,
            String subjectAlternativeNameEmailAddresses) throws IOException {

        List<GeneralName> sanExtensions = new ArrayList<>();
        if(subjectAlternativeNameIpAddresses != null) {
            Arrays.stream(subjectAlternativeNameIpAddresses.split(" "))
                    .forEach(sanIpAddress -> {
                        try {
                            // GeneralName parses the text as an IP address; when it rejects the
                            // text, the rethrow puts the bad address in the message.
                            sanExtensions.add( new GeneralName(GeneralName.iPAddress, sanIpAddress));
                        } catch( IllegalArgumentException e ){
                            throw new IllegalArgumentException(sanIpAddress, e);
                        }

                    });
        }
        if(subjectAlternativeNameDnsNames != null) {
            Arrays.stream(subjectAlternativeNameDnsNames.split(" "))
                    .forEach(sanDnsName -> sanExtensions.add(new GeneralName(GeneralName.dNSName, sanDnsName)));
        }
        if(subjectAlternativeNameEmailAddresses != null) {
            Arrays.stream(subjectAlternativeNameEmailAddresses.split(" "))
                    .forEach(sanEmailAddress -> sanExtensions.add(new GeneralName(GeneralName.rfc822Name, sanEmailAddress)));
        }
        if (sanExtensions.size()>0) {
            // The SAN entries are wrapped in a non-critical extension inside the pkcs-9
            // extensionRequest attribute, which is the form that signedCertificate reads back from
            // the CSR.
            Extension sanExtension =  new Extension(Extension.subjectAlternativeName, false,
                    new GeneralNames(sanExtensions.toArray(new GeneralName[]{})).getEncoded());
            certificationRequestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                    new Extensions(sanExtension));
        }
        return certificationRequestBuilder;
    }

    /**
     * @return pem encoded certificate
     */
    public static byte[] pemEncodedCertificateContent(Certificate certificate) {
        try {
            // The DER bytes of the certificate are labelled CERTIFICATE; closing the writer
            // flushes the Base64 text into the sink before it is copied out.
            PemObject pemObject = new PemObject(PEM_CERTIFICATE_TYPE, certificate.getEncoded());
            ByteArrayOutputStream pemBytesSink = new ByteArrayOutputStream();
            PemWriter pemWriter = new PemWriter(new OutputStreamWriter(pemBytesSink, StandardCharsets.UTF_8));
            pemWriter.writeObject(() -> pemObject);
            pemWriter.close();
            return pemBytesSink.toByteArray();
        } catch (CertificateEncodingException | IOException e) {
            LOGGER.error("Exception occurred while generating pem encoded certificate", e);
            throw ErrorCode.PEM_CERT_GENERATION_ERROR.exception(e);
        }
    }

    /**
     * @param privateKey is the private key of the keypair <i>publicKey</i>,
     *        keys are usually already generated.
     *        Meant for generating CA certificates used to sign further certificates.
     */
    public static X509Certificate selfSignedCertificate(X500Principal principal, PrivateKey privateKey,
            PublicKey publicKey, String signatureAlgorithm, int daysBeforeItExpires) {
        // Validity starts at the current time.
        return selfSignedCertificate(principal, privateKey, publicKey, signatureAlgorithm,
                new Date(), daysBeforeItExpires);
    }

    /**
     * @param privateKey is the private key of the keypair <i>publicKey</i>,
     *        keys are usually already generated.
     *        Meant for generating CA certificates used to sign further certificates.
     */
    public static X509Certificate selfSignedCertificate(X500Principal principal, PrivateKey privateKey,
            PublicKey publicKey, String signatureAlgorithm, Date startDate, int daysBeforeItExpires) {
        try {
            // Issuer and subject are the same principal, the key pair signs its own certificate,
            // the CA flag is set and no CSR extensions are passed.
            return signedCertificate(principal, principal, privateKey, publicKey, signatureAlgorithm, startDate,
                    daysBeforeItExpires, true, null);
        } catch (OperatorCreationException | CertificateException | IOException | NoSuchAlgorithmException e) {
            LOGGER.error("Exception occurred while generating a self-signed certificate", e);
            throw ErrorCode.CERTIFICATE_SIGNATURE_ERROR.exception(e);
        }
    }

    public static String commonNameFromCertificate(X509Certificate certificate){
        // Reads the issuer name, not the subject name, as text and reparses it; for a self-signed
        // certificate the two are the same.
        RDN[] rdns = new X500Name(certificate.getIssuerDN().getName()).getRDNs(BCStyle.CN);
        if (rdns!=null && rdns.length>0){
            // Takes the first CN, and the first value if that CN is multi-valued, and returns it
            // as an unescaped string; null is returned when the issuer has no CN.
            return IETFUtils.valueToString(rdns[0].getFirst().getValue());
        }
       return null;
    }

    public static String[] sanDnsNames(X509Certificate certificate){
        return sanParameters(certificate,GeneralName.dNSName);
    }

    /**
     * Each JDK SAN entry is a list [Integer type, value], and this keeps the values whose type
     * equals sanId, in certificate order. dNSName (2) and iPAddress (7) values are Strings, which
     * the String array relies on. The result is empty when there is no SAN extension and null when
     * the extension cannot be parsed.
     */
    private static String[] sanParameters(X509Certificate certificate,int sanId) {
        try {
            if (certificate.getSubjectAlternativeNames() == null) {
                return new String[0];
            }
            return certificate.getSubjectAlternativeNames().stream()
                    .filter(sanEntry ->
                            sanEntry!=null &&
                            sanEntry.size()>=2 &&
                            sanEntry.get(0).equals(sanId))
                    .map(san->san.get(1))
                    .toArray(String[]::new);
        } catch (CertificateParsingException e){
            return null;
        }
    }

    public static String[] sanIpAddresses(X509Certificate certificate){
        return sanParameters(certificate,GeneralName.iPAddress);
    }

    public static boolean isIssuer(X509Certificate certificate,X509Certificate maybeIssuerCertificate ) {
        boolean isSignedByIssuer = false;
        try {
            // Any verification exception, such as a wrong key or an unsupported algorithm, leaves
            // isSignedByIssuer false.
            certificate.verify(maybeIssuerCertificate.getPublicKey());
            isSignedByIssuer = true;
        } catch (Exception e) {
            // signature does not verify with the candidate issuer's key
        }
        // Both conditions must hold: the certificate's issuer name must equal the candidate's
        // subject name, and the candidate's key must verify the signature.
        return certificate.getIssuerDN().equals(maybeIssuerCertificate.getSubjectDN()) && isSignedByIssuer;
    }
}
