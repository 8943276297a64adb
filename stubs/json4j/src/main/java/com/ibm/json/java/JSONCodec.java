/*
 * Stand-in for outside code: part of a small replacement of the JSON4J library
 * (com.ibm.json.java), holding only what this program's callers use.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads and writes JSON text for JSONObject and JSONArray: objects become JSONObject, arrays
 * JSONArray, integral numbers Long (Double when too large or not integral).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final class JSONCodec
{
	private final Reader in;
	private int ch;

	private JSONCodec(Reader in)
	{
		this.in = in;
	}

	/** Parses one JSON value; trailing text, empty or malformed input throws IOException. */
	static Object parse(Reader reader) throws IOException
	{
		JSONCodec p = new JSONCodec(reader);
		p.next();
		Object value = p.value();
		p.space();
		if (p.ch != -1)
			throw new IOException("Unexpected text after the JSON value");
		return value;
	}

	private void next() throws IOException
	{
		ch = in.read();
	}

	private void space() throws IOException
	{
		while (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')
			next();
	}

	private void expect(char c) throws IOException
	{
		if (ch != c)
			throw new IOException("Expected '" + c + "' in JSON text");
		next();
	}

	private Object value() throws IOException
	{
		space();
		if (ch == '{') {
			JSONObject object = new JSONObject();
			next();
			space();
			if (ch == '}') {
				next();
				return object;
			}
			while (true) {
				space();
				if (ch != '"')
					throw new IOException("Expected a member name in JSON text");
				String name = string();
				space();
				expect(':');
				object.put(name, value());
				space();
				if (ch != ',')
					break;
				next();
			}
			expect('}');
			return object;
		}
		if (ch == '[') {
			JSONArray array = new JSONArray();
			next();
			space();
			if (ch == ']') {
				next();
				return array;
			}
			while (true) {
				array.add(value());
				space();
				if (ch != ',')
					break;
				next();
			}
			expect(']');
			return array;
		}
		if (ch == '"')
			return string();
		if (ch == '-' || (ch >= '0' && ch <= '9'))
			return number();
		if (ch == 't')
			return word("true", Boolean.TRUE);
		if (ch == 'f')
			return word("false", Boolean.FALSE);
		if (ch == 'n')
			return word("null", null);
		throw new IOException(ch == -1 ? "Unexpected end of JSON text" : "Unexpected character '" + (char) ch + "' in JSON text");
	}

	private Object word(String word, Object value) throws IOException
	{
		for (int i = 0; i < word.length(); i++)
			expect(word.charAt(i));
		return value;
	}

	private String string() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		next();
		while (ch != '"') {
			if (ch == -1 || ch < 0x20)
				throw new IOException("Unterminated string in JSON text");
			if (ch == '\\') {
				next();
				switch (ch) {
				case '"': case '\\': case '/': sb.append((char) ch); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					int code = 0;
					for (int i = 0; i < 4; i++) {
						next();
						int digit = Character.digit(ch, 16);
						if (ch == -1 || digit < 0)
							throw new IOException("Bad \\u escape in JSON text");
						code = code * 16 + digit;
					}
					sb.append((char) code);
					break;
				default:
					throw new IOException("Bad escape in JSON text");
				}
			}
			else {
				sb.append((char) ch);
			}
			next();
		}
		next();
		return sb.toString();
	}

	private Object number() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		while (ch == '-' || ch == '+' || ch == '.' || ch == 'e' || ch == 'E' || (ch >= '0' && ch <= '9')) {
			sb.append((char) ch);
			next();
		}
		String text = sb.toString();
		if (!text.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?"))
			throw new IOException("Bad number in JSON text: " + text);
		if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
			try {
				return Long.valueOf(text);
			}
			catch (NumberFormatException e) {
				// too large for a long
			}
		}
		return Double.valueOf(text);
	}

	/** Writes a value: Maps as objects, Collections as arrays, other non-JSON values as strings. */
	static void write(Writer out, Object value, boolean verbose, int depth) throws IOException
	{
		if (value instanceof Map || value instanceof Collection) {
			boolean isMap = value instanceof Map;
			Iterator it = isMap ? ((Map) value).entrySet().iterator() : ((Collection) value).iterator();
			out.write(isMap ? '{' : '[');
			while (it.hasNext()) {
				Object item = it.next();
				indent(out, verbose, depth + 1);
				if (isMap) {
					Map.Entry entry = (Map.Entry) item;
					quote(out, String.valueOf(entry.getKey()));
					out.write(verbose ? ": " : ":");
					item = entry.getValue();
				}
				write(out, item, verbose, depth + 1);
				if (it.hasNext())
					out.write(',');
				else
					indent(out, verbose, depth);
			}
			out.write(isMap ? '}' : ']');
		}
		else if (value == null || value instanceof Boolean || value instanceof Number) {
			out.write(String.valueOf(value));
		}
		else {
			quote(out, value.toString());
		}
	}

	private static void indent(Writer out, boolean verbose, int depth) throws IOException
	{
		if (verbose) {
			out.write('\n');
			for (int i = 0; i < depth; i++)
				out.write("   ");
		}
	}

	private static void quote(Writer out, String s) throws IOException
	{
		out.write('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.write("\\\""); break;
			case '\\': out.write("\\\\"); break;
			case '\n': out.write("\\n"); break;
			case '\r': out.write("\\r"); break;
			case '\t': out.write("\\t"); break;
			case '\b': out.write("\\b"); break;
			case '\f': out.write("\\f"); break;
			default:
				if (c < 0x20)
					out.write(String.format("\\u%04x", (int) c));
				else
					out.write(c);
			}
		}
		out.write('"');
	}
}
