package com.ibm.bi.platform.commons.crypto.internal.utils;

/**
 * Abstract class that provides seams for centralized management of cryptographic parameters
 * specific to a particular standard (FIPS, NIST, etc).
 *
 */
public abstract class CryptoParams {
    
    /**
     * Default implementation of crypto-params, based on NIST.
     */
    private static final CryptoParams defaultImpl = new NISTCryptoParams();
    
    /**
     * Implementation registered for use in place of the default one.
     */
    private static CryptoParams registeredImpl = null;
    
    /**
     * Obtain instance of the crypto params.  Only one is allowed at a given time.
     * @return CryptoParams
     */
    public static CryptoParams getInstance() {
        // A registered implementation always wins over the NIST default; while none is registered,
        // or after null is registered, the default is returned.
        return (registeredImpl != null) ? registeredImpl : defaultImpl;
    }
    
    /**
     * Sets the supplied algorithm as the algorithm-parameters manager that must be used instead of
     * the default one.
     * 
     * @param impl the alternative algorithm-parameters manager to use
     * @return a reference to the supplied algorithm-parameters manager.
     */
    public static CryptoParams setInstance(CryptoParams impl) {
        // Returns its argument for chaining. Passing null clears the registration, so getInstance
        // falls back to the default.
        return (registeredImpl = impl);
    }
    
    /**
     * Gets the standard name of the signature algorithm to use with a given crypto algorithm to
     * sign data with.
     * 
     * @param algorithmName
     *            the algorithm of which to use an associated signature algorithm
     * @return the name of the associated signature algorithm
     */
    public abstract String signatureAlgorithm(String algorithmName);
    
    /**
     * Gets the minimal acceptable key length of the crypto algorithm specified by its standard name.
     * 
     * @param algorithmName
     *            the algorithm of which to find the appropriate minimum key length
     * @return the minimum acceptable key length of the specified algorithm
     */
    public abstract int minKeyLength(String algorithmName);
    
    /**
     * Gets the key length to use for the crypto algorithm specified by its standard name.
     * 
     * @param algorithmName
     *            the algorithm of which to find the key length
     * @return the key length to use for the specified algorithm
     */
    public abstract int keyLength(String algorithmName);    
}
