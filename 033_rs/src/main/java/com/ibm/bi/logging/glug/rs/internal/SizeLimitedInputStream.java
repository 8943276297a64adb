/*
 * Wraps an input stream so the Commons IO counting stream tallies the bytes read, and throws the
 * unchecked SizeLimitException as soon as that tally passes the configured limit.
 */
package com.ibm.bi.logging.glug.rs.internal;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

public class SizeLimitedInputStream extends CountingInputStream
{
	private final long sizeLimit;

	public static class SizeLimitException extends RuntimeException
	{
		private static final String MSG = "input stream exceeded byte limit of ";

		private long limit;

		SizeLimitException(long limit)
		{
			super();
			this.limit = limit;
		}

		@Override
		public String getMessage()
		{
			return MSG + limit;
		}
	}

	public SizeLimitedInputStream(InputStream in, long sizeLimit)
	{
		super(in);
		this.sizeLimit = sizeLimit;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.commons.io.input.CountingInputStream#afterRead(int)
	 */
	@Override
	protected synchronized void afterRead(int n) throws IOException
	{
		super.afterRead(n);

		// The test is strictly greater, so with a limit of 100 a read reaching exactly 100 bytes
		// succeeds and only byte 101 throws.
		if (getByteCount() > this.sizeLimit)
		{
			throw new SizeLimitException(this.sizeLimit);
		}
	}
}
