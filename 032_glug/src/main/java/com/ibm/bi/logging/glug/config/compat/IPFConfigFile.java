package com.ibm.bi.logging.glug.config.compat;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPFConfigFile
 * parse LEGACY IPF format logging config into list of IPFLoggerDef objects.
 */
public class IPFConfigFile implements AutoCloseable {
	private static final Logger LOG = LoggerFactory.getLogger(IPFConfigFile.class);
	private Reader reader;
	private List<IPFLoggerDef> loggers = new ArrayList<>();

	public IPFConfigFile(Reader reader) {
		this.reader = reader;
	}

	public List<IPFLoggerDef> getLoggers() {
		return Collections.unmodifiableList(loggers);
	}

	/**
	 * xml parser. pull out category elements
	 * @throws Exception when bad things happen
	 */
	public void parse() throws Exception {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		// DTD and external entity handling are off, so the parser reads only what the reader
		// supplies.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
		factory.setProperty(XMLInputFactory.IS_VALIDATING, false);
		XMLEventReader xrdr = factory.createXMLEventReader(reader);
		// Categories are found at any depth. Each processCategory call consumes child events so
		// the loop resumes after them.
		while (xrdr.hasNext()) {
			XMLEvent event = xrdr.nextEvent();
			if (event.isStartElement()) {
				StartElement startElem = event.asStartElement();
				if (isElementNamed(startElem, "category")) {
					IPFLoggerDef logger = processCategory(startElem, xrdr);
					if (logger != null) {
						loggers.add(logger);
					}
				}
			} else if (event.isEndDocument()) {
				// Stop at end of document rather than asking the reader for more events.
				break;
			}
		}
	}

	/**
	 * break off element name checking in its own method for testability
	 * @param startElem - starting event
	 * @param name - name to check
	 * @return true if element has name
	 */
	boolean isElementNamed(StartElement startElem, String name) {
		return name.equals(startElem.getName().getLocalPart());
	}

    /**
     * parse category xml construct by pulling out name attr, and
     * level element.
     * @param startElem - starting event
     * @param xrdr - xml reader for further character data events
     * @return unpacked IPFLoggerDef instance
     * @throws XMLStreamException on error
     */
	private IPFLoggerDef processCategory(StartElement startElem,
										 XMLEventReader xrdr) throws XMLStreamException {
		// first get name attribute
		String name = getAttributeWithName(startElem, "name");
		// A missing name is only logged. The level is still read below, so the category's child
		// events are consumed either way.
		if(name == null) {
			LOG.debug("malformed category element at {}: missing name",
					  startElem.getLocation());
		}
		else if(IPFLoggerDef.isIgnoredCategory(name)) {
			// Clearing the name makes the category be skipped, but only after its level has been
			// consumed.
			LOG.debug("ignoring top-level category element at {}", startElem.getLocation());
			name = null;
		}

		// next get value
		String level = getLevel( xrdr);
		if(level == null) {
			LOG.debug("malformed category element at {}: missing level",
					  startElem.getLocation());
		}

		// both name and level are required
		if(name == null || level == null) {
			// Null tells parse to skip this category.
			return null;
		}

		return new IPFLoggerDef(name, level);
	}

    /**
     * pull value of named attribute, or return null.
     * @param startElem - event with attributes
     * @param attrName - name to find
     * @return attribute value
     */
    String getAttributeWithName(StartElement startElem,
								String attrName) {
		// attributes come as a raw iterator
		for(Iterator<?> it = startElem.getAttributes(); it.hasNext();) {
			Attribute attr = (Attribute) it.next();
			// Only the local part is compared, so a namespace prefix on the attribute is ignored.
			if(attrName.equals(attr.getName().getLocalPart())) {
				return attr.getValue();
			}
		}
		// Null when the attribute is absent; callers treat that as malformed.
		return null;
	}

    /**
     * get level of category, from child level element.
     * @param xrdr - reader
     * @return level of category
     * @throws XMLStreamException reader error
     */
	private String getLevel(XMLEventReader xrdr) throws XMLStreamException {
		String level = null;
		// Stops at the first end element at this depth. That is the level element's own end, or
		// the category's end if no child comes first.
		while (xrdr.hasNext()) {
			XMLEvent ev = xrdr.nextEvent();
			if (ev.isStartElement()) {
				StartElement startElem = ev.asStartElement();
				if (isElementNamed(startElem, "level")) {
					level = getAttributeWithName(startElem, "value");
				}
				else {
					// Other children are consumed whole, so their end elements cannot stop the
					// level search.
					discardElement(startElem, xrdr);
				}
			}
			else if(ev.isEndElement()) {
				break;
			}
		}
		return level;
	}

    /**
     * not interested in elements other than level.
     * discard everything, recursing into nested elements, up to the matching end element.
     * @param startElem - starting event
     * @param xrdr - xml reader
     * @throws XMLStreamException reader error
     */
    private void discardElement(StartElement startElem,
								XMLEventReader xrdr) throws XMLStreamException {
    	while(xrdr.hasNext()) {
			XMLEvent ev = xrdr.nextEvent();
			if (ev.isStartElement()) {
				// Each nested call consumes its own end element, so the break below only matches
				// this element's end.
				discardElement(ev.asStartElement(), xrdr);
			}
			else if(ev.isEndElement()) {
				break;
			}
		}
	}

	@Override
	public void close() throws Exception {
		// Closes the reader passed to the constructor, which releases the stream when used in
		// try-with-resources.
		reader.close();
	}

}
