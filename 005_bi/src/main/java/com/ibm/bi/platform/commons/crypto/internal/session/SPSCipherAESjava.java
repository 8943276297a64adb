/*
 * AES form of SPSCipher whose key comes from a 32-bit seed. SKG expands the seed into 512 bytes
 * from a linear congruential sequence and hashes them with SHA-256, and createSecretKeySpec keeps
 * the first 16 bytes. To encrypt, the seed is drawn from the environment's SecureRandom and
 * prefixed to the ciphertext as four little-endian bytes. To decrypt, those bytes are stripped and
 * set as the seed before the key is rebuilt, so the same seed gives the same key.
 */
package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.internal.utils.IJVMEnvironment;
import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;
import com.ibm.bi.platform.commons.messages.Message;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SPSCipherAESjava extends SPSCipher {

	public static final int TYPE = 4;

    //Variables for setting up the SecretKeySpec
    private final IJVMEnvironment jvmEnv; 
    
    //Public constructor
    public SPSCipherAESjava (IJVMEnvironment theJvmEnv)
    {
    	jvmEnv = theJvmEnv;
    }
    
    //SPSCipher implementation
    @Override
	protected SecretKeySpec createSecretKeySpec(byte[] keyBytes) 
	{
	    return new SecretKeySpec(keyBytes, 0, 16, "AES");
    }

	@Override
	protected Cipher getCipher() throws Exception 
	{
		return Cipher.getInstance("AES", jvmEnv.getJCEProvider());
	}

    @Override
    protected byte[] getSystemKey() throws Exception
    {
           // The seed is whatever getSeed holds: the cached random value when encrypting, or the
           // value set by removeExtraData when decrypting.
           SKG systemKeyGenerator = new SKG(getSeed());
           return systemKeyGenerator.getHashedArray();
    }    

    @Override
    public int getType() 
    {
        return TYPE;
    }

	@Override
	protected byte[] addExtraData(byte[] cipherText) throws CAMCryptoException 
	{
		//Store the seed in 4 little-endian bytes
		byte[] extraData = new byte[4];
		// The same cached seed feeds getSystemKey, so the prefix matches the key used. Example:
		// seed 0x12345678 is stored as 78 56 34 12.
		extraData[0] = (byte)(getSeed() & 0xFF);
		extraData[1] = (byte)((getSeed() >> 8) & 0xFF);
		extraData[2] = (byte)((getSeed() >> 16) & 0xFF);
		extraData[3] = (byte)((getSeed() >> 24) & 0xFF);
		
		//Prepend the seed to the cipher text
		byte[] data = new byte[cipherText.length + extraData.length];
		System.arraycopy(extraData, 0, data, 0, extraData.length);
		System.arraycopy(cipherText, 0, data, extraData.length, cipherText.length);				
		
		return data;
	}

	@Override
	protected byte[] removeExtraData(byte[] textToDecrypt) throws Exception
	{
		// Need to remove the first 4 bytes and set as seed
		if (textToDecrypt.length <= 4)
			throw new CAMCryptoException(new Message(CamCryptoMessageKeys.syskey_gen_error));
		
		// Inputs of four bytes or fewer were rejected above, so at least one ciphertext byte
		// follows the seed.
		byte[] data = new byte[textToDecrypt.length-4];
		int seed = 0; 
		// The masks undo sign extension of Java bytes: byte 0x80 is -128, and shifting it would
		// set every higher bit without the mask. Reading 78 56 34 12 gives back 0x12345678.
		seed |= textToDecrypt[0] & 0xFF; 
		seed |= (textToDecrypt[1] << 8) & 0xFF00; 
		seed |= (textToDecrypt[2] << 16) & 0xFF0000;
		seed |= (textToDecrypt[3] << 24) & 0xFF000000;
		setSeed(seed);
		
		System.arraycopy(textToDecrypt, 4, data, 0, textToDecrypt.length-4);

		return data;
	}

	  
  //Getters and setters for seed
  private Integer seed = null;
  /**
   * Draws one random int the first time and caches it. Later encryptions with the same instance
   * share that seed and therefore the same key.
   */
  private int getSeed() throws CAMCryptoException 
  {
  		if (seed == null)
  		{
  				seed = jvmEnv.getSecureRandom().nextInt();
  		}
      return seed;
  }
  private void setSeed(int seed) 
  {
      this.seed = seed;
  }

    //System Key Generator
    static private class SKG
    {
		/**
		 * State of the sequence; each nextNumber replaces it with A * x + C.
		 */
		private int x;
		private final static int A = 1103515245; 
		private final static int C = 12345;
            
		SKG(int seed)
		{
            x = seed;
		}

        int nextNumber ()
        {
            // int arithmetic wraps modulo 2^32, so the whole sequence, and thus the key, is fixed
            // by the seed.
            x = A * x + C;
            return x;
        }
        
        byte[] getHashedArray() throws JcaFactory.CouldNotGetInstanceException 
        {
            // 128 ints of 4 bytes each make 512 bytes, and each int is written low byte first.
            byte[] bytes = new byte[sizeof_int * size_int];
            int count = 0;
            while (count < sizeof_int * size_int) 
            {           	         	
            	int nextInt = nextNumber();
            	for (int i = 0; i < sizeof_int && count < sizeof_int * size_int; i++, count++) 
            	{
            		bytes[count] = (byte)((nextInt >> 8 * i) & 0xFF);
            	}
            }

            MessageDigest md = JcaFactory.getInstance(MessageDigest.class, "SHA-256");
 
            // SHA-256 gives 32 bytes, of which createSecretKeySpec uses only the first 16.
            return md.digest(bytes);
        }
        
        final static private int sizeof_int = 4; // number of bytes in int
        final static private int size_int = 128; // number of int
    }
}
