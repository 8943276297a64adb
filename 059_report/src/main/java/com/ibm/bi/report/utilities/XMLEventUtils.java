package com.ibm.bi.report.utilities;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Static helpers for walking StAX event streams. Most scans start depth at 1, so the caller must
 * already have read the start element whose contents are wanted; the scan then ends on its
 * matching end element.
 */
public class XMLEventUtils
{
	// shared factory used to create the writers for the string scanning methods.
	private static final XMLOutputFactory xmlOutputFactory = 
		XMLOutputFactory.newInstance();
	
	/**
	 * Read-only event reader over a list. It consumes the list as it goes: next removes the head
	 * and close clears it, so the caller's list is emptied. Only next, hasNext, peek and close
	 * return events.
	 */
	private static class XMLListReader implements XMLEventReader
	{
		private List<XMLEvent> list;
		
		public XMLListReader(List<XMLEvent> list)
		{
			this.list = list;
		}
		
		@Override
		public Object next() {
			// Once the list is drained this returns null instead of throwing, so callers should
			// test hasNext first.
			return list.isEmpty() ? null : list.remove(0);
		}

		@Override
		public void close() throws XMLStreamException {
			list.clear();
		}

		@Override
		public String getElementText() throws XMLStreamException {
			throw new XMLStreamException("not implemented");
		}

		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			throw new IllegalArgumentException("not implemented");
		}

