package com.ibm.bi.config.external;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * A Utility Class to write to a Configuration File with a header containing a crc32 checksum. The header is always at the start of
 * the file and has the following format:<br/>
 * <code>
 * header = &#123;crc32&#125;&lt;checksum&gt;&lt;padding&gt; <br/>
 * checksum = base 10 number (long)
 * padding = spaces
 * </code>
 *<p/>
 * The length of header is fixed and the header is written on close(). For this a RandomAccessFile is used.
 */
public class CheckedFileOutputStream extends OutputStream {

	/** total length of checksum header */
	public static final int HDRSIZE = 128;
	
	/**
	 * Header prefix. Readers use its presence to tell checksummed files from plain ones.
	 */
	static final String CRC32 = "{crc32}";
	
	private RandomAccessFile raOut;
	private CheckedOutputStream chkOut;

	/**
	 * Create a CheckedFileOutputStream for writing to a file.
	 * @param file file to write to.
	 * @throws IOException if there is something wrong with the file.
	 */
	public CheckedFileOutputStream(File file) throws IOException {
			raOut = new RandomAccessFile(file, "rw");
			raOut.setLength(0L);
			// Content starts after the space reserved for the header. The header is filled in only
			// on close.
			raOut.seek(HDRSIZE);
			// The adapter does not override close(), so closing chkOut leaves raOut open for the
			// header write.
			chkOut = new CheckedOutputStream(
					new OutputStream() {
						public void write(int b) throws IOException {
							raOut.write(b);
						}}, new CRC32());
	}
	/**
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
			chkOut.write(b);
	}
	/**
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		chkOut.write(b);
	}
	/**
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		chkOut.write(b, off, len);
	}
	/**
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {
		chkOut.flush();
	}
	/**
	 * Closes the file and calculates the checksum of the written data. The checksum
	 * is then written to the file header and the RandomAccessFile is closed.
	 */
	public void close() throws IOException {
		// The header is written last. Until close completes, the header and content do not match,
		// and readers reject the file.
		chkOut.close();
		long sum = chkOut.getChecksum().getValue();
		raOut.seek(0L);
		raOut.write(makeHeader(sum));
		raOut.close();
	}
	/**
	 * Create the HEADER of the file with the given checksum.
	 * Note that the format is defined here.
	 * @param checksum the checksum to write to the header
	 * @return the byte array containing the header
	 */
	public static byte[] makeHeader(long checksum) {
		// Example: checksum 42 gives "{crc32}42" padded with 119 spaces to 128 bytes. A CRC32
		// value has at most 10 digits, so at most 17 characters precede the padding.
		return StringUtils.rightPad(CRC32+Long.toString(checksum),HDRSIZE).getBytes();
	}

	
	
	
}
