/*
 * Packs ciphertext from an SPSCipher into a binary token and reads it back. The token is seven
 * zero bytes, a one-byte version of 1, and the cipher type as a four-byte little-endian int. Then
 * comes the ciphertext as a four-byte length plus its bytes, so n ciphertext bytes give a token of
 * 16 + n bytes. encryptData returns the raw token, while decryptData takes its Base64 form, reads
 * the type and builds the matching SPSCipher to decrypt the payload.
 */
package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.internal.utils.IJVMEnvironment;
import com.ibm.bi.platform.commons.messages.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemKeyCryptoSession extends Token
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemKeyCryptoSession.class);
    
    //Version Information
    private static final int VERSION_1 = 1; 
    
    // Token constants
    private static final byte PREAMBLE[] = {0, 0, 0, 0, 0, 0, 0};

    /**
     * Stays -1 until readToken fills it, and no case in decryptData matches -1.
     */
    private int type;
    private byte[] data;

    /**
     * Constructor 
     */
    private SystemKeyCryptoSession()
    {
        this.type = -1; 
        this.data = null;
    }

    /**
     * Constructor 
     */
    private SystemKeyCryptoSession(int theType, byte[] theData)
    {   
        this.data = theData;
        this.type = theType;
    }

    public static byte[] decryptData(byte[] theData, IJVMEnvironment jvmEnv) throws CAMCryptoException
    {
    	// The input is decoded from Base64 before parsing, so it must be the Base64 text of a
    	// token, not the raw bytes returned by encryptData.
    	theData = Base64.decodeBase64(theData);
    	
        // Trace output is built only when trace logging is on, which avoids encoding the bytes for
        // nothing.
        if (LOGGER.isTraceEnabled())
        	outputCipherText(theData);
        
        //Create the token from the data
        SystemKeyCryptoSession token = new SystemKeyCryptoSession();
        token.readToken(theData);        
        if (LOGGER.isTraceEnabled())
        	outputKey(token.data);
        
        //Create the correct cipher system from the token
        SPSCipher spsCipher = null;
        // Type 2 maps to SPSCipherDESwParity, 3 to SPSCipherAES and 4 to SPSCipherAESjava. Any
        // other value, such as one from a corrupted token, fails with
        // sys_prot_key_decrypt_failure.
        switch (token.type)
		{
    		case 2:
    			spsCipher = new SPSCipherDESwParity(jvmEnv);
    			break;
    		case SPSCipherAES.TYPE:
    			spsCipher = new SPSCipherAES(jvmEnv);
    			break;
    		case SPSCipherAESjava.TYPE:
    			spsCipher = new SPSCipherAESjava(jvmEnv);
    			break;
    		default:
                throw new CAMCryptoException(new Message(CamCryptoMessageKeys.sys_prot_key_decrypt_failure));
		}
        
        // A new cipher instance is used each time. For type 4 its seed comes from the first four
        // bytes of this payload.
        return spsCipher.decryptData(token.data);
    }
    
    private static void outputKey (byte[] key)
    {
        byte encodedString[] = Base64.encodeBase64(key);
        String identifier = new String("Java SystemProtectionSessionTokenV1.decryptData Base64 encoded Raw Key:"
                + Arrays.toString(encodedString));
        LOGGER.trace(identifier);
    }
    
    private static void outputCipherText (byte[] cipherText)
    {
        byte encodedString[] = Base64.encodeBase64(cipherText);
        String identifier = new String("Java SystemProtectionSessionTokenV1.GetRawKey Base64 encoded Cipher Text:"
                + Arrays.toString(encodedString));
        LOGGER.trace(identifier);
    }
    
    public static byte[] encryptData(byte[] theData, SPSCipher spsCipher) throws CAMCryptoException
    {
    	byte[] ciphertext = spsCipher.encryptData(theData);
    	// The cipher's own getType is stored, so decryptData can later choose the same class to
    	// decrypt.
    	SystemKeyCryptoSession token = new SystemKeyCryptoSession(spsCipher.getType(), ciphertext);
        return token.writeToken();
    }

    @Override
    public void readToken(ByteArrayInputStream in) throws CAMCryptoException
    {
        byte[] preamble = new byte[PREAMBLE.length];
        // A short read, including -1 on an empty stream, or any non-zero preamble byte rejects the
        // input.
        int len = in.read(preamble, 0, preamble.length);
        if (len == preamble.length && Arrays.equals(PREAMBLE, preamble)) 
        {
            // readVersion returns -1 at the end of the stream, and that fails the version check as
            // well.
            int version = readVersion(in);
            if (version == VERSION_1) 
            {
                this.type = readInt(in);
                data = readByteArray(in);                
            }
            else
            {
                throw new CAMCryptoException(new Message(CamCryptoMessageKeys.sys_prot_key_decrypt_failure));
            }
        }
        else
        {
            throw new CAMCryptoException(new Message(CamCryptoMessageKeys.sys_prot_key_decrypt_failure));
        }
    }

    @Override
    public void writeToken(ByteArrayOutputStream out) throws CAMCryptoException
    {
        // Fields are written in exactly the order readToken reads them, with nothing marking the
        // boundaries between them.
        out.write(PREAMBLE, 0, PREAMBLE.length);
        writeVersion(out, VERSION_1);
        writeInt(out, this.type);
        writeByteArray(out, this.data);
    }
}