		@Override
		public boolean hasNext() {
			return !list.isEmpty();
		}

		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			throw new XMLStreamException("not implemented");
		}

		@Override
		public XMLEvent nextTag() throws XMLStreamException {
			throw new XMLStreamException("not implemented");
		}

		@Override
		public XMLEvent peek() throws XMLStreamException {
			// Leaves the head in place, so the following next returns the same event.
			return list.isEmpty() ? null : list.get(0);
		}
	}
	
	// get a reader which reads a list of events.
	public static XMLEventReader getListReader(List<XMLEvent> list)
	{
		// The reader holds the caller's own list, so reading from it empties that list.
		return new XMLListReader(list);
	}
	
	/**
	 * <b><font color="#0000ff">public static</font></b> <u>String getAttributeValue</u>(XMLEvent event, String attributeName)
	 *
	 * <p>get attribute value, using event only
	 *
	 * @param event
	 * @param attributeName
	 * @return the attribute value, or null if the attribute is not present
	 */
	public static String getAttributeValue(XMLEvent event, String attributeName)
	{
		// The QName is built from the bare name with no namespace, so a prefixed attribute such as
		// x:id is not found. The event must be a start element.
		Attribute attribute = event.asStartElement().getAttributeByName(new QName(attributeName));
		if (attribute != null)
		{
			return attribute.getValue();
		}
		return null;
	}
	
	/**
	 * Unlike getAttributeValue, this compares only the local part, so both id and x:id match "id".
	 * If several attributes match, the first in iterator order wins.
	 */
	public static String getAttributeValueNoPrefix(XMLEvent event, String attributeName)
	{
		// scan through attributes and find the string.
		
		// note - we're explicitly doing the scan on the local part of the attribute, minus prefix
		Iterator iterator = event.asStartElement().getAttributes();
		while (iterator.hasNext())
		{
			Attribute attribute = (Attribute)iterator.next();
			if (attribute.getName().getLocalPart().equals(attributeName))
			{
				return attribute.getValue();
			}
		}
		return null;
	}
	
	/**
	 * skipToElementEnd
	 * 
	 * scan until the current element is exited.
	 * 
	 * @param reader - the reader to scan, assumes the reader is positioned
	 * directly after the first start element.
	 * @throws XMLStreamException 
	 */
	public static XMLEvent skipToElementEnd(XMLEventReader reader) throws XMLStreamException
	{
		XMLEvent event = null;
		
		// Depth counts the start element the caller already read. Each nested start adds one and
		// each end subtracts one. Example for <a><b/></a> after <a>: <b> gives 2, </b> gives 1,
		// </a> gives 0, which stops the loop.
		int level = 1;
		while (level != 0)
		{
			event = (XMLEvent)reader.next();
			
			switch(event.getEventType())
			{
			case XMLEvent.START_ELEMENT:
				++level;
				break;
			case XMLEvent.END_ELEMENT:
				--level;
				break;
			default:
				break;
			}
		}
		
		// return the end element event that ended parsing
		return event;
	}
	
	/**
	 * copyElementContents
	 * 
	 * copy contents of an element to an XML writer
	 * 
	 * @param reader - the reader to scan, assumes the reader is positioned
	 * directly after the first start element.
	 * @param writer - the writer to write to.
	 * @throws XMLStreamException 
	 */
	public static XMLEvent copyElementContents(XMLEventReader reader, XMLEventWriter writer) throws XMLStreamException
	{
		XMLEvent event = null;
		
		int level = 1;
		while (level != 0)
		{	
			event = (XMLEvent)reader.next();
			
			switch(event.getEventType())
			{
			case XMLEvent.START_ELEMENT:
				++level;
				break;
			case XMLEvent.END_ELEMENT:
				// The outer element's end event is returned before writer.add, so the writer
				// receives only the contents. The caller writes the end element, as copyElement
				// and scanElementToString do.
				if (--level == 0)
				{
					return event;
				}
				break;
			default:
				break;
			}
			
			// add the element to the writer.
			writer.add(event);
		}
		
		// return null to indicate error.
		return null;
	}
	
	/**
	 * copyElementContents
	 * 
	 * copy contents of an element to a stream writer
	 * 
	 * @param reader - the reader to scan, assumes the reader is positioned
	 * directly after the first start element.
	 * @param writer - the writer to write to.
	 * @throws XMLStreamException 
	 */
	public static XMLEvent copyElementContents(XMLEventReader reader, XMLStreamWriter writer) throws XMLStreamException
	{
		XMLEvent event = null;
		
		int level = 1;
		while (level != 0)
		{	
			event = (XMLEvent)reader.next();
			
			switch(event.getEventType())
			{
			case XMLEvent.START_ELEMENT:
				StartElement start = event.asStartElement();
				++level;
				
				// Elements and attributes are written by local name only, so prefixes and
				// namespace declarations do not reach the output.
				writer.writeStartElement(start.getName().getLocalPart());
				
				// write the attributes
				Iterator<Attribute> iter = start.getAttributes();
				while (iter.hasNext())
				{
					Attribute attribute = iter.next();
					
					writer.writeAttribute(
							attribute.getName().getLocalPart(),
							attribute.getValue());
				}		
				break;
			case XMLEvent.END_ELEMENT:
				if (--level == 0)
				{
					return event;
				}
				else
				{
					writer.writeEndElement();
				}
				break;
			case XMLEvent.CHARACTERS:
				// write the character data directly into the element.
				writer.writeCharacters(event.asCharacters().getData());
				break;
			// Only start, end and character events are written. Comments, processing instructions
			// and other events are dropped.
			default:
				break;
			}
		}
		
		// return null to indicate error.
		return null;
	}
	
	
	/**
	 * bufferElement
	 * 
	 * gets a list of events which encapsulates the current element,
	 * including end element.
	 * 
	 * @param reader - a reader.  assumes that the start element tag has just been
	 * read, but start element has not been buffered.
	 * @param event - the start element tag, which is added first to the list.
	 * @throws XMLStreamException
	 */
	public static List<XMLEvent> bufferElement(XMLEventReader reader, XMLEvent event) throws XMLStreamException
	{
		// XMLListReader reads this list by removing index 0, which takes constant time on a linked
		// list.
		List<XMLEvent> list = new LinkedList<XMLEvent>();
		list.add(event);
		
		int level = 1;
		// Unlike the other scans, this stops without error if the reader runs out, and the list
		// then has no matching end element.
		while (reader.hasNext() && level > 0)
		{
			// add the event to the list.
			event = (XMLEvent)reader.next();
			
			// Each event is added before the depth check, so the closing end element is included
			// as the last entry.
			list.add(event);
			
			switch(event.getEventType())
			{
			case XMLEvent.START_ELEMENT:
				++level;
				break;
			case XMLEvent.END_ELEMENT:
				--level;
				break;
			default:
				break;
			}
		}
		
		return list;
	}
	
	/**
	 * copyElementContentsUntil
	 * 
	 * copy contents of an element to an XML writer, until specified element 
	 * is encountered.
	 * 
	 * @param reader - the reader to scan, assumes the reader is positioned
	 * directly after the first start element.
	 * @param writer - the writer to write to.
	 * @param elementName - the element to look for.
	 * @throws XMLStreamException 
	 */
	public static XMLEvent copyElementContentsUntil(XMLEventReader reader, XMLEventWriter writer, String elementName) throws XMLStreamException
	{
		XMLEvent event = null;
		
		int level = 1;
		while (level != 0)
		{	
			event = (XMLEvent)reader.next();
			
			switch(event.getEventType())
			{
			// note - we don't change level unless the search string fails.
			case XMLEvent.START_ELEMENT:
				// break out as soon as we hit the element.
				if (event.asStartElement().getName().getLocalPart().equals(elementName))
				{
					// The matching start element is returned unwritten, and the reader is left
					// inside it. The name is matched by local part at any depth, not only among
					// direct children.
					return event;
				}
				else
				{
					++level;
				}
				break;
			case XMLEvent.END_ELEMENT:
				// Either a start or an end event can come back, so the caller must check the type
				// to know whether the name was found.
				if (--level == 0)
				{
					return event;
				}
				break;
			default:
				break;
			}
			
			// add the event to the writer.
			writer.add(event);
		}
		
		// return null to indicate error.
		return null;
	}
	
	/**
	 * copyElement
	 * 
	 * copy a whole element from a reader to a writer.
	 * 
	 * @param reader - the reader to scan
	 * @param writer - the writer to write to.
	 * @param eventStartElement - the external start element 
	 * @throws Exception 
	 */
	public static void copyElement(XMLEventReader reader, XMLEventWriter writer, XMLEvent eventStartElement) throws Exception
	{
		// Order matters: the start element, then the contents, then the end element that
		// copyElementContents returns.
		writer.add(eventStartElement);
		writer.add(copyElementContents(reader, writer));
	}
	
	/**
	 * scanElementToString
	 * 
	 * get whole subelement (including itself) as a string.
	 * 
	 * @param reader - the reader to scan. assumes caught the last start element, reader is 
	 * ready to read the contents of that element.
	 * @param eventStartElement - external start element.
	 * @param elementString - receives the written xml.
	 * @return - the end element that closed the scan.
	 * @throws Exception 
	 */
	public static XMLEvent scanElementToString(XMLEventReader reader, XMLEvent eventStartElement, StringBuilder elementString) throws Exception
	{	
		ByteArrayOutputStream osElement = new ByteArrayOutputStream();
		// Events are encoded as UTF-8 into bytes, and line 393 decodes them with the same charset,
		// so the two must stay in step.
		XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(osElement, "UTF-8");
		
		writer.add(eventStartElement);
		
		// add the element contents to string.
		XMLEvent eventElementEnd = copyElementContents(reader, writer);
		
		// add the closing element.
		writer.add(eventElementEnd);
		
		// Flush before the buffer is read, or events still held by the writer would be missing
		// from the string.
		writer.flush();
		writer.close();
		
		// Appends rather than replaces, so one builder can collect several elements.
		elementString.append(osElement.toString("UTF-8"));
		
		return eventElementEnd;
	}
	
	/**
	 * scanElementContentsToString
	 * 
	 * get contents of sub element (ignoring itself) as a string
	 * 
	 * @param reader - the reader to scan. assumes caught the last start element, reader is 
	 * ready to read the contents of that element.
	 * @param elementContentsString - receives the written xml.
	 * @return - the end element that closed the scan, or null if there was an error.
	 * @throws Exception 
	 */
	public static XMLEvent scanElementContentsToString(XMLEventReader reader, StringBuilder elementContentsString) throws Exception
	{
		ByteArrayOutputStream osElement = new ByteArrayOutputStream();
		// Same UTF-8 encode and decode pairing as scanElementToString, but the outer start and end
		// elements are not written.
		XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(osElement, "UTF-8");
		
		// add the element contents to string.
		XMLEvent eventElementEnd = copyElementContents(reader, writer);
		
		writer.flush();
		writer.close();
		
		elementContentsString.append(osElement.toString("UTF-8"));
		
		return eventElementEnd;
	}
	
	
	/**
	 * copyElementContentsToString
	 * 
	 * get contents of sub element (ignoring itself) as a string
	 * 
	 * @param reader - the reader to scan. assumes caught the last start element, reader is 
	 * ready to read the contents of that element.
	 * @return - the string containing the written xml.
	 * @throws Exception 
	 */
	public static String copyElementContentsToString(XMLEventReader reader) throws Exception
	{
		StringBuilder stringBuilder = new StringBuilder();
		scanElementContentsToString(reader, stringBuilder);
		return stringBuilder.toString();
	}
	
	
	
	/**
	 * scanElementTextToString
	 * 
	 * get contents (text only) of sub element (ignoring itself) as a string
	 * 
	 * @param reader - the reader to scan. assumes caught the last start element, reader is 
	 * ready to read the contents of that element.
	 * @param elementText - only contains text once parsing is complete.  Other events
	 * are left out, and scanning stops at the first end element.
	 * @return - the end element that stopped the scan, or null if the reader ran out of events.
	 * @throws Exception 
	 */
	public static XMLEvent scanElementTextToString(XMLEventReader reader, StringBuilder elementText) throws Exception
	{
		// Depth is not tracked, so the first end element at any depth stops the scan. For
		// <a>x<b>y</b>z</a> read after <a>, the text is "xy" and </b> is returned.
		while (reader.hasNext())
		{
			XMLEvent event = (XMLEvent)reader.next();
			
			switch (event.getEventType())
			{
			case XMLEvent.END_ELEMENT:
				// return immediately.
				return event;
				
			case XMLEvent.CHARACTERS:
				elementText.append(event.asCharacters().getData());
				break;
			}
		}
		return null;
	}
	
	
	
	/**
	 * copyElementTextToString
	 * 
	 * get contents (text only) of sub element (ignoring itself) as a string
	 * 
	 * @param reader - the reader to scan. assumes caught the last start element, reader is 
	 * ready to read the contents of that element.
	 * @return elementText - the character data read up to the first end element.
	 * @throws Exception 
	 */
	public static String copyElementTextToString(XMLEventReader reader) throws Exception
	{
		StringBuilder elementText = new StringBuilder();
		// The returned event is discarded, so the result cannot show whether the scan ended on an
		// end element or on a drained reader.
		scanElementTextToString(reader, elementText);
		return elementText.toString();
	}
	
	
	
	/**
	 * scanContentsForAttributeValues
	 * 
	 * scan contents of a subelement, and all child elements, adding attribute values 
	 * to list if there are any.
	 * 
	 * @param reader
	 * @param attributeName
	 * @param attributeValues
	 * @return the last end element.
	 * @throws XMLStreamException
	 */
	public static XMLEvent scanContentsForAttributeValues(XMLEventReader reader, String attributeName, List<String> attributeValues) throws XMLStreamException 
	{
		XMLEvent event = null;
		
		int level = 1;
		while (level != 0)
		{	
			event = (XMLEvent)reader.next();
			
			switch(event.getEventType())
			{
			case XMLEvent.START_ELEMENT:
				++level;
				
				// add attribute value if there is one.
				String value = getAttributeValue(event, attributeName);
				if (value != null)
				{
					attributeValues.add(value);
				}
				break;
			case XMLEvent.END_ELEMENT:
				if (--level == 0)
				{
					return event;
				}
				break;
			default:
				break;
			}
			
		}
		
		// return null to indicate error.
		return null;
	}
}
