/*
 * Serializes a tree of Maps, Lists and scalars to XML text. A Map becomes an element with one
 * child per key, a List repeats its tag once per item, and any other value becomes an element
 * holding its toString, or an empty element for null. For example, write({"a":[1,2]}, "r") gives
 * <r><a>1</a><a>2</a></r>.
 */
package com.ibm.bi.admin.core.utils;

import com.ibm.bi.soap.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimpleJsonToXmlWriter
{
	/**
	 * Static, so the setting applies to every write call until it is changed.
	 */
	private static boolean bSortKeys;
	private XMLWriter out;

	public static void sortKeys(boolean value)
	{
		bSortKeys = value;
	}

	public static String write(Object value, String root)
	{
		StringBuilder buf = new StringBuilder();
		// With no root given, the value must be a one-entry Map; its key becomes the root and its
		// value is written beneath it.
		if (root == null)
		{
			if (value instanceof Map && ((Map<?,?>)value).size() == 1)
			{
				@SuppressWarnings("unchecked")
				Iterator<Map.Entry<String, Object>> iterator = ((Map<String, Object>)value).entrySet().iterator();
				Map.Entry<String, Object> entry;
				if (iterator.hasNext())
				{
					entry = iterator.next();
					root = entry.getKey();
					value = entry.getValue();
				}
			}
			else
				throw new IllegalArgumentException("xml root is missing");
		}

		// A List at the top level would produce several sibling roots, so it is rejected,
		// including a List unwrapped from a single-entry map.
		if (value instanceof List)
			throw new IllegalArgumentException("obj can't be an array");

		new SimpleJsonToXmlWriter(buf).writeAny(root, value);
		return buf.toString();
	}

	private SimpleJsonToXmlWriter(StringBuilder output)
	{
		out = new XMLWriter(output);
		out.setTrackNamespaces(false);
	}

	/**
	 * An empty list writes nothing, so its key disappears from the output.
	 */
	private void writeArray(String tag, List<Object> array)
	{
		for (Object o : array)
		{
			writeAny(tag, o);
		}
	}

	private void writeObject(String tag, Map<String, Object> o)
	{
		out.element(tag);
		if (bSortKeys)
		{
			ArrayList<String> keys = new ArrayList<String>(o.keySet());
			Collections.sort(keys);
			for (String key : keys)
			{
				writeAny(key, o.get(key));
			}
		}
		else
			for (Map.Entry<String, Object> entry : o.entrySet())
			{
				writeAny(entry.getKey(), entry.getValue());
			}
		out.end();
	}

	@SuppressWarnings("unchecked")
	private void writeAny(String tag, Object o)
	{
		if (o instanceof Map)
			writeObject(tag, (Map<String, Object>)o);
		else if (o instanceof List)
			writeArray(tag, (List<Object>)o);
		else
		{
			out.element(tag);
			if (o != null)
			{
				out.text(o.toString());
			}
			out.end();
		}
	}
}
