/*
 * Stand-in for outside code: a small replacement of JSON4J's com.ibm.json.java.JSONObject,
 * holding only what this program's callers use.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** A JSON object on a raw HashMap; toString() gives the compact JSON text. */
@SuppressWarnings("rawtypes")
public class JSONObject extends HashMap
{
	private static final long serialVersionUID = 1L;

	/** Parses JSON text whose top level is an object; anything else throws IOException. */
	private static JSONObject parse(Reader reader) throws IOException
	{
		Object value = JSONCodec.parse(reader);
		if (!(value instanceof JSONObject))
			throw new IOException("JSON text is not an object");
		return (JSONObject) value;
	}

	public static JSONObject parse(String str) throws IOException
	{
		return parse(new StringReader(str));
	}

	/** Reads the stream as UTF-8. */
	public static JSONObject parse(InputStream is) throws IOException
	{
		return parse(new InputStreamReader(is, StandardCharsets.UTF_8));
	}

	public String serialize() throws IOException
	{
		return serialize(false);
	}

	/** With verbose, members go on their own indented lines. */
	public String serialize(boolean verbose) throws IOException
	{
		StringWriter out = new StringWriter();
		JSONCodec.write(out, this, verbose, 0);
		return out.toString();
	}

	@Override
	public String toString()
	{
		try {
			return serialize(false);
		}
		catch (IOException e) {
			// a StringWriter does not fail
			throw new IllegalStateException(e);
		}
	}
}
