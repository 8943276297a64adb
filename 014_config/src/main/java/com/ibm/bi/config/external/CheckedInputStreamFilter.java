package com.ibm.bi.config.external;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to filter the Inputstream of a ConfigurationProperties file on Cloud. When opened, the InputStreamFilter checks whether the header of the stream contains
 * a checksum. When a checksum exists, the checksum of the read content is checked against the checksum in the header when the end of the stream is reached
 * and upon closing the InputStreamFilter; if they differ, an exception is thrown.
 */
public class CheckedInputStreamFilter extends FilterInputStream {
	
	private static final Logger LOG = LoggerFactory.getLogger(CheckedInputStreamFilter.class);
	
	private static final int HDRSIZE = CheckedFileOutputStream.HDRSIZE;

	private CheckedInputStream dataStream;
	private InputStream readFrom;
	/**
	 * -1 marks an unchecksummed stream. Real CRC32 values lie in 0..4294967295, so they never
	 * equal it.
	 */
	private long checkSum;
	private byte[] headerBuffer = new byte[HDRSIZE];
	/**
	 * Number of bytes actually read into headerBuffer. It may be below HDRSIZE for short streams,
	 * and those bytes are replayed when no header is found.
	 */
	private int headerLen;
	
	/**
	 * Creates a CheckedInputStreamFilter
	 * @param upstream the InputStream to filter
	 * @throws IOException in case of an error reading the checksum header
	 */
	public CheckedInputStreamFilter(InputStream upstream) throws IOException {
		super(upstream);
		// Consumes up to HDRSIZE bytes before any caller read, so the CRC below covers only the
		// bytes after the header.
		checkSum = getChecksumFromHeader(upstream);
		if (checkSum!=-1) {
			dataStream = new CheckedInputStream(upstream, new CRC32());
			readFrom = dataStream;
		} else {
			// No header: the bytes already consumed are put back in front, so callers see the
			// stream unchanged.
			readFrom = new SequenceInputStream(new ByteArrayInputStream(headerBuffer,0,headerLen), upstream);
		}
	}
	
	/**
	 * read the first 128 bytes from the InputStream and parse as a crc32 header
	 * @param is InputStream
	 * @return the crc32 checksum from the header. -1 if the stream does not have a crc32-compatible header.
	 * @throws CheckedFileContentException if there is a problem with the header
	 */
	long getChecksumFromHeader(InputStream is) throws CheckedFileContentException {
		try {
			// IOUtils.read keeps reading until the buffer is full or the stream ends, so a short
			// count means the stream really ended.
			headerLen = IOUtils.read(is, headerBuffer);
			if (CheckedFileInputStream.startsWithCRC32Prefix(headerBuffer)) {
				// A prefix inside a short header is an error rather than a plain file, so content
				// cut off within its header is rejected.
				if (headerLen<HDRSIZE) {
					throw new CheckedFileContentException("crc32 header is truncated");
				}
				return CheckedFileInputStream.parseChecksum(headerBuffer);
			} else {
				LOG.debug("no crc32 prefix, assuming not checksummed");
				return -1;
			}
		} catch (NumberFormatException nfx) {
			throw new CheckedFileContentException("checksum header is invalid, does not parse as long");
		} catch (CheckedFileContentException cfcx) {
			// Rethrown unchanged because it is an IOException and would otherwise be rewrapped
			// below.
			throw cfcx;
		} catch (IOException iox) {
			LOG.debug("failed to read checksum header", iox);
			throw new CheckedFileContentException("failed to read checksum header");
		}
	}

	/**
	 * @see java.io.InputStream#read()
	 **/
	public int read() throws IOException {
		int res = readFrom.read();
		// The CRC is complete only at end of data, so a mismatch surfaces from the read that
		// reaches EOF.
		if (res==-1) {
			validate();
		}
		return res;
	}

	/**
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException {
		// Routed through the three-argument read so the EOF check applies here too.
		return read(b, 0, b.length);
	}

	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int res = readFrom.read(b, off, len);
		if (res==-1) {
			validate();
		}
		return res;
	}
	
	/**
	 * closes InputStream and validates checksum. Note that this will throw an exception if the stream has not been parsed completely.
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		// Upstream is closed before validating, so a checksum failure still leaves the stream
		// closed.
		readFrom.close();
		validate();
	}
	
	/**
	 * validate the checksum.
	 * @throws CheckedFileContentException if the checksum doesn't match the one in the header.
	 */
	private void validate() throws CheckedFileContentException {
		// The -1 test must come first because dataStream is null for unchecksummed streams.
		if (checkSum!=-1 && dataStream.getChecksum().getValue()!=checkSum) {
			throw new CheckedFileContentException("checksum error");
		}
	}

}
