/*
 * Base for binary tokens: subclasses define readToken and writeToken over byte streams, and the
 * helpers here encode each field in a fixed little-endian layout. Ints and sizes take four bytes,
 * low byte first, while versions and flags take one byte. Times are an eight-byte long behind a
 * size, and byte arrays and strings are a size followed by the bytes. Reads must mirror writes in
 * the same order, because the stream holds no field tags.
 */
package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.messages.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Base class for a token
 */
public abstract class Token 
{
	public abstract void readToken(ByteArrayInputStream in) throws CAMCryptoException;
	public abstract void writeToken(ByteArrayOutputStream out) throws CAMCryptoException;
	
	public void readToken(byte[] tokenBytes) throws CAMCryptoException
	{
		ByteArrayInputStream in =  new ByteArrayInputStream(tokenBytes);
		// No check is made here that all bytes were used, so trailing bytes the subclass does not
		// read are ignored.
		readToken(in);
	}
	
	public byte[] writeToken() throws CAMCryptoException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeToken(out);
		return out.toByteArray();		
	}
	
	protected void writeVersion(ByteArrayOutputStream out, int theVersion)
	{
		// Only the low eight bits are written, so a version must lie between 0 and 255 to read
		// back unchanged.
		out.write(theVersion);
	}

	protected void writeAlgorithm(ByteArrayOutputStream out, String theAlgorithm) throws CAMCryptoException
	{
		byte[] algorithmBytes = getStringBytes(theAlgorithm);
		writeByteArray(out, algorithmBytes);
	}

	protected byte[] getStringBytes(String string) throws CAMCryptoException
	{
		try
		{
			return string.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.internal_error, "getStringBytes"));
		}
	}

	protected void writeCSKDigest(ByteArrayOutputStream out, byte[] theCSKDigest)
	{
		writeByteArray(out, theCSKDigest);
	}

	protected void writeHmacDigest(ByteArrayOutputStream out, byte[] theHmacDigest)
	{
		// Written with no size in front. readHMacDigest reads to the end of the stream, so this
		// must be the last field.
		out.write(theHmacDigest, 0, theHmacDigest.length);
	}

	protected void writeSalt(ByteArrayOutputStream out, byte[] salt)
	{
		writeByteArray(out, salt);
	}

	protected void writeTime(ByteArrayOutputStream out, Date time)
	{
		byte[] byteTime = getByteTime(time);
		// Example: the size 8 is written as 08 00 00 00, followed by the millisecond count, low
		// byte first.
		writeSize(out, byteTime.length);
		out.write(byteTime, 0, byteTime.length);
	}

	protected byte[] getByteTime(Date time)
	{
		long ltime = time.getTime();
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);  //sizeof(long)
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return byteBuffer.putLong(ltime).array();
	}

	protected void writeByteArray(ByteArrayOutputStream out, byte[] array)
	{
		writeSize(out, array.length);
		// Example: the three bytes AA BB CC become 03 00 00 00 AA BB CC. A null array throws
		// NullPointerException at array.length.
		out.write(array, 0, array.length);
	}
	
	protected void writeFlag(ByteArrayOutputStream out, boolean flag)
	{
		out.write(flag ? 1 : 0);
	}

	protected void writeSize(ByteArrayOutputStream out, int size)
	{
		writeInt(out, size);
	}

	protected void writeInt(ByteArrayOutputStream out, int integer)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(4);  //sizeof(int) 
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Example: 1 becomes 01 00 00 00 and -1 becomes FF FF FF FF.
		byte[] integerBytes =  byteBuffer.putInt(integer).array();
		out.write(integerBytes, 0, integerBytes.length);
	}
	
	protected byte[] readCSKDigest(ByteArrayInputStream in) throws CAMCryptoException
	{
		return readByteArray(in);
	}

	protected byte[] readSalt(ByteArrayInputStream in) throws CAMCryptoException
	{
		return readByteArray(in);
	}
	
	protected Date readTime(ByteArrayInputStream in) throws CAMCryptoException
	{
		byte[] timeBytes = readByteArray(in);
		// Fewer than eight bytes cannot hold a long. A longer array is accepted, and only its
		// first eight bytes are read.
		if (timeBytes.length < 8)  //sizeof(long)
			throw new CAMCryptoException(new Message(CamCryptoMessageKeys.invalid_parameter));
		ByteBuffer byteBuffer = ByteBuffer.wrap(timeBytes);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		long ltime = byteBuffer.getLong();
		return new Date(ltime);
	}

	protected byte[] readHMacDigest(ByteArrayInputStream in)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true)
		{
			// Reads everything left in the stream, matching writeHmacDigest, which writes no
			// length.
			int b = in.read();
			if (b == -1)
				return out.toByteArray();
			out.write(b);
		}
	}

	protected String readAlgorithm(ByteArrayInputStream in) throws CAMCryptoException
	{
		byte[] nameBytes = readByteArray(in);
		try
		{
			return new String(nameBytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.internal_error, "readAlgorithm"));
		}
	}
	
	protected int readVersion(ByteArrayInputStream in)
	{
		// Returns -1 at the end of the stream, and the callers shown treat that as an unknown
		// version.
		return in.read();
	}
	
	protected byte[] readByteArray(ByteArrayInputStream in) throws CAMCryptoException
	{
		int size = readSize(in);
		// The size is checked against the bytes remaining, so a negative or corrupt length fails
		// with invalid_parameter instead of allocating a huge array.
		if (size < 0 || size > in.available())
			throw new CAMCryptoException(new Message(CamCryptoMessageKeys.invalid_parameter));
		byte[] array = new byte[size];
		int read = in.read(array, 0, size);
		if (read != size)
			throw new CAMCryptoException(new Message(CamCryptoMessageKeys.invalid_parameter));
		return array;
	}

	protected boolean readFlag(ByteArrayInputStream in)
	{
		int flag = in.read();
		// Any non-zero value, including -1 at the end of the stream, reads as true.
		if (flag == 0)
			return false;
		return true;
	}

	protected int readInt(ByteArrayInputStream in)
	{
		byte[] integerBytes = new byte[4];  //sizeof(int)
		// If fewer than four bytes remain, the bytes not read stay zero, so the value is built
		// only from what was there.
		in.read(integerBytes, 0, 4);  //sizeof(int)
		ByteBuffer byteBuffer = ByteBuffer.wrap(integerBytes);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return byteBuffer.getInt();
	}

	protected int readSize(ByteArrayInputStream in)
	{
		return readInt(in);
	}
}
