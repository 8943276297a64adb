package com.ibm.bi.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A JSON array: a list of values as held by JsonObject. toString() gives the compact JSON text.
 */
public class JsonArray extends ArrayList<Object>
{
	private static final long serialVersionUID = 1L;

	public JsonArray()
	{
	}

	public JsonArray(Object... items)
	{
		super(Arrays.asList(items));
	}

	public JsonArray(Collection<?> items)
	{
		super(items);
	}

	/**
	 * Parses JSON text whose top level is an array. Text that is null, blank, malformed or not an
	 * array throws an IOException.
	 */
	public static JsonArray parseString(String json, boolean expandGenerics) throws IOException
	{
		Object value = JsonObject.parse(json);
		if (!(value instanceof JsonArray))
			throw new IOException("JSON text is not an array");
		return (JsonArray) value;
	}

	/** Adds the item and returns this array, so calls can be chained. */
	public JsonArray addItem(Object item)
	{
		add(item);
		return this;
	}

	public JsonObject getObject(int index)
	{
		return (JsonObject) get(index);
	}

	public String getString(int index)
	{
		Object value = get(index);
		return value == null || value instanceof String ? (String) value : value.toString();
	}

	public Number getNumber(int index)
	{
		return (Number) get(index);
	}

	public Long getLong(int index)
	{
		Number value = getNumber(index);
		return value == null || value instanceof Long ? (Long) value : Long.valueOf(value.longValue());
	}

	public JsonArray getArray(int index)
	{
		return (JsonArray) get(index);
	}

	/** The items as a list of the given type; an item of another type throws ClassCastException. */
	public <T> List<T> items(Class<T> type)
	{
		List<T> items = new ArrayList<T>(size());
		for (Object item : this)
			items.add(type.cast(item));
		return items;
	}

	@Override
	public String toString()
	{
		return JsonObject.serialize(this);
	}
}
