package com.ibm.bi.platform.commons.crypto.internal.key;

import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/**
 * This class is the one used for solaris based platforms.
 *
 */
public class SolarisCryptoByteBuffer extends UnixCryptoByteBuffer {

    /**
     * The returned buffer contains an MD5 hash of this hardware serial number.
     *
     * @param size
     *            the size of the returned buffer (not used)
     * @return a buffer populated with the computed content
     */
    @Override
    public byte[] getByteBuffer2(final int size) {
        byte[] result = null;
        // Output of hostid, converted to decimal text.
        final String computerInfo = getHwSerial();
        try {
            MessageDigest md = JcaFactory.getInstance(MessageDigest.class, "MD5");
            result = md.digest(computerInfo.getBytes());
        } catch (JcaFactory.CouldNotGetInstanceException ne) {
            throw new RuntimeException("getByteBuffer2: Cannot find MD5 message digest", ne);
        }
        return result;
    }

    /**
     * The returned buffer contains the start of a SHA-256 hash of the system name, node name, and host ID.
     *
     * @param size
     *            the size of the returned buffer (not used)
     * @return a buffer populated with the computed content
     */
    @Override
    public byte[] getByteBuffer3(final int size) {
        byte[] result = null;
        // Joined without separators, and the host ID part is decimal rather than hex.
        final String computerInfo = UnixCryptoByteBuffer.getSysname() + UnixCryptoByteBuffer.getNodename() + getHwSerial();
        try {
            MessageDigest md = JcaFactory.getInstance(MessageDigest.class, "SHA-256");
            result = md.digest(computerInfo.getBytes());
        } catch (JcaFactory.CouldNotGetInstanceException ne) {
            throw new RuntimeException("getByteBuffer3: Cannot find SHA-256 message digest", ne);
        }
        return Arrays.copyOfRange(result, 0, 16);
    }

    private static String getHwSerial() {
        /*
         * For Solaris, the equivalent of 'hardware serial' is 'host ID'.
         */
        final List<String> command = Arrays.asList("hostid");
        String hostIdAsHex = executeAndGetCommandOutput(command);
        // hostid prints hex, and it is converted before hashing. For example, "1a" becomes "26".
        // Null or empty output, non-hex text, or a value above Long.MAX_VALUE throws
        // NumberFormatException.
        return convertHexStringToDecString(hostIdAsHex);
    }

    private static String convertHexStringToDecString(final String hostIdAsHex) {
        long hostId = Long.parseLong(hostIdAsHex, 16);
        return Long.toString(hostId);
    }

}
