/*
 * Encrypts and decrypts text with a JCAMCrypto EncryptingSession and carries it as Base64 strings.
 * Strings become UTF-8 bytes, are encrypted, then Base64-encoded; decryption runs those steps in
 * reverse. A session given to setES is used for every later call; otherwise a session is requested
 * from JCAMCrypto each time.
 */
package com.ibm.bi.config.util;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.crypto.internal.session.EncryptingSession;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AAAUtils {

    private static final Logger LOG = LoggerFactory.getLogger( AAAUtils.class );

    public static final String CREDENTIAL = "credential";
    public static final String USERNAME   = "username";
    public static final String PASSWORD   = "password";
    /**
     * Shared by all callers; null until setES is called, and getEncryptingSession never writes to
     * it.
     */
    private static EncryptingSession es = null;
     
    public static void setES(EncryptingSession _es){
        es = _es;
    }
    public static String encryptString( String data ) {
        try{
            return encryptBytes( data.getBytes("utf-8") );
        }
        catch(Exception e){
            LOG.error("Unable to encrypt data, exception occurred:", e);
            // Any failure is logged and rethrown unchecked, so callers need not handle
            // CAMCryptoException.
            throw new RuntimeException("Unable to encrypt data.", e);
        }
    }

    

    public static String encryptBytes( byte[] bytes )
            throws CAMCryptoException {

        EncryptingSession es = getEncryptingSession();
        byte[] encrypted = es.encryptData( bytes );
        return Base64.getEncoder().encodeToString(encrypted);
    }

    protected static EncryptingSession getEncryptingSession()
            throws CAMCryptoException {
        if (es!=null)
                return es;

        // The session created here is not stored, so each call without setES asks JCAMCrypto
        // again.
        return JCAMCrypto.createEncryptingSession(  );

    }

    public static String decryptString( String data ) {
        // Base64 decoding happens outside decryptBytes' try block, so malformed input fails with
        // the decoder's IllegalArgumentException and is not logged.
        return decryptBytes(Base64.getDecoder().decode( data ));
    }

    public static String decryptBytes( byte[] encrypted ) {
        try {
            EncryptingSession es = getEncryptingSession();
            byte[] decrypted = es.decryptData( encrypted );
            return new String(decrypted, "utf-8");
        }
        catch(Exception e) {
            LOG.error("Unable to decrypt data", e );
            throw new RuntimeException(e);
        }
    }

   

}
