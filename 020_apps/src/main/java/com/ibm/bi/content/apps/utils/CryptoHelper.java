/*
 * Encrypts strings into Base64 text through a CAMFactory that every instance shares in one static
 * field. The factory is built lazily on first use, or supplied beforehand through setCamFactory,
 * which replaces whatever factory is held.
 */
package com.ibm.bi.content.apps.utils;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoHelper {
	private static final Logger logger = LoggerFactory.getLogger( CryptoHelper.class );
	
	private static volatile CAMFactory camFactory = null;
	
	public static void setCamFactory(CAMFactory test) {
		camFactory =  test;
	}

	/**
	 * Gets an instance of the CAM factory. 
	 * 
	 * @return the shared CAM factory
	 */
	private CAMFactory getCamFactory() {
		// Double-checked locking: the volatile field lets this unlocked check see a fully built
		// factory, and the second check inside the lock stops two threads from each building one.
		if ( camFactory==null ) {
			synchronized(CryptoHelper.class) {
				try {
					if ( camFactory==null ) {
						camFactory = new CAMFactory("CS-REST");
					}					
				} catch (CAMCryptoException e) {
					logger.error("Error initializing crypto library", e);
					throw new RestException(e);
				}
			}
		}
		return camFactory;
	}
	
	/**
	 * Encrypts the supplied string.
	 *
	 * @param data
	 * @return the base-64 encoded result as a string
	 */
	public String encryptString(String data) {
		try {
			EncryptingSession es = getCamFactory().createEncryptingSession();
			
			// A new encrypting session is made per call, and the input is encoded as UTF-8 before
			// encryption.
			byte[] encrypted = es.encryptData( data.getBytes("utf-8") );
		
			return Base64.getEncoder().encodeToString(encrypted);
		} catch (Exception e) {
			logger.error("Unable to encrypt data", e);
			throw new RestException( e );
		}
	}
}
