/*
 * Counts bytes as they are read and aborts with an unchecked TooBigException as soon as the
 * running total would pass the limit; with a limit of 10, reads totalling 11 bytes fail.
 */
package com.ibm.bi.content.echocache;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

public class SizeLimitedInputStreamFilter extends CountingInputStream {
	private final long sizeLimit;

	public SizeLimitedInputStreamFilter(long sizeLimit, InputStream in) {
		super(in);
		this.sizeLimit = sizeLimit;
	}

	@Override
	protected synchronized void afterRead(int n) throws IOException {
		if (getByteCount() + n > sizeLimit) {
			throw new TooBigException(sizeLimit);
		}
		super.afterRead(n);
	}

	static class TooBigException extends RuntimeException {
		public TooBigException(long size) {
			super("input exceeds size limit: " + size);
		}
	}
}
