package com.ibm.bi.platform.commons.crypto.internal.key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Base class for the platform-specific providers of host-derived byte buffers.
 */
public abstract class CryptoByteBuffer {

    /**
     * @return the implementation for the current operating system
     */
    public static CryptoByteBuffer getInstance() {
        final CryptoByteBuffer cbb;

        // Matches substrings of the lowercased os.name in this order. For example, "Mac OS X"
        // contains "mac" and gets the Linux implementation. Names that match nothing throw.
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("windows")) {
            cbb = new WinCryptoByteBuffer();
        } else if (os.contains("linux")) {
            cbb = new LinuxCryptoByteBuffer();
        } else if (os.contains("aix") ||
                   os.contains("390")) {
            cbb = new AixMvsCryptoByteBuffer();
        } else if (os.contains("sunos")) {
            cbb = new SolarisCryptoByteBuffer();
        } else if (os.contains("mac")) {
            cbb = new LinuxCryptoByteBuffer();
        } else {
            throw new RuntimeException("CBB:getInstance: unsupported platform");
        }
        return cbb;
    }

    /**
     * Gets the byte buffer. The content and size is not specified and could vary
     * across platforms. This default implementation returns null. Subclasses
     * should override to produce a non-null value.
     *
     * @return the byte buffer
     */
    public byte[] getByteBuffer() {
        return null;
    }

    /**
     * Gets the byte buffer2. The specifications from the requesting item are:
     * A file system persistent string of unknown size
     *
     * @param byteBuffer2Size
     *            size of the buffer
     * @return the byte buffer
     */
    public abstract byte[] getByteBuffer2(final int byteBuffer2Size);

    /**
     * Gets the byte buffer3. The specifications from the requesting item are:
     * A file system persistent string of unknown size
     *
     * @param byteBuffer3Size
     *            size of the buffer
     * @return the byte buffer
     */
    public abstract byte[] getByteBuffer3(final int byteBuffer3Size);

    /**
     * A utility for running a command.
     *
     * @param command the command list
     * @return a reader over the standard output of the started command
     */
    protected static BufferedReader executeSystemCommand(final List<String> command) {

        // Only standard output is returned, decoded with the platform default charset. Standard
        // error and the exit status are not read.
        BufferedReader reader = null;
        try {
            Process process = new ProcessBuilder(command).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        }
        catch(IOException ie) {
            // A command that cannot be started, for example one not on the path, is reported as
            // RuntimeException.
            throw new RuntimeException("executeSystemCommand: IO exception when running command " + command.get(0), ie);
        }
        return reader;
    }

    /**
     * this is the function to execute a system command and return the first non-empty
     *    output line with all whitespace removed.  this can be used by
     *    subclasses to execute system commands.
     *
     * @param command the command list
     * @return return the results of the command or null
     */
    protected static String executeAndGetCommandOutput(final List<String> command) {
        // Returns null when the output has no non-whitespace line. For example, output " Linux \n"
        // yields "Linux". Closing the reader also closes the process's output stream.
        String cmd = null;
        try(BufferedReader bufReader = executeSystemCommand(command)) {
            String aLine;
            while ((aLine = bufReader.readLine()) != null) {
              // Whitespace inside the line is removed as well, so "a b" becomes "ab".
              String cmd_lineX = aLine.replaceAll("\\s", "");
              if (cmd_lineX.length() > 0) {
                cmd = cmd_lineX;
                break;
              }
            }
        }
        catch(IOException ie) {
            throw new RuntimeException("executeAndGetCommandOutput: IO exception when running command " + command.get(0), ie);
        }
        return cmd;
    }
}
