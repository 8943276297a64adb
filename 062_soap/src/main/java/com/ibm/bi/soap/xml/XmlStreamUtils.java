package com.ibm.bi.soap.xml;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Utility methods for processing StAX XML streams.
 */   
public class XmlStreamUtils {
    /**
     * Created once and shared by all callers.
     */
    private static final XMLInputFactory xmlInputFactory = createXmlInputFactory();
    
    private XmlStreamUtils() {
        super();
    }
    
    /**
     * Returns the shared XML input factory, which has external entities and
     * DTD support disabled.
     * 
     * @return the XML input factory
     */
    public static XMLInputFactory getInputFactory() {
        return xmlInputFactory;
    }
    
    /**
     * Closes the given XML stream reader. Exceptions are not propagated
     * to the caller. 
     *
     * @param reader the reader to close.
     */
    public static void closeReader(XMLStreamReader reader) {
        try {
            // Any exception, including one from a null reader, is swallowed.
            reader.close();
        } catch (Exception ex) {
            // ignored
        }
    }
      
    private static XMLInputFactory createXmlInputFactory() {
        XMLInputFactory result = XMLInputFactory.newFactory();
        // External entity resolution and DTD processing are turned off for every reader made from
        // this factory.
        result.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
        result.setProperty("javax.xml.stream.supportDTD", false);
        return result;  
    }
    
    /** 
     * Advance the StAX reader beyond the element that is currently being read.
     * In particular, skips over all text and nested elements that occur in the body of
     * the current element. The current position must be for an XML start element.
     * @param reader the StAX reader
     * @throws XMLStreamException if an error occurs or the document ends early.
     */
    public static void skipElement(XMLStreamReader reader)
        throws XMLStreamException
    {
          // read over all events until we finish the current element
          int depth = 1;
          // depth starts at 1 for the current start element. The loop exits positioned on its
          // matching END_ELEMENT.
          while (depth != 0)
          {
               switch (reader.next())
               {
                    case XMLStreamConstants.END_ELEMENT:
                         depth--;
                         break;
                    case XMLStreamConstants.START_ELEMENT:
                         depth++;
                         break;
                    // A document that ends before the element closes is an error rather than a
                    // silent return.
                    case XMLStreamConstants.END_DOCUMENT:
                         throw new XMLStreamException("unexpected end of document");
               }
          }
     }
}
