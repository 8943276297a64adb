/*
 * Reads an element's text and turns it into a JSON boolean, passing nil through as null.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Type;

import javax.xml.stream.XMLStreamException;

public class BooleanHandler extends StringHandler {

    @Override
    public Object deserialize(DeserializationContext dc, Type expectedType) 
        throws XMLStreamException {
        
        Object value = super.deserialize(dc,expectedType);
        if (dc.json.isNull(value)) {
            return value;
        }
        String svalue = dc.json.toString(value);
        // ignore empty string
        if (svalue.isEmpty()) {
            // Empty text yields null rather than false.
            return dc.json.createNull();
        }
        // Matching is exact and case-sensitive, so "TRUE" or "yes" reach the exception below.
        if (svalue.equals("true") || svalue.equals("1")) {
            return dc.json.createBoolean(true);
        } else if (svalue.equals("false") || svalue.equals("0")) {
            return dc.json.createBoolean(false);
        }
        throw new XMLStreamException("Invalid value: " + value + 
                ", boolean expected");
    }   
    
}
