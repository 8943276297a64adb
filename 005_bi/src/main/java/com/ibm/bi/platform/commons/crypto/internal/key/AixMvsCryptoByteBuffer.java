package com.ibm.bi.platform.commons.crypto.internal.key;

import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Chosen when os.name contains "aix" or "390". Both buffers are built from uname system and
 * machine output only.
 */
public class AixMvsCryptoByteBuffer extends UnixCryptoByteBuffer {

    /**
     * The returned buffer contains an MD5 hash of the system name.
     *
     * @param size
     *            the size of the returned buffer (not used)
     * @return a buffer populated with the computed content
     */
    @Override
	public byte[] getByteBuffer2(final int size) {
		byte[] result = null;
	      final String computerInfo = getSysname();
	         try
	         {
                 MessageDigest md = JcaFactory.getInstance(MessageDigest.class, "MD5");
	        	 // getBytes uses the platform default charset. If uname printed nothing,
	        	 // computerInfo is null and this throws NullPointerException.
	        	 result = md.digest(computerInfo.getBytes());
	         }
	         catch(JcaFactory.CouldNotGetInstanceException ne)
	         {
	            throw new RuntimeException("getByteBuffer2: Cannot find MD5 message digest", ne);
	         }
	         return result;
    }

    /**
     * The returned buffer contains the start of a SHA-256 hash of the machine type and system name.
     *
     * @param size
     *            the size of the returned buffer (not used)
     * @return a buffer populated with the computed content
     */
    @Override
	public byte[] getByteBuffer3(final int size) {
		byte[] result = null;
	      // A null part is concatenated as the text "null" rather than failing.
	      final String computerInfo = getMachine() + getSysname();
	      try
	      {
              MessageDigest md = JcaFactory.getInstance(MessageDigest.class, "SHA-256");
	          result = md.digest(computerInfo.getBytes());
	      }
          catch(JcaFactory.CouldNotGetInstanceException ne)
          {
	           throw new RuntimeException("getByteBuffer3: Cannot find SHA-256 message digest", ne);
          }
         
	      // SHA-256 gives 32 bytes, and only the first 16 are kept, the same length as the MD5
	      // result in getByteBuffer2.
	      return Arrays.copyOfRange(result, 0, 16);
    }

}
