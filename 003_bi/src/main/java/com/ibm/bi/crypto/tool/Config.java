/*
 * Holds the tool's static settings: keystore passwords, which can come from system properties, and
 * keystore and lock-file paths that the static block works out once at class load. The block first
 * makes sure install.dir is set, then reads the JKS keystore path from the crypto provider. From
 * that path it derives the PKCS12 keystore path, and from the PKCS12 path the lock-file path; it
 * also builds the JRE cacerts path from java.home.
 */
package com.ibm.bi.crypto.tool;

import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfiguration;
import com.ibm.bi.platform.commons.crypto.internal.utils.GenericUtils;

import java.io.File;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool configuration.
 */
public class Config
{

    public static final char[] CA_KEYSTORE_DEFAULT_PASSWORD =
        new String("NoPassWordSet").toCharArray();
    
    
    /** Default password for the JRE publisher keystore */
    public static final char[] CA_JRE_PUBLISHER_KEYSTORE_PASSWORD =
        GenericUtils.systemProperty("ca.jre.publisher.keystore.password")
                    .orElse(new String("changeit")).toCharArray();
    public static final char[] JRE_PUBLISHER_CERTS_PASSWORD =
        GenericUtils.systemProperty("jre.publisher.certs.password")
                    .orElse(new String("changeit")).toCharArray();
    private static final Logger LOGGER = LoggerFactory.getLogger(Config.class);
    
    /** Location of the CAM PKCS12 Keystore File */
    public static String PKCS12_CAM_KEYSTORE_FILE;

    /** Location of the CAM JKS Keystore file **/
    public static String JKS_CAM_KEYSTORE_FILE;

    /** Path to the JRE publisher cert file */
    public static String JRE_PUBLISHER_CERTS_FILE;
    
    /** The CAM keystore lock file location */
    public static String CAM_KEYSTORE_LOCK_FILE;

    static
    {

        // Runs only when install.dir is absent, and sets it before the keystore paths are read
        // below.
        if ( !GenericUtils.systemProperty("install.dir").isPresent() )
        {
            //Use the parent of the folder containing the code source
            String installDir = null;
            try {
                // Goes two levels up from the code location: for /opt/app/lib/tool.jar the parent
                // is /opt/app/lib and its parent /opt/app becomes install.dir.
                installDir = new File(Config.class
                .getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .toURI()
                .getPath())
                .getParentFile()
                .getParent();
            } catch (Exception e) {
                //Ignore
            }
            // Any failure above leaves installDir null, and "#" is stored instead.
            System.setProperty("install.dir",  Optional.ofNullable(installDir).orElse("#"));
        }

        LOGGER.info("The install.dir property is set to {}", GenericUtils.systemProperty("install.dir").orElse("#"));

        JKS_CAM_KEYSTORE_FILE= JCAMCryptoConfiguration.getProvider().getCamKeystoreFile();
        LOGGER.info("The JKS CAM Keystore location is {}", JKS_CAM_KEYSTORE_FILE);

        String jksCAMKeyStoreFile = JCAMCryptoConfiguration.getProvider().getCamKeystoreFile();
        try {
          // Strips everything from the last ".jks" on: "/x/cam.jks" gives "/x/cam". Without ".jks"
          // the index is -1, substring throws, and the catch keeps the path as it is; a null path
          // also ends in the catch.
          int jksExtensionIndex = jksCAMKeyStoreFile.lastIndexOf(".jks");
          PKCS12_CAM_KEYSTORE_FILE = jksCAMKeyStoreFile.substring(0, jksExtensionIndex);
        } catch (RuntimeException e) {
          PKCS12_CAM_KEYSTORE_FILE = jksCAMKeyStoreFile;
        }
        LOGGER.info("The PKCS12 CAM Keystore location is {}", PKCS12_CAM_KEYSTORE_FILE);
        String javaHomePath = System.getProperty("java.home");
        assert javaHomePath != null;
        // Method calls bind before +, so replace acts only on the literal suffix, and java.home is
        // kept as given.
        JRE_PUBLISHER_CERTS_FILE = javaHomePath + "/lib/security/cacerts".replace('/', File.separatorChar);
        LOGGER.info("The JRE publisher cert file location is {}", JRE_PUBLISHER_CERTS_FILE);
        // The lock file sits beside the PKCS12 keystore: "/x/cam" gives "/x/cam.lock".
        CAM_KEYSTORE_LOCK_FILE = PKCS12_CAM_KEYSTORE_FILE + ".lock";
        LOGGER.info("CAM keystore lock file location is {}", CAM_KEYSTORE_LOCK_FILE);
    }

}
