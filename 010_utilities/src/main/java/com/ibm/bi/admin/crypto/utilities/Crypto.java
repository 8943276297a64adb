/*
 * Encrypts and decrypts strings through one lazily created CAM factory shared by every instance.
 * Text becomes UTF-8 bytes, which are encrypted and then Base64-encoded, and decryption reverses
 * those steps.
 */
package com.ibm.bi.admin.crypto.utilities;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Crypto {
    
    private static final Logger logger = LoggerFactory.getLogger(Crypto.class);
    
    /**
     * Created at most once and shared across instances; volatile so a thread that skips the lock
     * sees the factory only after its constructor has finished.
     */
    private static volatile CAMFactory camFactory = null;
    
    private CAMFactory getCamFactory() {
        if(camFactory==null){
            synchronized (Crypto.class) {
                try {
                    // Checked again inside the lock because another thread may have built the
                    // factory while this one waited; if construction throws, the field stays null
                    // and the next call retries.
                    if(camFactory==null){
                        camFactory = new CAMFactory("ADM-REST");
                        
                    }
                } catch (CAMCryptoException e) {
                    logger.error("Error initializing crypto library", e);
                    throw new RuntimeException(e);
                }
            }
        }      
        return camFactory;
    }
    
    
    /**
     * Any failure, including a NullPointerException from a null argument, is logged and rethrown
     * unchecked; the Base64 output is what decryptString expects.
     */
    public String encryptString(String data){
        try {
            EncryptingSession es = getCamFactory().createEncryptingSession();
            byte[] encrypted = es.encryptData(data.getBytes("utf-8"));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            logger.error("Unable to encrypt data", e);
            throw new RuntimeException(e);
        }
    }
       
    
    public String decryptString(String data){
        try{
            // Malformed Base64 throws IllegalArgumentException here, which the catch logs and
            // wraps like any crypto error.
            byte[] encrypted = Base64.getDecoder().decode(data);
            EncryptingSession es = getCamFactory().createEncryptingSession();
            byte[] decrypted = es.decryptData(encrypted);
            return new String(decrypted, "utf-8");
        }catch(Exception e){
            logger.error("Unable to decrypt data", e);
            throw new RuntimeException(e);
        }
    }
}
