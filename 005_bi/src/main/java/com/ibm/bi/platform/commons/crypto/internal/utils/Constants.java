package com.ibm.bi.platform.commons.crypto.internal.utils;

import java.util.Date;
import java.util.Map;

/**
 * Administration of constant data.
 *
 */
public class Constants {

    /**
     * Certificate type for use with PEM files.
     */
    public static final String PEM_CERTIFICATE_TYPE = "CERTIFICATE";
    
    /**
     * X509 V3 "Basic Constraints" extension OID.
     */
    public static final String X509_V3_BASIC_CONSTRAINTS_OID = "2.5.29.19";
    
    /**
     * X509 V3 "Subject Key ID" extension OID.
     */
    public static final String X509_V3_SUBJECT_KEY_ID_OID = "2.5.29.14";
    
    /**
     * X509 V3 "Key Usage" extension OID.
     */
    public static final String X509_V3_KEY_USAGE_OID = "2.5.29.15";
    
    /**
     * X509 V3 "Extended Key Usage" extension OID.
     */
    public static final String X509_V3_EXTENDED_KEY_USAGE_OID = "2.5.29.37";
    
    /**
     * CertificateRequest type for use with PEM files.
     */
    public static final String PEM_CERTIFICATE_REQUEST_TYPE = "CERTIFICATE REQUEST";
    
    /**
     * Default alias of the default public key pair.
     */
    public static final String DEFAULT_PKI_KEYPAIR_ALIAS = "encryption";
    
    /**
     * Default alias of the root CA of the default PKI.
     */
    public static final String DEFAULT_CA_ROOT_ALIAS = "ca";
    
    /**
     * PKCS 12 keystore format / type.
     */
    public static final String PKCS_12 = "pkcs12";
    
    /**
     * JKS keystore format / type.
     */
    public static final String JKS = "jks";
    
    /**
     * Map OIDs to public algorithm names.
     */
    private static final Map<String, String> oidToPublicKeyAlgorithm
        = GenericUtils.mapFromKeyValTuples(
                new Tuples.Tuple2<String, String>("1.2.840.10045.2.1", "EC"),
                new Tuples.Tuple2<String, String>("1.2.840.113549.1.1.1", "RSA"));

    /**
     * Enumerates the public algorithm name for a given OID.
     * 
     * @param oid the OID whose algorithm name to find
     * @return the public algorithm name of the given OID as long as it can be
     *         found - null otherwise
     */
    public static String publicKeyAlgorithm(String oid) {
        // Only the EC and RSA key OIDs are mapped; any other OID, or null, yields null. For
        // example, "1.2.840.10045.2.1" gives "EC".
        return oidToPublicKeyAlgorithm.get(oid);
    }
    
    /**
     * Certificates validation date.
     */
    public static Date CERTS_VALIDATION_REFERENCE_DATE = new Date();
    
    /**
     * Default date to start from when generating certificates.
     */
    public static Date CERTS_GENERATION_DEFAULT_START_DATE = new Date();
}
