/*
 * Serializes Java values to JSON text by walking them recursively. The depth is passed down only
 * for pretty indentation. The factory decides what counts as null and gives the string form of
 * values that are not containers, numbers or booleans. Commas and line breaks are placed by
 * checking whether another member follows.
 */
package com.ibm.bi.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes a JSON value: Maps as objects, Collections and Java arrays as lists, Numbers and Booleans
 * as themselves (non-finite doubles as null), null as null and anything else as the string of its
 * toString(). Pretty output indents nested members by two spaces.
 */
@SuppressWarnings("rawtypes")
public class JsonWriter
{
	private final JsonFactory factory;
	private final boolean pretty;

	public JsonWriter(boolean pretty)
	{
		this(DefaultJsonFactory.instance, pretty);
	}

	public JsonWriter(JsonFactory factory, boolean pretty)
	{
		this.factory = factory;
		this.pretty = pretty;
	}

	/** Writes the value as UTF-8; the stream is flushed, not closed. */
	public void write(OutputStream out, Object value) throws IOException
	{
		// The OutputStreamWriter buffers, so the flush below is required. The stream stays open
		// for the caller.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		write(writer, value);
		writer.flush();
	}

	public void write(Writer out, Object value) throws IOException
	{
		write(out, value, 0);
	}

	private void write(Writer out, Object value, int depth) throws IOException
	{
		// Tested first, so whatever the factory treats as null is written as null before any type
		// test.
		if (factory.isNull(value)) {
			out.write("null");
		}
		else if (value instanceof Map) {
			Iterator it = ((Map) value).entrySet().iterator();
			out.write('{');
			// An empty map never enters the loop, so it is written as {} with no line break.
			// Pretty {"a":1} gives a newline, two spaces, "a": 1, then a newline and }.
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				newLine(out, depth + 1);
				// Keys become text through String.valueOf, so a null key is written as "null".
				writeString(out, String.valueOf(entry.getKey()));
				out.write(pretty ? ": " : ":");
				write(out, entry.getValue(), depth + 1);
				// The comma goes before the next member's newline. After the last member comes the
				// closing brace's own newline at the outer depth.
				if (it.hasNext())
					out.write(',');
				else
					newLine(out, depth);
			}
			out.write('}');
		}
		else if (value instanceof Collection || value instanceof Object[]) {
			// Only Object[] is handled here. A primitive array such as int[] falls through to the
			// string branch.
			Iterator it = value instanceof Collection ? ((Collection) value).iterator() : java.util.Arrays.asList((Object[]) value).iterator();
			out.write('[');
			while (it.hasNext()) {
				newLine(out, depth + 1);
				write(out, it.next(), depth + 1);
				if (it.hasNext())
					out.write(',');
				else
					newLine(out, depth);
			}
			out.write(']');
		}
		else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// JSON has no NaN or Infinity, so those are written as null.
			out.write(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
		}
		else if (value instanceof Number || value instanceof Boolean) {
			out.write(value.toString());
		}
		else {
			writeString(out, factory.toString(value));
		}
	}

	private void newLine(Writer out, int depth) throws IOException
	{
		if (pretty) {
			out.write('\n');
			for (int i = 0; i < depth; i++)
				out.write("  ");
		}
	}

	static void writeString(Writer out, String s) throws IOException
	{
		out.write('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.write("\\\""); break;
			case '\\': out.write("\\\\"); break;
			case '\b': out.write("\\b"); break;
			case '\f': out.write("\\f"); break;
			case '\n': out.write("\\n"); break;
			case '\r': out.write("\\r"); break;
			case '\t': out.write("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					out.write(String.format("\\u%04x", (int) c));
				else
					out.write(c);
			}
		}
		out.write('"');
	}
}
