package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.messages.Message;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Handy operations on certificates.
 *
 */
public class CertificatesUtils {
    
    /**
     * Builds an X.509-certificate chain for a given target X.509-certificate,
     * using a list of available intermediates, and validates it according
     * to PKI standards.
     *
     * @param targetCert
     *            the target certificate of the chain
     * @param intermediateCerts
     *            the available intermediates
     * @param trustAnchors
     *            the certificates that hold the trust anchors
     * @return a valid PKI certificate chain, target certificate first
     * @throws CAMCryptoException
     *             if a chain cannot be built or one cannot be found to be valid
     */
    public static X509Certificate[] buildPkixValidCertChain(
                X509Certificate targetCert,
                List<X509Certificate> intermediateCerts,
                Set<X509Certificate> trustAnchors) throws CAMCryptoException {
        // The null checks sit inside the try, but NullPointerException is not among the caught
        // types, so a null argument escapes as NullPointerException rather than as
        // CAMCryptoException.
        try {
            
            Objects.requireNonNull(targetCert);
            Objects.requireNonNull(intermediateCerts);
            Objects.requireNonNull(trustAnchors);
            
            // create the certificate store from all certificates
            List<X509Certificate> targetAndIntermediateCerts = new ArrayList<>();
            // The target goes into the store with the intermediates because the builder finds the
            // target only through the cert stores, using the selector below.
            targetAndIntermediateCerts.add(targetCert);
            targetAndIntermediateCerts.addAll(intermediateCerts);
            CertStore certStore = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(targetAndIntermediateCerts));
            
            // create a certificate-path builder
            CertPathBuilder certPathBuilder = JcaFactory.getInstance(CertPathBuilder.class, "PKIX");
            
            // target-cert-selection constraints: we build paths for the target cert we provide
            X509CertSelector targetConstraints = new X509CertSelector();
            // The selector matches this exact certificate, so the built path always starts at
            // targetCert and never at another cert in the store.
            targetConstraints.setCertificate(targetCert);
            
            // build parameters
            Set<TrustAnchor> anchors = buildTrustAnchors(trustAnchors);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, targetConstraints);
            params.addCertStore(certStore);
            // No CRL or OCSP checks are made; a revoked certificate can still yield a chain.
            params.setRevocationEnabled(false);
            // A value of -1 sets no limit on the number of intermediates in the path.
            params.setMaxPathLength(-1);
            // Validity periods are checked against the reference date, not the current time.
            params.setDate(Constants.CERTS_VALIDATION_REFERENCE_DATE);
            
            // Validate and obtain results
            PKIXCertPathBuilderResult certPath = (PKIXCertPathBuilderResult) certPathBuilder.build(params);
            
