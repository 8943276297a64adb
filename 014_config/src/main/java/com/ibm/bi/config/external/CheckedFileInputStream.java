package com.ibm.bi.config.external;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Utility Class to read from a Configuration File, where the CRC32 checksum is stored in the fixed-size header of the file.
 * When opened, CheckedFileInputStream determines whether the checksum of the file content matches the checksum in the header. This assures
 * that the file is not in the process of being updated while reading it.
 */
public class CheckedFileInputStream extends InputStream {
	
	private static final Logger LOG = LoggerFactory.getLogger(CheckedFileInputStream.class);
	private static final int HDRSIZE = CheckedFileOutputStream.HDRSIZE;

	private RandomAccessFile raf;

	/**
	 * Create a CheckedFileInputStream for reading from a file.
	 * @param file file to read from.
	 * @throws IOException if there is something wrong with the file or the checksum does not match.
	 */
	public CheckedFileInputStream(File file) throws IOException {
		// A new RandomAccessFile starts at offset 0, which getChecksumFromHeader relies on to read
		// the header.
		raf = new RandomAccessFile(file, "r");
		boolean opened = false;
		try {
			// The header is read first because it starts at offset 0. getContentChecksum then seeks
			// past the header on its own.
			if (getChecksumFromHeader(raf)!=getContentChecksum(raf)) {
				throw new CheckedFileContentException("checksum of content does not match header");
			}
			// getContentChecksum leaves the pointer at end of file. This rewinds to the first content
			// byte so reads return content and never the header.
			raf.seek(HDRSIZE);
			opened = true;
		} finally {
			if (!opened) {
				try {
					raf.close();
				} catch (IOException iox) {
					LOG.debug("failed to close file", iox);
				}
			}
		}
	}
	
	/**
	 * read the first 128 bytes from the already opened file and parse as a crc32 header
	 * @param raf file to read from, expected to be positioned at the start of the file.
	 * @return the crc32 checksum from the header
	 * @throws CheckedFileContentException if there is a problem with the header
	 */
	long getChecksumFromHeader(RandomAccessFile raf) throws CheckedFileContentException {
		try {
			byte buffer[] = new byte[HDRSIZE];
			// One read may return fewer bytes than asked. Any short count, including -1 for an
			// empty file, is treated as a bad header.
			if (HDRSIZE!=raf.read(buffer)) {
				throw new CheckedFileContentException("failed to read entire checksum header");
			}
			if (!startsWithCRC32Prefix(buffer)) {
				throw new CheckedFileContentException("malformed checksum header: missing prefix");
			}
			return parseChecksum(buffer);
		} catch (NumberFormatException nfx) {
			throw new CheckedFileContentException("checksum header is invalid, does not parse as long");
		} catch (CheckedFileContentException cfcx) {
			throw cfcx;
		} catch (IOException iox) {
			LOG.debug("failed to read checksum header", iox);
			throw new CheckedFileContentException("failed to read checksum header");
		}
	}

	/**
	 * checks if the first bytes contain the crc32 prefix
	 * @param buffer - the bytes that should start with the crc32 prefix
	 * @return true iff the first bytes of the buffer contain the crc32 prefix
	 */
	static boolean startsWithCRC32Prefix(byte[] buffer) {
		byte CRCHDR[] = CheckedFileOutputStream.CRC32.getBytes();
		// subarray stops at the buffer length, so a buffer shorter than the prefix compares
		// unequal.
		return Arrays.equals(CRCHDR, ArrayUtils.subarray(buffer,0, CRCHDR.length));
	}

	/**
	 * extracts the crc32 checksum from the passed bytes
	 * @param buffer - must start with the crc32 prefix, contains the checksum in base-10 string.
	 * @return the bytes, minus the prefix, as a long 
	 */
	static long parseChecksum(byte[] buffer) {
		byte[] CRCHDR = CheckedFileOutputStream.CRC32.getBytes();
		// Example: "{crc32}42" followed by 119 spaces parses to 42. trim drops the padding, and an
		// empty or non-numeric remainder throws NumberFormatException.
		return Long.parseLong(new String(ArrayUtils.subarray(buffer, CRCHDR.length, HDRSIZE)).trim());
	}

	/**
	 * computes the crc32 checksum of the file content following the header
	 * @param raf open for reading, positioned after the header by this call and at the end of the file afterwards.
	 * @return computed crc32 checksum
	 * @throws IOException problem reading the file.
	 */
	long getContentChecksum(RandomAccessFile raf) throws IOException {
		raf.seek(HDRSIZE);
		// RandomAccessFile is not an InputStream, so this adapter feeds it to CheckedInputStream.
		// chkIn is never closed, so raf stays open for later reads.
		CheckedInputStream chkIn = new CheckedInputStream(
				new InputStream() {
					public int read() throws IOException {
						return raf.read();
					}
					public int read(byte[] b) throws IOException {
						return raf.read(b);
					}
					public int read(byte[] b,int off, int len) throws IOException {
						return raf.read(b, off, len);
					}
				}, new CRC32());
		// Draining into a null sink reads every byte after the header exactly once, which
		// completes the CRC.
		IOUtils.copy(chkIn, NullOutputStream.NULL_OUTPUT_STREAM);
		return chkIn.getChecksum().getValue();
	}

	/**
	 * @see java.io.RandomAccessFile#read()
	 */
	public int read() throws IOException {
		return raf.read();
	}

	/**
	 * @see java.io.RandomAccessFile#read(byte[])
	 */
	public int read(byte[] b) throws IOException {
		return raf.read(b);
	}

	/**
	 * @see java.io.RandomAccessFile#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		return raf.read(b, off, len);
	}

	/**
	 * close the file.
	 * @see java.io.RandomAccessFile#close()
	 */
	public void close() throws IOException {
		raf.close();
	}
	
	
}
