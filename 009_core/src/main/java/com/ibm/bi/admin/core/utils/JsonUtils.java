package com.ibm.bi.admin.core.utils;

import com.ibm.bi.json.JsonObject;

import javax.xml.stream.XMLStreamException;

/**
 * JsonUtils is a class of various utility methods which work on
 * JsonObjects.
 *
 *
 */
public class JsonUtils
{
	/*
	 * Private Constructors:
	 * ======================
	 */
	private JsonUtils()
	{
	}

	/**
	 * Only the root element is converted; see SimpleXmlToJsonParser.
	 */
	public static JsonObject xml2Json(String xml)
	throws XMLStreamException
	{
		return SimpleXmlToJsonParser.parse(xml);
	}

	/**
	 * A null root requires a map with a single entry, whose key becomes the root.
	 */
	public static String json2Xml(Object value, String root)
	{
		return SimpleJsonToXmlWriter.write(value, root);
	}
}
