package com.ibm.bi.json;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: a map from member name to value (String, Long/Double or other Number, Boolean,
 * JsonObject, JsonArray or null) that keeps the members in insertion order. toString() gives the
 * compact JSON text.
 */
public class JsonObject extends LinkedHashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public JsonObject()
	{
	}

	public JsonObject(Map<String, ?> map)
	{
		super(map);
	}

	/**
	 * Parses JSON text whose top level is an object. Text that is null, blank, malformed or not an
	 * object throws an IOException.
	 */
	public static JsonObject parseString(String json, boolean expandGenerics) throws IOException
	{
		Object value = parse(json);
		if (!(value instanceof JsonObject))
			throw new IOException("JSON text is not an object");
		return (JsonObject) value;
	}

	static Object parse(String json) throws IOException
	{
		if (json == null)
			throw new IOException("no JSON text");
		return new JsonParser().parse(new StringReader(json));
	}

	static String serialize(Object value)
	{
		StringWriter out = new StringWriter();
		try {
			new JsonWriter(false).write(out, value);
		}
		catch (IOException e) {
			// a StringWriter does not fail
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/** Puts the member and returns this object, so calls can be chained. */
	public JsonObject set(String key, Object value)
	{
		put(key, value);
		return this;
	}

	/** The member as a String; a non-string value gives its text, an absent one null. */
	public String getString(String key)
	{
		Object value = get(key);
		return value == null || value instanceof String ? (String) value : value.toString();
	}

	public Boolean getBoolean(String key)
	{
		return (Boolean) get(key);
	}

	public Number getNumber(String key)
	{
		return (Number) get(key);
	}

	public Long getLong(String key)
	{
		Number value = getNumber(key);
		return value == null || value instanceof Long ? (Long) value : Long.valueOf(value.longValue());
	}

	@SuppressWarnings("unchecked")
	public JsonObject getObject(String key)
	{
		Object value = get(key);
		if (value instanceof Map && !(value instanceof JsonObject)) {
			// a map of another JSON library that callers put here (e.g. JSON4J's JSONObject)
			value = new JsonObject((Map<String, ?>) value);
			put(key, value);
		}
		return (JsonObject) value;
	}

	public JsonArray getArray(String key)
	{
		return (JsonArray) get(key);
	}

	@Override
	public String toString()
	{
		return serialize(this);
	}
}
