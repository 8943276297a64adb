/*
 * Stand-in for outside code: a small replacement of JSON4J's com.ibm.json.java.JSONArray,
 * holding only what this program's callers use.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

/** A JSON array on a raw ArrayList; toString() gives the compact JSON text. */
@SuppressWarnings("rawtypes")
public class JSONArray extends ArrayList
{
	private static final long serialVersionUID = 1L;

	/** Parses JSON text whose top level is an array; anything else throws IOException. */
	public static JSONArray parse(String str) throws IOException
	{
		Object value = JSONCodec.parse(new StringReader(str));
		if (!(value instanceof JSONArray))
			throw new IOException("JSON text is not an array");
		return (JSONArray) value;
	}

	@Override
	public String toString()
	{
		StringWriter out = new StringWriter();
		try {
			JSONCodec.write(out, this, false, 0);
			return out.toString();
		}
		catch (IOException e) {
			// a StringWriter does not fail
			throw new IllegalStateException(e);
		}
	}
}