            // The builder's path leaves out the trust anchor, so the anchor cert is appended last.
            // Example: target, one intermediate and a root anchor give an array of 3, target first
            // and root last.
            return Stream.concat(
                    certPath.getCertPath().getCertificates().stream(),
                    Stream.of(certPath.getTrustAnchor().getTrustedCert()))
                .toArray(X509Certificate[]::new);
            
        } catch (NoSuchAlgorithmException e) {
            throw new CAMCryptoException(e, CamCryptoMessageKeys.no_provider_available.buildMessage("CertStore", "Collection"));
        } catch (JcaFactory.CouldNotGetInstanceException e) {
            throw new CAMCryptoException(e, CamCryptoMessageKeys.no_provider_available.buildMessage("CertPathBuilder", "PKIX"));
        } catch (InvalidAlgorithmParameterException e) {
            // PKIXBuilderParameters throws this when the anchor set is empty, which is the case
            // this message reports.
            throw new CAMCryptoException(e, CamCryptoMessageKeys.trust_anchors_empty.buildMessage());
        } catch (CertPathBuilderException e) {
            throw new CAMCryptoException(e, CamCryptoMessageKeys.could_not_build_cert_chain.buildMessage());
        }
    }
    
    /**
     * Each certificate becomes an anchor with no name constraints.
     */
    private static Set<TrustAnchor> buildTrustAnchors(Set<X509Certificate> trustAnchors) {
        return trustAnchors.stream()
                .map(certificate -> new TrustAnchor(certificate, null))
                .collect(Collectors.toSet());
    }

    /**
     * Checks whether a certificate chain, made of a cert to
     * check and all other certs in the chain, is
     * PKI-standards valid.
     * 
     * @param targetCert
     *            the cert to check - must not be null
     * @param intermediateCerts
     *            the additional certs in the chain (and can be empty but not null)
     * @param trustAnchors
     *            trust anchors found in certificates recognized as
     *            valid for creating PKI certificate chains
     * @return true if the chain is valid, false otherwise
     * @throws CAMCryptoException
     *             if the no chain can be analyzed for validity
     */
    public static boolean isCertChainPkixValid(
            X509Certificate targetCert,
            List<X509Certificate> intermediateCerts,
            Set<X509Certificate> trustAnchors) throws CAMCryptoException {
        // As above, a null argument surfaces as NullPointerException, not CAMCryptoException.
        try {
            Objects.requireNonNull(targetCert);
            Objects.requireNonNull(intermediateCerts);
            Objects.requireNonNull(trustAnchors);
            
            // create a certificate-path validator
            CertPathValidator certPathValidator = JcaFactory.getInstance(CertPathValidator.class, "PKIX");
            
            // target-cert-selection constraints: we build paths for the target cert we provide
            X509CertSelector targetConstraints = new X509CertSelector();
            targetConstraints.setCertificate(targetCert);
            
            // build parameters
            PKIXParameters params = new PKIXParameters(buildTrustAnchors(trustAnchors));
            params.setRevocationEnabled(false);
            // Validation must end at exactly targetCert.
            params.setTargetCertConstraints(targetConstraints);
            params.setDate(Constants.CERTS_VALIDATION_REFERENCE_DATE);
            
            // Create a certificate chain with the provided certs, target cert first.
            // Don't include the target cert if we are sure it's one of the trust anchors already
            List<X509Certificate> certChain = null;
            // When the target is itself an anchor and nothing else is supplied, the path passed on
            // is the empty intermediates list.
            if (targetMayBeCertChainAnchor(targetCert, intermediateCerts, trustAnchors)) {
                certChain = intermediateCerts;
            } else {
                certChain =
                        Stream.concat(
                                Stream.of(targetCert),
                                intermediateCerts.stream())
                           .collect(Collectors.toList());
            }
            // The list order is kept, so intermediates must follow the target from leaf toward the
            // anchor, each cert followed by its issuer.
            CertPath certPath = new CamX509CertPath(certChain);
            
            // validate and obtain results
            certPathValidator.validate(certPath, params);
            
            // Reached only when validate throws nothing.
            return true;
        } catch (JcaFactory.CouldNotGetInstanceException e) {
            throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.no_provider_available, "CertPathValidator", "PKIX"));
        } catch (InvalidAlgorithmParameterException e) {
            // The cause is not attached to this exception.
            throw new CAMCryptoException(CamCryptoMessageKeys.trust_anchors_empty.buildMessage());
        } catch (CertPathValidatorException e) {
            // Any validation failure is reported as false, not as an exception.
            return false;
        }
    }
    
    private static boolean targetMayBeCertChainAnchor(
            X509Certificate targetCert,
            List<X509Certificate> intermediateCerts,
            Set<X509Certificate> trustAnchors) {
        // True only when the target equals one of the anchors and there are no intermediates; an
        // anchor target that has intermediates still goes first in the path.
        return trustAnchors.contains(targetCert)
                && intermediateCerts.isEmpty();
    }
    
    /**
     * A minimal CertPath over a caller-supplied list, used only to hand certificates to the
     * validator.
     */
    private static class CamX509CertPath extends CertPath {
        protected CamX509CertPath(String type) {
            super(type);
        }
        
        public CamX509CertPath(List<X509Certificate> chain) {
            super("X.509");
            // The list is stored by reference, so later changes to it show through
            // getCertificates.
            this.certificates = chain;
        }
        
        private List<? extends Certificate> certificates;

        @Override
        public Iterator<String> getEncodings() {
            return null;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            return new byte[]{};
        }

        @Override
        public byte[] getEncoded(String encoding) throws CertificateEncodingException {
            return new byte[]{};
        }

        @Override
        public List<? extends Certificate> getCertificates() {
            return certificates;
        }
        
    }
    
    /**
     * Obtain certificate self-signing.
     * @param certificate which is used to obtain signing validity.
     * @return true if self-signed, false otherwise.
     */
    public static boolean isCertSelfSigned(Certificate certificate) {
        try {
            // Any failure counts as not self-signed: a signature mismatch, a missing provider, or
            // even a null certificate all return false.
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
    
    /**
     * Verify if the certification is valid according to the certificates validation reference date.
     * @param certificate which is tested for its validity.
     * @return true if valid.
     */
    public static boolean isCertValid(Certificate certificate) {
        try {
            // Both bounds are inclusive: a certificate whose notAfter equals the reference date is
            // still valid. A certificate that is not X.509 fails the cast and yields false.
            return (Constants.CERTS_VALIDATION_REFERENCE_DATE.compareTo(((X509Certificate)certificate).getNotAfter()) <= 0)
                    && (Constants.CERTS_VALIDATION_REFERENCE_DATE.compareTo(((X509Certificate)certificate).getNotBefore()) >= 0);
        } catch (Throwable t) {
            return false;
        }
    }
    
    /**
     * Transforms a certificate chain into a string.
     * 
     * @param certChain to transform.
     * @return the string.
     */
    public static String certChainToString(Certificate[] certChain) {
        try {
            // Null and empty input both give the same placeholder as a failure.
            if ((certChain == null) || (certChain.length <= 0)) {
                return "***";
            }
            // One subject name per line, in array order; a non-X.509 entry gives an empty line.
            return Arrays.stream(certChain)
                    .map(CertificatesUtils::certToString)
                    .collect(Collectors.joining("\n"));
        } catch (Throwable t) {
            return "***";
        }
    }
    
    /**
     * Creates a string for a certificate.
     * 
     * @param certificate to transform.
     * @return the subject X.500 principal of the certificate, or an empty string on failure
     */
    public static String certToString(Certificate certificate) {
        try {
            // A null or non-X.509 certificate gives "" rather than an exception.
            return ((X509Certificate)certificate).getSubjectX500Principal().toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
