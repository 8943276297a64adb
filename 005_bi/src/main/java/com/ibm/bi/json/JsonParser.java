/*
 * Turns JSON text from a Reader into values built by a JsonFactory, by recursive descent with one
 * character of lookahead. Each read method starts with ch on the first character of its value and
 * returns with ch on the first character after it, so callers only skip whitespace and look at ch.
 * The factory, the Reader, ch and pos make up the state of one parse. pos counts the characters
 * read and goes into every error message. parse primes the lookahead, reads one value, then
 * requires the end of input.
 */
package com.ibm.bi.json;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

/**
 * Reads one JSON value (object, array, string, number, true, false or null) from a Reader. The
 * objects and arrays are made by the JsonFactory; integral numbers that fit become Long, the
 * others Double. Member names and string values may also be bare words (letters, digits, '_', '$',
 * '-', '.'), as in the code's own constants such as {r: {name:read, access:grant}}. Malformed text,
 * trailing text or empty input throws an IOException.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JsonParser
{
	private final JsonFactory factory;
	// Held between calls, so one instance must not run two parses at the same time.
	private Reader in;
	// The lookahead character, or -1 once the Reader is exhausted.
	private int ch;
	// Counts read() calls, so it is the 1-based index of ch. In "[1,#]" the '#' is the 4th read,
	// so the error says "at character 4".
	private long pos;

	public JsonParser()
	{
		this(DefaultJsonFactory.instance);
	}

	public JsonParser(JsonFactory factory)
	{
		this.factory = factory;
	}

	public Object parse(Reader reader) throws IOException
	{
		in = reader;
		// Resetting pos here lets one parser be reused for parses made one after another.
		pos = 0;
		next();
		Object value = readValue();
		skipWhitespace();
		// Whitespace may follow the value, but nothing else may.
		if (ch != -1)
			throw error("unexpected text after the JSON value");
		return value;
	}

	private void next() throws IOException
	{
		ch = in.read();
		pos++;
	}

	private IOException error(String message)
	{
		return new IOException("Invalid JSON at character " + pos + ": " + message);
	}

	private void skipWhitespace() throws IOException
	{
		while (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')
			next();
	}

	private void expect(char c) throws IOException
	{
		if (ch != c)
			throw error(ch == -1 ? "unexpected end, expected '" + c + "'" : "expected '" + c + "' but found '" + (char) ch + "'");
		next();
	}

	private Object readValue() throws IOException
	{
		skipWhitespace();
		switch (ch) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return factory.createString(readString());
		case -1:
			throw error("unexpected end of input");
		default:
			// A leading '+' or '.' is not a word start either, so it fails as an unexpected
			// character.
			if (ch == '-' || (ch >= '0' && ch <= '9'))
				return readNumber();
			if (!isWordStart())
				throw error("unexpected character '" + (char) ch + "'");
			String word = readBareWord();
			// Only bare true, false and null become keywords; a quoted "true" stays a string.
			if (word.equals("true") || word.equals("false"))
				return factory.createBoolean(Boolean.parseBoolean(word));
			return word.equals("null") ? factory.createNull() : factory.createString(word);
		}
	}

	private Map readObject() throws IOException
	{
		Map object = factory.createObject();
		next();
		skipWhitespace();
		// Handling '}' before the loop is what makes "{}" valid; after a comma the loop needs a
		// name, so "{a:1,}" fails with "expected a member name".
		if (ch == '}') {
			next();
			return object;
		}
		while (true) {
			skipWhitespace();
			String name;
			if (ch == '"')
				name = readString();
			else if (isWordStart())
				name = readBareWord();
			else
				throw error("expected a member name");
			skipWhitespace();
			expect(':');
			object.put(name, readValue());
			skipWhitespace();
			if (ch == '}') {
				next();
				return object;
			}
			expect(',');
		}
	}

	private List readArray() throws IOException
	{
		List array = factory.createArray();
		next();
		skipWhitespace();
		if (ch == ']') {
			next();
			return array;
		}
		while (true) {
			array.add(readValue());
			skipWhitespace();
			if (ch == ']') {
				next();
				return array;
			}
			expect(',');
		}
	}

	private String readString() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		next();
		while (ch != '"') {
			if (ch == -1)
				throw error("unterminated string");
			// Raw control characters must be written as escapes.
			if (ch < 0x20)
				throw error("control character in string");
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
							throw error("bad \\u escape");
						code = code * 16 + digit;
					}
					sb.append((char) code);
					break;
				default:
					throw error("bad escape");
				}
			}
			else {
				sb.append((char) ch);
			}
			next();
		}
		// Consumes the closing quote so ch lands after the string.
		next();
		return sb.toString();
	}

	private boolean isWordStart()
	{
		return Character.isLetter(ch) || ch == '_' || ch == '$';
	}

	private String readBareWord() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// Digits, '-' and '.' may follow the first character, so a word such as a.b-1 is read
		// whole. Only isWordStart limits how a word begins.
		while (ch != -1 && (Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '-' || ch == '.')) {
			sb.append((char) ch);
			next();
		}
		return sb.toString();
	}

	private Object readNumber() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		boolean integral = true;
		if (ch == '-') {
			sb.append('-');
			next();
		}
		// readDigits demands at least one digit, so "-", "1." and "1e" are all rejected.
		readDigits(sb);
		if (ch == '.') {
			integral = false;
			sb.append('.');
			next();
			readDigits(sb);
		}
		if (ch == 'e' || ch == 'E') {
			integral = false;
			sb.append('e');
			next();
			if (ch == '+' || ch == '-') {
				sb.append((char) ch);
				next();
			}
			readDigits(sb);
		}
		String text = sb.toString();
		if (integral) {
			try {
				// A value past the long range, such as 9223372036854775808, makes parseLong throw,
				// and the value is returned as the Double 9.223372036854776E18.
				return factory.createLong(Long.parseLong(text));
			}
			catch (NumberFormatException e) {
				// too large for a long: falls through to double
			}
		}
		return factory.createDouble(Double.parseDouble(text));
	}

	private void readDigits(StringBuilder sb) throws IOException
	{
		if (ch < '0' || ch > '9')
			throw error("expected a digit");
		while (ch >= '0' && ch <= '9') {
			sb.append((char) ch);
			next();
		}
	}
}
