package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for selecting TLS Cipher suites to work with for a particular SSLContext implementation.
 */
public class CipherSuiteManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CipherSuiteManager.class);
    
    // Singleton member (initialize object)
    private static volatile CipherSuiteManager csmgr = null;
    
    // Singleton member (initialize/class lock)
    private static Object csmgrLock = new Object();
    
    /**
     * Keys are the cipher-suite names the configuration uses; values are the JVM names for each.
     * Where a suite has both an SSL_ and a TLS_ spelling, both are listed, so whichever one the
     * provider reports survives the intersection.
     */
    private Map<String, List<String>> internalToJvmSuiteNames = null;

    /**
     * Get a reference to the CipherSuiteManager singleton.
     * @return  A reference to the CipherSuiteManager singleton
     */
    public static CipherSuiteManager getInstance() {
        // The instance is created on first use and the check is repeated under the lock, so
        // concurrent first calls create only one.
        if (csmgr == null) {
            synchronized (csmgrLock) {
                if (csmgr == null) {
                    csmgr = new CipherSuiteManager();
                }
            }
        }        
        return csmgr;
    }
    
    /**
     * Initialize the CipherSuiteManager. This constructor is private so that the singleton
     * can be returned through the static <code>getInstance()</code> method.
     */
    private CipherSuiteManager() {
        internalToJvmSuiteNames = new HashMap<String, List<String>>();
        
        // Map internal representation of a cipher suite to what used by the JVM
        internalToJvmSuiteNames.put("RSA-RSA-AES(256)CBC-SHA", Arrays.asList("SSL_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA"));
        internalToJvmSuiteNames.put("RSA-RSA-AES(256)CBC-SHA256", Arrays.asList("SSL_RSA_WITH_AES_256_CBC_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256"));
        internalToJvmSuiteNames.put("RSA-RSA-AES(256)GCM-SHA384", Arrays.asList("TLS_RSA_WITH_AES_256_GCM_SHA384"));

        internalToJvmSuiteNames.put("RSA-RSA-AES(128)CBC-SHA", Arrays.asList("SSL_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA"));
        internalToJvmSuiteNames.put("RSA-RSA-AES(128)CBC-SHA256", Arrays.asList("SSL_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA256"));
        internalToJvmSuiteNames.put("RSA-RSA-AES(128)GCM-SHA256", Arrays.asList("SSL_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_GCM_SHA256"));
        
        internalToJvmSuiteNames.put("ECDHE-ECDSA-AES(128)CBC-SHA", Arrays.asList("SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA"));
        internalToJvmSuiteNames.put("ECDHE-ECDSA-AES(128)CBC-SHA256", Arrays.asList("SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256"));
        internalToJvmSuiteNames.put("ECDHE-ECDSA-AES(128)GCM-SHA256", Arrays.asList("SSL_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"));

        internalToJvmSuiteNames.put("ECDHE-ECDSA-AES(256)CBC-SHA", Arrays.asList("SSL_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA"));
        internalToJvmSuiteNames.put("ECDHE-ECDSA-AES(256)CBC-SHA384", Arrays.asList("SSL_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384"));
        internalToJvmSuiteNames.put("ECDHE-ECDSA-AES(256)GCM-SHA384", Arrays.asList("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384"));

        internalToJvmSuiteNames.put("ECDHE-RSA-AES(128)CBC-SHA", Arrays.asList("SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"));
        internalToJvmSuiteNames.put("ECDHE-RSA-AES(128)CBC-SHA256", Arrays.asList("SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"));
        internalToJvmSuiteNames.put("ECDHE-RSA-AES(128)GCM-SHA256", Arrays.asList("SSL_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));

        internalToJvmSuiteNames.put("ECDHE-RSA-AES(256)CBC-SHA", Arrays.asList("SSL_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"));
        internalToJvmSuiteNames.put("ECDHE-RSA-AES(256)CBC-SHA384", Arrays.asList("SSL_ECDHE_RSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384"));
        internalToJvmSuiteNames.put("ECDHE-RSA-AES(256)GCM-SHA384", Arrays.asList("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"));
    }
    
    /**
     * Get a list of cipher suite names for the <code>SSLContext</code> implementation.
     * The list may vary based on settings in the configuration.
     * @param sslContext The implementation for which to get the cipher suite names.
     * @return list of cipher suite names.
     */
    public String[] getCipherSuites(SSLContext sslContext) {
        String[] cipherSuites = null;

        String[] supportedCipherSuites = getSupportedCipherSuites(sslContext);
        
        // Get the cipher suites for the desired security level (if any)
        String[] desiredCipherSuites = getDesiredCipherSuites();
        // With no configured suites, every suite the context supports is returned.
        if (desiredCipherSuites != null) {
            cipherSuites = getEffectiveCipherSuites(supportedCipherSuites, desiredCipherSuites);
        } else {
            cipherSuites = supportedCipherSuites;
        }
        
        return cipherSuites;
    }
    
    /**
     * Queries the configuration for the list of cipher suites to use.
     * @return  A list of cipher suites to use; null if no desired cipher suites are specified.
     */
    private String[] getDesiredCipherSuites() {
        String[] desiredCipherSuites = null;
        
        // Get desired Cipher suites from the configuration, comma separated
        String cfgCipherSuites = 
                JCAMCryptoConfiguration.getProvider().getNorbeviaCryptoCiphersuite();
        if (cfgCipherSuites != null) {
            // Entries are not trimmed, so "A, B" yields "A" and " B", and " B" matches no key.
            desiredCipherSuites = cfgCipherSuites.split(",");
        }

        // Return the desired cipher suites, null if none are requested.
        return desiredCipherSuites;
    }

    /**
     * Obtain effective cipher suites list from desired list and supported list.
     * @param supportedCipherSuites The cipher suites supported by the JVM.
     * @param desiredCipherSuites   The cipher suites desired by the application configuration.
     * @return effective list of supported and desired cipher suites.
     */
    private String[] getEffectiveCipherSuites(String[] supportedCipherSuites, String[] desiredCipherSuites) {
        
        // Get the cipher suites supported by the JVM and those specified by 
        // the security configuration, and intersect them.
        List<String> cipherSuiteList = new ArrayList<String>();
        
        for (String aCipherSuite : desiredCipherSuites) {
            // Empty entries, as in "A,,B", are skipped.
            if ((aCipherSuite != null) && (aCipherSuite.length() > 0)) {
                // Configured names not in the map are ignored silently.
                List<String> extJvmCipherSuiteNames = internalToJvmSuiteNames.get(aCipherSuite);
                if (extJvmCipherSuiteNames != null) {
                    cipherSuiteList.addAll(extJvmCipherSuiteNames);
                }
            }
            
            // Intersect so that we only use cipher suites supported by the JVM.
            cipherSuiteList.retainAll(Arrays.asList(supportedCipherSuites));
        }
        
        // Prepare a list of the supported and desired cipher suites
        boolean useConfidentiality = JCAMCryptoConfiguration.getProvider().getSSLConfidentiality();
        if (!useConfidentiality) {
            // Without confidentiality, add "no encryption" cipher suites to the list.
            cipherSuiteList.add("SSL_RSA_WITH_NULL_SHA");
            cipherSuiteList.add("SSL_RSA_WITH_NULL_MD5");
        }
        
        // May be empty when no configured suite is both known and supported.
        return cipherSuiteList.toArray(new String[cipherSuiteList.size()]);
    }

    /**
     * Extract list of supported cipher suites for an SSLContext
     * @param sslContext The context for which to build the list
     * @return  The list of currently supported ciphers.
     */
    private String[] getSupportedCipherSuites(SSLContext sslContext) {
        // Supported, not enabled, suites: the full set the provider can offer.
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }
    
}
