/*
 * Parses an element's text as a JSON double, passing nil through as null.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Type;

import javax.xml.stream.XMLStreamException;

public class DoubleHandler extends StringHandler {

    @Override
    public Object deserialize(DeserializationContext dc, Type expectedType) 
        throws XMLStreamException {
        
        Object value = super.deserialize(dc,expectedType);
        if (dc.json.isNull(value)) {
            return value;
        }
        String svalue = dc.json.toString(value);

        try {
            // Empty text is not special here: Double.valueOf("") throws, which is reported as an
            // XMLStreamException. Forms such as "1e3" or "NaN" are accepted.
            return dc.json.createDouble(Double.valueOf(svalue));
        } catch (NumberFormatException e) {
            throw new XMLStreamException("Invalid value: " + value + 
                    ", number expected",e);
        } 
    }    
}
