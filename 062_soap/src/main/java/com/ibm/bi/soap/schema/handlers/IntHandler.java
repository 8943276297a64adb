/*
 * Parses an element's text as a JSON long, returning null for nil or empty text.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Type;

import javax.xml.stream.XMLStreamException;

public class IntHandler extends StringHandler {

    @Override
    public Object deserialize(DeserializationContext dc, Type expectedType) 
        throws XMLStreamException {
        
        Object value = super.deserialize(dc,expectedType);
        if (dc.json.isNull(value)) {
            return value;
        }
        String svalue = dc.json.toString(value);
        
        // Ignore empty value
        if (svalue.isEmpty()) {
            return dc.json.createNull();
        }

        try {
            // Long.parseLong accepts an optional sign, as in "-42", but rejects "1.5", spaces or
            // values beyond the long range; those become an XMLStreamException wrapping the cause.
            return dc.json.createLong(Long.parseLong(svalue));
        } catch (NumberFormatException e) {
            throw new XMLStreamException("Invalid value: " + value + 
                    ", number expected",e);
        } 
    }    
}
