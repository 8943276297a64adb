/*
 * Reads a fault detail as a struct and always throws it as a CamException wrapped in an
 * XMLStreamException, so it never returns a value.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.services.CamException;

import javax.xml.stream.XMLStreamException;

public class CamExceptionHandler extends StructHandler {

	@Override
    public Object deserialize(DeserializationContext dc, Type expectedType) throws XMLStreamException {
		// The struct is read in full first so the exception carries its content.
		Object value = super.deserialize(dc,expectedType);
		throw new XMLStreamException(new CamException(value));
    }
	
    @Override
    public void serialize(SerializationContext sc, String tag, Type expectedType, Object value) {
    	// Should never happen
    	throw new UnsupportedOperationException();
    }
    
}
