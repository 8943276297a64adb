/*
 * Converts an XML string into a JsonObject keyed by the root element's name. Events are read in a
 * pull loop, with one recursive parseElement call per element. An element with child elements
 * becomes a JsonObject, a repeated child name becomes a JsonArray of values in document order, and
 * a leaf becomes its trimmed text. Attributes are never read. For example,
 * <r><a>1</a><a>2</a><b/></r> gives {"r":{"a":["1","2"],"b":""}}.
 */
package com.ibm.bi.admin.core.utils;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.StringReader;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SimpleXmlToJsonParser
{
	private XMLStreamReader reader;
	private StringBuilder buf = new StringBuilder(128);

	private SimpleXmlToJsonParser(String value)
		throws XMLStreamException
	{
		reader = XmlStreamUtils.getInputFactory().createXMLStreamReader(new StringReader(value));
		buf = new StringBuilder(128);
	}

	public static JsonObject parse(String value)
		throws XMLStreamException
	{
		return new SimpleXmlToJsonParser(value).parseDocument();
	}

	private JsonObject parseDocument()
		throws XMLStreamException
	{
		JsonObject result = new JsonObject();
		while (true)
			switch (reader.next())
		{
		case XMLStreamConstants.START_ELEMENT:
			// Only the root element is converted
			String tag = reader.getLocalName();
				result.put(tag, parseElement());
				return result;
			default:
				break;
			}
	}

	private Object parseElement()
		throws XMLStreamException
	{
		// One buffer is shared by every nesting level; resetting it here means it holds only this
		// element's own text.
		buf.setLength(0);
		JsonObject result = null;
		while (true)
			switch (reader.next())
		{
		case XMLStreamConstants.START_ELEMENT:
			result = handleStartElement(result);
				break;
			case XMLStreamConstants.END_ELEMENT:
				// With mixed content only the child elements survive: text before the first child
				// is cleared by that child's own reset, and later text is skipped.
				return result != null ? result : buf.toString().trim();
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
				// Text is kept only for elements without child elements
				if (result == null)
					buf.append(reader.getText());
				break;
			default:
				break;
		}
	}

	private JsonObject handleStartElement(JsonObject result)
		throws XMLStreamException
	{
		String tag = reader.getLocalName();
		Object o = parseElement();
		if (result == null) result = new JsonObject();
		Object old = result.get(tag);
		if (old == null)
			result.put(tag, o);
		else
		{
			// Values are only ever a JsonObject or a String, so finding a JsonArray here means the
			// tag has already repeated. The second occurrence wraps the first value in a new
			// array.
			if (!(old instanceof JsonArray))
			{
				JsonArray array = new JsonArray();
				array.add(old);
				result.put(tag, array);
				old = array;
			}
			((JsonArray)old).add(o);
		}
		return result;
	}
}
