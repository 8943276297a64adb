/*
 * AES form of SPSCipher with no framing: ciphertext passes through unchanged, and the key bytes
 * come from CAMByteBuffer.getByteBuffer3(0).
 */
package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.internal.key.CAMByteBuffer;
import com.ibm.bi.platform.commons.crypto.internal.utils.IJVMEnvironment;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SPSCipherAES extends SPSCipher {

	/**
	 * SystemKeyCryptoSession.encryptData writes this into the token's type field, and decryptData
	 * matches it to choose this class.
	 */
	public static final int TYPE = 3;

    //Variables for setting up the SecretKeySpec
    private final IJVMEnvironment jvmEnv; 
    
  
    //Public constructor
    public SPSCipherAES (IJVMEnvironment theJvmEnv)
    {
    	jvmEnv = theJvmEnv;
    }
    
    //SPSCipher implementation
    @Override
	protected SecretKeySpec createSecretKeySpec(byte[] keyBytes) 
	{
	    // Only the first 16 bytes become the key, which makes a 128-bit AES key. SecretKeySpec
	    // throws IllegalArgumentException if the array is shorter than 16.
	    return new SecretKeySpec(keyBytes, 0, 16, "AES");
    }

	@Override
	protected Cipher getCipher() throws Exception 
	{
		// "AES" with no mode or padding leaves both to the defaults of the provider given by
		// jvmEnv.
		return Cipher.getInstance("AES", jvmEnv.getJCEProvider());
	}

    @Override
    protected byte[] getSystemKey() 
    {
           CAMByteBuffer camBuff = new CAMByteBuffer();
           return camBuff.getByteBuffer3(0);
    }    

    @Override
    public int getType() 
    {
        return TYPE;
    }

	@Override
	protected byte[] addExtraData(byte[] cipherText) 
	{
		//Nothing to do here for this cipher
		return cipherText;
	}

	@Override
	protected byte[] removeExtraData(byte[] textToDecrypt) 
	{
		//Nothing to do here for this cipher
		return textToDecrypt;
	}
}
