/*
 * Implements JsonFactory over this package's types. Objects and arrays are created as JsonObject
 * and JsonArray, scalars as boxed Java values, and JSON null as Java null, so isNull is a plain
 * null check. toLong and toBoolean accept either the boxed type or its text.
 */
package com.ibm.bi.json;

import java.util.List;
import java.util.Map;

/**
 * The JsonFactory whose objects are JsonObject and arrays JsonArray; numbers are Long or Double,
 * JSON null is Java null.
 */
@SuppressWarnings("rawtypes")
public class DefaultJsonFactory implements JsonFactory
{
	/**
	 * The factory has no fields, so this one instance can be shared by all callers.
	 */
	public static final DefaultJsonFactory instance = new DefaultJsonFactory();

	@Override
	public Map createObject()
	{
		return new JsonObject();
	}

	@Override
	public List createArray()
	{
		return new JsonArray();
	}

	@Override
	public Object createString(String value)
	{
		return value;
	}

	@Override
	public Object createLong(long value)
	{
		return Long.valueOf(value);
	}

	@Override
	public Object createDouble(double value)
	{
		return Double.valueOf(value);
	}

	@Override
	public Object createBoolean(boolean value)
	{
		return Boolean.valueOf(value);
	}

	@Override
	public Object createNull()
	{
		return null;
	}

	@Override
	public boolean isNull(Object value)
	{
		return value == null;
	}

	@Override
	public boolean isString(Object value)
	{
		return value instanceof String;
	}

	@Override
	public String toString(Object value)
	{
		// Unlike toLong and toBoolean, a null value gives null here instead of throwing.
		return value == null ? null : value.toString();
	}

	@Override
	public long toLong(Object value)
	{
		// A Number is truncated, e.g. Double 2.9 gives 2; other values are parsed from their
		// trimmed text, so " 42 " gives 42 and "x" throws NumberFormatException.
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	@Override
	public boolean toBoolean(Object value)
	{
		// Non-Boolean values are parsed from their text, ignoring case, so "TRUE" gives true and
		// any other text, e.g. "yes", gives false.
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(value.toString().trim());
	}
}
