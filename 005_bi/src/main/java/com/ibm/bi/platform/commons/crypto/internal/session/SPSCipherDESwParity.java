package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.internal.key.CAMByteBuffer;
import com.ibm.bi.platform.commons.crypto.internal.utils.IJVMEnvironment;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SPSCipherDESwParity extends SPSCipher {

	public static final int TYPE = 2;

    //Variables for setting up the SecretKeySpec
    private final IJVMEnvironment jvmEnv; 
    
    //Public constructor
    public SPSCipherDESwParity (IJVMEnvironment theJvmEnv)
    {
    	jvmEnv = theJvmEnv;
    }
    
    //SPSCipher implementation
    /**
     * Uses the first 8 bytes of the system key, each set to odd parity in its lowest bit.
     */
    @Override
	protected SecretKeySpec createSecretKeySpec(byte[] keyBytes) 
	{
    	byte[] desKey = new byte[8];
    	for (int i = 0; i < desKey.length; i++)
    	{
    		int b = keyBytes[i] & 0xFE;
    		desKey[i] = (byte)(b | ((Integer.bitCount(b) & 1) == 0 ? 1 : 0));
    	}
	    return new SecretKeySpec(desKey, "DES");
    }

	@Override
	protected Cipher getCipher() throws Exception 
	{
		return Cipher.getInstance("DES", jvmEnv.getJCEProvider());
	}

    @Override
    protected byte[] getSystemKey() 
    {
           CAMByteBuffer camBuff = new CAMByteBuffer();
           return camBuff.getByteBuffer2(0);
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
