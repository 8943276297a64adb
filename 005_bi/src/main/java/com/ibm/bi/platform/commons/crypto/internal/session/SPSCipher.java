/*
 * Template for symmetric encryption under a system key. Subclasses supply the raw key bytes, the
 * way a SecretKeySpec is cut from them, the Cipher, and any framing added to or stripped from the
 * ciphertext. encryptData and decryptData each fetch the key, wipe the raw bytes, run the cipher
 * and apply or remove the framing. Key problems and cipher problems are reported under different
 * message keys.
 */
package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.messages.Message;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class SPSCipher 
{		
    public byte[] encryptData (byte[] textToEncrypt) throws CAMCryptoException
    {
    	byte[] result = null;
    	
    	//Initialiaze the key
    	byte[] keyBytes = null;
    	SecretKey key = null;
    	try
		{
	    	// Any exception while fetching the key or building the spec becomes syskey_gen_error,
	    	// which keeps key problems apart from encryption failures below.
	    	keyBytes = getSystemKey();
	    	key = createSecretKeySpec(keyBytes);
		}
    	catch (Exception ex)
    	{
    		throw new CAMCryptoException(ex, new Message(CamCryptoMessageKeys.syskey_gen_error));
    	}
    	finally
    	{
    		// The raw key bytes are zeroed in finally, whether or not building the spec succeeded,
    		// so that only the SecretKey is kept for the cipher.
    		if (keyBytes != null)
    		{
    			for (int i=0; i<keyBytes.length; i++)
    				keyBytes[i] = 0;
    		}
    	}
    	
    	//Perform the encryption
    	try
		{
	    	Cipher cipher = getCipher();
	    	cipher.init(Cipher.ENCRYPT_MODE, key);
	    	byte[] cipherText = cipher.doFinal(textToEncrypt);
	    	
	    	//Add extra data to the cipher text if needed
	    	result = addExtraData(cipherText);
		}
    	catch (Exception ex)
    	{
    		throw new CAMCryptoException(ex, new Message(CamCryptoMessageKeys.sys_prot_key_encrypt_failure));
    	}
    	
    	return result;
    }
    
    public byte[] decryptData (byte[] textToDecrypt) throws CAMCryptoException
    {
    	byte[] result = null;
    	
    	//Get the cipher text
    	byte[] cipherText = null;
    	//Initialiaze the key
    	byte[] keyBytes = null;
    	SecretKey key = null;
    	try
		{
    		//Remove extra data from cipher text if needed
    		cipherText = removeExtraData(textToDecrypt);
    		
	    	keyBytes = getSystemKey();
	    	key = createSecretKeySpec(keyBytes);
		}
    	catch (Exception ex)
    	{
    		throw new CAMCryptoException(ex, new Message(CamCryptoMessageKeys.syskey_gen_error));
    	}
    	finally
    	{
    		if (keyBytes != null)
    		{
    			for (int i=0; i<keyBytes.length; i++)
    				keyBytes[i] = 0;
    		}
    	}
    	
    	//Perform the decryption
    	try
		{
	    	Cipher cipher = getCipher();
	    	cipher.init(Cipher.DECRYPT_MODE, key);
	    	// Errors here, such as a ciphertext that does not match the key, surface as
	    	// sys_prot_key_decrypt_failure with the original exception as the cause.
	    	result = cipher.doFinal(cipherText);
		}
    	catch (Exception ex)
    	{
    		throw new CAMCryptoException(ex, new Message(CamCryptoMessageKeys.sys_prot_key_decrypt_failure));
    	}
    	
    	return result;
    }
    
    abstract protected SecretKeySpec createSecretKeySpec(byte[] keyBytes);
    abstract protected Cipher getCipher() throws Exception;
    abstract protected byte[] getSystemKey() throws Exception;
    abstract public int getType();
    abstract protected byte[] addExtraData(byte[] cipherText) throws CAMCryptoException;
    abstract protected byte[] removeExtraData(byte[] textToDecrypt) throws Exception;
}
