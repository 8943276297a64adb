/*
 * Reads and writes a schema property by handing it to its type; on write the property name is used
 * as the element tag.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Property;
import com.ibm.bi.soap.schema.PropertyHandler;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import javax.xml.stream.XMLStreamException;

public class DefaultPropertyHandler implements PropertyHandler {
    
    @Override
    public Object deserialize(DeserializationContext dc,Property prop) 
        throws XMLStreamException {
        // The element's type is resolved from the reader, starting from the property's declared
        // type.
        Type type = dc.getElementType(prop.getType());
        // Unknown element type: skip the element and signal it to the caller
        if (type == null) {
            XmlStreamUtils.skipElement(dc.reader);
            // The element is consumed before this is thrown, so a caller that catches it can carry
            // on with the next sibling.
            throw new IllegalStateException();
        }
        return type.deserialize(dc);
    }

    @Override
    public void serialize(SerializationContext sc, Property prop,Object value) {
        prop.getType().serialize(sc,prop.getName(), value);
    }

}
